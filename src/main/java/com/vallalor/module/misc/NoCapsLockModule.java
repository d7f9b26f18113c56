package com.vallalor.module.misc;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Switch only: TextFieldWidgetNoCapsLockMixin makes typed letters follow Shift and ignore Caps Lock. */
@Environment(EnvType.CLIENT)
public final class NoCapsLockModule extends com.vallalor.module.Module {
    public NoCapsLockModule() {
        super("No Caps Lock", "anomatweaks:icons/module/effects",
                "Typed letters are upper-case only with Shift, whatever Caps Lock says.",
                ModuleCategory.MISC, new KeyBinding(-1));
    }
}
