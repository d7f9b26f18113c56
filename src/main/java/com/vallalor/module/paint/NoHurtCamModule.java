/*
 * Holds a single tilt-strength value that rendering code elsewhere reads through getStrength.
 */
package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SliderSetting;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import org.lwjgl.glfw.GLFW;

/** Scales the camera's hurt and death tilt; at the default strength 0 the tilt is gone. */
@Environment(EnvType.CLIENT)
public final class NoHurtCamModule extends com.vallalor.module.Module {
    /**
     * The range is 0 to 1 in steps of 0.05, shown as a percentage; for example, 0.35 displays as
     * "35%".
     */
    private final SliderSetting strength = addSetting(new SliderSetting("Strength", 0.0D, 1.0D, 0.0D, 0.05D,
            value -> String.format(Locale.US, "%.0f%%", value * 100.0D)));

    public NoHurtCamModule() {
        super("No Hurt Cam", "anomatweaks:icons/module/norender",
                "Weakens or removes the camera shake when you are hurt.", ModuleCategory.PAINT,
                new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }

    /** 0..1; the caller checks isEnabled. */
    public float getStrength() {
        return strength.getValue().floatValue();
    }
}
