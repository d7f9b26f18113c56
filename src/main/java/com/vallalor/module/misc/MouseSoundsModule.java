/*
 * While enabled, the module subscribes to mouse button events and plays one click sound for each
 * press.
 */
package com.vallalor.module.misc;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.input.MouseButtonEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3417;

@Environment(EnvType.CLIENT)
public final class MouseSoundsModule extends com.vallalor.module.Module {
    private EventBus.EventSubscription mouseSubscription;

    public MouseSoundsModule() {
        super("Mouse Sounds", "anomatweaks:icons/module/effects", "Plays a click sound on every mouse button press.",
                ModuleCategory.MISC, new KeyBinding(-1));
    }

    @Override
    protected void onEnable() {
        mouseSubscription = Events.MOUSE_BUTTON.subscribe(this::handleMouseButton);
    }

    @Override
    protected void onDisable() {
        // The null check makes a second disable harmless.
        if (mouseSubscription != null) {
            mouseSubscription.unsubscribe();
            mouseSubscription = null;
        }
    }

    private void handleMouseButton(MouseButtonEvent event) {
        class_310 client = class_310.method_1551();
        // Release events are skipped, so one click plays the sound once.
        if (event.isPress() && client != null) {
            client.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }
}
