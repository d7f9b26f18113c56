/*
 * Holds three sliders for brightness, contrast and saturation, each from 0 to 2 in 0.05 steps with
 * a default of 1, and exposes them as floats. isIdentity reports when all three are within 0.001
 * of 1, and ColorCorrectionPass uses that to skip its work.
 */
package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SliderSetting;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ColorCorrectionModule extends com.vallalor.module.Module {
	private final SliderSetting brightness = this.addSetting(new SliderSetting("Brightness", 0.0D, 2.0D, 1.0D, 0.05D, value -> String.format(Locale.US, "%.2f", value)));
	private final SliderSetting contrast = this.addSetting(new SliderSetting("Contrast", 0.0D, 2.0D, 1.0D, 0.05D, value -> String.format(Locale.US, "%.2f", value)));
	private final SliderSetting saturation = this.addSetting(new SliderSetting("Saturation", 0.0D, 2.0D, 1.0D, 0.05D, value -> String.format(Locale.US, "%.2f", value)));

	public ColorCorrectionModule() {
		super("Color Correction", "anomatweaks:icons/module/fullbright", "Applies fullscreen brightness, contrast, and saturation correction.", ModuleCategory.PAINT, new KeyBinding(-1));
	}

	public float getBrightness() {
		return this.brightness.getValue().floatValue();
	}

	public float getContrast() {
		return this.contrast.getValue().floatValue();
	}

	public float getSaturation() {
		return this.saturation.getValue().floatValue();
	}

	public boolean isIdentity() {
		return isApproximatelyIdentity(this.getBrightness()) && isApproximatelyIdentity(this.getContrast()) && isApproximatelyIdentity(this.getSaturation());
	}

	/**
	 * The 0.001 tolerance treats float noise around 1 as neutral, while the nearest real steps,
	 * 0.95 and 1.05, are never taken for neutral.
	 */
	private static boolean isApproximatelyIdentity(float value) {
		return Math.abs(value - 1.0F) <= 0.001F;
	}
}
