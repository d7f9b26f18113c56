/*
 * Holds first-person hand settings for the main and the off hand: position, rotation and scale for
 * each, plus three switches. It hands them to callers as floats and booleans. The numeric getters
 * return slider values whether or not the module is enabled, while the three should methods also
 * require isEnabled(). Callers that read the numbers must therefore check enablement themselves.
 */
package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import org.lwjgl.glfw.GLFW;

/**
 * Hand view model module for customizing first-person hand positioning.
 * 
 */
@Environment(EnvType.CLIENT)
public final class HandViewModelModule extends com.vallalor.module.Module {
    /**
     * Position sliders span -2 to 2 in steps of 0.05 with default 0; Locale.US keeps a dot
     * separator, so 0.5 shows as "0.50" under any default locale.
     */
    private final SliderSetting mainPosX = addSetting(new SliderSetting(
        "Main Pos X",
        -2.0,
        2.0,
        0.0,
        0.05,
        value -> String.format(Locale.US, "%.2f", value)
    ));
    private final SliderSetting mainPosY = addSetting(new SliderSetting(
        "Main Pos Y",
        -2.0,
        2.0,
        0.0,
        0.05,
        value -> String.format(Locale.US, "%.2f", value)
    ));
    private final SliderSetting mainPosZ = addSetting(new SliderSetting(
        "Main Pos Z",
        -2.0,
        2.0,
        0.0,
        0.05,
        value -> String.format(Locale.US, "%.2f", value)
    ));
    /**
     * Rotation X spans ±70, while Y and Z span ±60, in steps of 0.1 shown with one decimal, for
     * example 12.3.
     */
    private final SliderSetting mainRotX = addSetting(new SliderSetting(
        "Main Rot X",
        -70.0,
        70.0,
        0.0,
        0.1,
        value -> String.format(Locale.US, "%.1f", value)
    ));
    private final SliderSetting mainRotY = addSetting(new SliderSetting(
        "Main Rot Y",
        -60.0,
        60.0,
        0.0,
        0.1,
        value -> String.format(Locale.US, "%.1f", value)
    ));
    private final SliderSetting mainRotZ = addSetting(new SliderSetting(
        "Main Rot Z",
        -60.0,
        60.0,
        0.0,
        0.1,
        value -> String.format(Locale.US, "%.1f", value)
    ));
    /**
     * Unlike the position and rotation sliders, the scale range 0.1 to 3 is not centered on its
     * default of 1.
     */
    private final SliderSetting mainScale = addSetting(new SliderSetting(
        "Main Scale",
        0.1,
        3.0,
        1.0,
        0.05,
        value -> String.format(Locale.US, "%.2f", value)
    ));

    /**
     * Off-hand sliders repeat the main-hand ranges, steps, defaults and formats one for one, so
     * each pair of getters is read the same way.
     */
    private final SliderSetting offPosX = addSetting(new SliderSetting(
        "Off Pos X",
        -2.0,
        2.0,
        0.0,
        0.05,
        value -> String.format(Locale.US, "%.2f", value)
    ));
    private final SliderSetting offPosY = addSetting(new SliderSetting(
        "Off Pos Y",
        -2.0,
        2.0,
        0.0,
        0.05,
        value -> String.format(Locale.US, "%.2f", value)
    ));
    private final SliderSetting offPosZ = addSetting(new SliderSetting(
        "Off Pos Z",
        -2.0,
        2.0,
        0.0,
        0.05,
        value -> String.format(Locale.US, "%.2f", value)
    ));
    private final SliderSetting offRotX = addSetting(new SliderSetting(
        "Off Rot X",
        -70.0,
        70.0,
        0.0,
        0.1,
        value -> String.format(Locale.US, "%.1f", value)
    ));
    private final SliderSetting offRotY = addSetting(new SliderSetting(
        "Off Rot Y",
        -60.0,
        60.0,
        0.0,
        0.1,
        value -> String.format(Locale.US, "%.1f", value)
    ));
    private final SliderSetting offRotZ = addSetting(new SliderSetting(
        "Off Rot Z",
        -60.0,
        60.0,
        0.0,
        0.1,
        value -> String.format(Locale.US, "%.1f", value)
    ));
    private final SliderSetting offScale = addSetting(new SliderSetting(
        "Off Scale",
        0.1,
        3.0,
        1.0,
        0.05,
        value -> String.format(Locale.US, "%.2f", value)
    ));

    /**
     * All three switches default to false and are read only through the should methods below.
     */
    private final SwitchSetting hideHands = addSetting(new SwitchSetting("Hide Hands", false));
    private final SwitchSetting oldAnimations = addSetting(new SwitchSetting("Old Animations", false));
    private final SwitchSetting disableFoodSwing = addSetting(new SwitchSetting("Disable Food Swing", false));

    public HandViewModelModule() {
        super(
            "Hand View Model",
            "anomatweaks:icons/module/handview",
            "Tweaks first-person hand transforms, scaling and swing behaviour.",
            ModuleCategory.PAINT,
            new KeyBinding(GLFW.GLFW_KEY_UNKNOWN)
        );
    }

    /**
     * Narrows the slider's Double with floatValue and returns it without any enablement check.
     */
    public float getMainPosX() {
        return mainPosX.getValue().floatValue();
    }

    public float getMainPosY() {
        return mainPosY.getValue().floatValue();
    }

    public float getMainPosZ() {
        return mainPosZ.getValue().floatValue();
    }

    public float getMainRotX() {
        return mainRotX.getValue().floatValue();
    }

    public float getMainRotY() {
        return mainRotY.getValue().floatValue();
    }

    public float getMainRotZ() {
        return mainRotZ.getValue().floatValue();
    }

    public float getMainScale() {
        return mainScale.getValue().floatValue();
    }

    /**
     * Off-hand getters mirror the main-hand ones, each reading its own slider.
     */
    public float getOffPosX() {
        return offPosX.getValue().floatValue();
    }

    public float getOffPosY() {
        return offPosY.getValue().floatValue();
    }

    public float getOffPosZ() {
        return offPosZ.getValue().floatValue();
    }

    public float getOffRotX() {
        return offRotX.getValue().floatValue();
    }

    public float getOffRotY() {
        return offRotY.getValue().floatValue();
    }

    public float getOffRotZ() {
        return offRotZ.getValue().floatValue();
    }

    public float getOffScale() {
        return offScale.getValue().floatValue();
    }

    /**
     * False whenever the module is disabled, even if the switch is on.
     */
    public boolean shouldHideHands() {
        return isEnabled() && hideHands.getValue();
    }

    /**
     * Same gate as shouldHideHands: both isEnabled() and the switch must be true.
     */
    public boolean shouldUseOldAnimations() {
        return isEnabled() && oldAnimations.getValue();
    }

    /**
     * Also gated on isEnabled(), so turning the module off stops this without clearing the switch.
     */
    public boolean shouldDisableFoodSwing() {
        return isEnabled() && disableFoodSwing.getValue();
    }
}
