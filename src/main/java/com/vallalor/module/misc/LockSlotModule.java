/*
 * Holds the two slot-lock settings, a lock key given by name and an overlay color, and converts
 * them for callers: getLockKeyCode resolves the name through KeyNameResolver, and getOverlayColor
 * returns packed RGBA.
 */
package com.vallalor.module.misc;

import com.vallalor.commands.bind.KeyNameResolver;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.InputSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.glfw.GLFW;

/** Settings of the slot lock; LockSlotManager and the lock mixins do the locking. */
@Environment(EnvType.CLIENT)
public final class LockSlotModule extends com.vallalor.module.Module {
    /**
     * Used when the setting's text does not resolve to a key code.
     */
    private static final int DEFAULT_LOCK_KEY = GLFW.GLFW_KEY_LEFT_ALT;

    private final InputSetting lockKey = addSetting(new InputSetting("Lock Key", "LALT",
            value -> KeyNameResolver.resolve(value) != null));
    private final ColorSetting overlayColor = addSetting(new ColorSetting("Overlay Color",
            ColorSetting.ColorValue.fromRgba(0xFFE05555)));

    public LockSlotModule() {
        super("Lock Slot", "anomatweaks:icons/module/effects",
                "Locks inventory slots with a key so their items cannot be moved, swapped or dropped by a click.",
                ModuleCategory.MISC, new KeyBinding(-1));
    }

    /** GLFW key or mouse-button code of the lock key; left Alt when the setting does not resolve. */
    public int getLockKeyCode() {
        Integer resolved = KeyNameResolver.resolve(lockKey.getValue());
        return resolved == null ? DEFAULT_LOCK_KEY : resolved;
    }

    public int getOverlayColor() {
        ColorSetting.ColorValue value = overlayColor.getValue();
        // A null value falls back to the setting's default color.
        return (value != null ? value : overlayColor.getDefaultValue()).toRgba();
    }
}
