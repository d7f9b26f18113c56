/*
 * Holds the first-person swing settings, which other code reads through the getters. The combo
 * stores a display name, and getSwingAnimationType maps it back through fromDisplayName. Only
 * shouldUseCustomSwing checks isEnabled; the remaining getters return their setting whether or not
 * the module is on.
 */
package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import org.lwjgl.glfw.GLFW;

/**
 * Replaces the first-person swing of the main arm with one of the HandSwingAnimationType poses (applied by
 * HandSwingAnimationTransformer) and stretches or shortens the swing itself.
 */
@Environment(EnvType.CLIENT)
public final class SwingAnimationModule extends com.vallalor.module.Module {
    /**
     * The choices come from the HandSwingAnimationType display names, with SWIPE as the default.
     */
    private final ComboSetting animation = addSetting(new ComboSetting("Animation",
            Arrays.stream(HandSwingAnimationType.values()).map(HandSwingAnimationType::displayName).toList(),
            HandSwingAnimationType.SWIPE.displayName()));
    /**
     * Strength runs 0 to 2 and is shown as a multiplier; the default 1 displays as "1.00x".
     */
    private final SliderSetting strength = addSetting(new SliderSetting("Strength", 0.0D, 2.0D, 1.0D, 0.05D,
            value -> String.format(Locale.US, "%.2fx", value)));
    /**
     * The duration multiplier runs 0.05 to 3, with 1 meaning an unchanged swing length.
     */
    private final SliderSetting swingDuration = addSetting(new SliderSetting("Swing Duration", 0.05D, 3.0D, 1.0D, 0.05D,
            value -> String.format(Locale.US, "%.2fx", value)));
    private final SwitchSetting onlySwords = addSetting(new SwitchSetting("Only Swords", false));
    private final SwitchSetting onlySwing = addSetting(new SwitchSetting("Only Swing", false));

    public SwingAnimationModule() {
        super("Swing Animation", "anomatweaks:icons/module/handview",
                "Custom first-person swing animations and swing speed.", ModuleCategory.PAINT,
                new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }

    /** HeldItemRendererMixin asks without checking isEnabled, so this is the gate. */
    public boolean shouldUseCustomSwing() {
        // Reflects only whether the module is on; the other switches are not checked here.
        return isEnabled();
    }

    public boolean shouldOnlyApplyToSwords() {
        return onlySwords.getValue();
    }

    public float getSwingStrength() {
        return strength.getValue().floatValue();
    }

    public boolean shouldOnlySwing() {
        return onlySwing.getValue();
    }

    public HandSwingAnimationType getSwingAnimationType() {
        return HandSwingAnimationType.fromDisplayName(animation.getValue());
    }

    /** A float, so that round(6 * multiplier) stays an int. */
    public float getSwingDurationMultiplier() {
        // For example, a multiplier of 1.5 gives round(6 * 1.5) = 9.
        return swingDuration.getValue().floatValue();
    }
}
