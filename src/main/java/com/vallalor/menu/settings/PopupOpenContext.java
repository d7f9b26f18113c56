package com.vallalor.menu.settings;

import com.vallalor.module.Module;
import com.vallalor.module.setting.Setting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** How a widget asks for the bind popup of its own setting, anchored at the click; initialValue is the bind's target. */
@Environment(EnvType.CLIENT)
@FunctionalInterface
public interface PopupOpenContext {
    void open(Module module, Setting<?> setting, double anchorX, double anchorY, Object initialValue);
}
