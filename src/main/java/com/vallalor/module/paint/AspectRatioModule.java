/*
 * Drives a camera aspect-ratio multiplier from a slider and hands it to AspectRatioController. The
 * slider value is snapped to hundredths, swapped for a preset's exact ratio when it matches one,
 * and divided by the window's width/height ratio. A LinearFloatAnimator blends each change before
 * the controller sees it. Enabling sets the animator target and subscribes to render events, and
 * each render event re-targets the animator and pushes its current value to the controller.
 * Disabling re-targets to 1 and keeps the subscription until the animator settles, then resets the
 * controller and unsubscribes; pendingDisable and renderSubscription carry the state between these
 * steps.
 */
package com.vallalor.module.paint;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.LinearFloatAnimator;
import com.vallalor.render.camera.AspectRatioController;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class AspectRatioModule extends com.vallalor.module.Module {
	private static final float MIN_TARGET_RATIO = 1.0f;
	private static final float MAX_TARGET_RATIO = 2.0f;
	private static final float DEFAULT_TARGET_RATIO = 1.77f;
	private static final double SLIDER_STEP = 0.01;
	/**
	 * With a 0.01 step this is 100. Math.max keeps it at least 1, because a step above 2 would
	 * round to 0 and normalizeSliderValue divides by this.
	 */
	private static final long SLIDER_SCALE = Math.max(1L, Math.round(1.0 / SLIDER_STEP));
	private static final float MIN_MULTIPLIER = 0.01f;
	private static final float MAX_MULTIPLIER = 4.0f;
	private static final float DEFAULT_MULTIPLIER = 1.0f;
	private static final float FALLBACK_BASE_ASPECT = 16.0f / 9.0f;
	private static final double PRESET_COMPARISON_EPSILON = 1.0e-6D;
	private static final float PARAMETER_BLEND_DURATION_SECONDS = 0.18f;
	private static final float PARAMETER_TOLERANCE = 0.001f;
	/**
	 * Each preset pairs a two-decimal slider position with the exact ratio it stands for, so
	 * slider 1.33 yields 4/3 (about 1.3333) rather than 1.33, and the slider shows "4:3". The
	 * default 1.77 matches no preset (16:9 sits at 1.78), so it is used literally.
	 */
	private static final AspectRatioPreset[] PRESETS = new AspectRatioPreset[] {
		new AspectRatioPreset(1.25D, 5.0f / 4.0f, "5:4"),
		new AspectRatioPreset(1.33D, 4.0f / 3.0f, "4:3"),
		new AspectRatioPreset(1.6D, 16.0f / 10.0f, "16:10"),
		new AspectRatioPreset(1.78D, 16.0f / 9.0f, "16:9")
	};

	private final SliderSetting aspectRatioMultiplier;

	private final LinearFloatAnimator aspectRatioAnimator;

	/**
	 * Non-null exactly while subscribed; subscribe and unsubscribe check it, so repeated
	 * enable/disable never stacks listeners.
	 */
	private AutoCloseable renderSubscription;
	private boolean pendingDisable;

	public AspectRatioModule() {
		super("Aspect Ratio", "anomatweaks:icons/module/aspect_ratio", "Adjusts the in-game camera aspect ratio without modifying the framebuffer resolution.", ModuleCategory.PAINT, new KeyBinding());

		this.aspectRatioMultiplier = this.addSetting(new SliderSetting("Value", MIN_TARGET_RATIO, MAX_TARGET_RATIO, DEFAULT_TARGET_RATIO, SLIDER_STEP, AspectRatioModule::formatAspectRatioValue));
		var animationSystem = AnimationSystem.getInstance();
		this.aspectRatioAnimator = new LinearFloatAnimator(animationSystem, DEFAULT_MULTIPLIER, MIN_MULTIPLIER, MAX_MULTIPLIER, PARAMETER_BLEND_DURATION_SECONDS, PARAMETER_TOLERANCE);
	}

	@Override
	protected void onEnable() {
		this.pendingDisable = false;
		// The target is set but the controller gets the animator's current value, so enabling
		// blends from wherever the animator stands.
		float targetMultiplier = computeTargetMultiplier(this.aspectRatioMultiplier.getValue().doubleValue());
		this.aspectRatioAnimator.setTarget(targetMultiplier);
		var controller = AspectRatioController.getInstance();
		controller.setMultiplier(this.aspectRatioAnimator.getValue());
		this.subscribe();
	}

	@Override
	protected void onDisable() {
		this.pendingDisable = true;
		this.aspectRatioAnimator.setTarget(DEFAULT_MULTIPLIER);

		// An animator already settled at 1 needs no render frames, so teardown happens at once.
		if (this.aspectRatioAnimator.isSettled()) {
			this.completeDisable();

			return;
		}

		// Keep rendering until the multiplier has animated back to 1.
		this.subscribe();
	}

	private void subscribe() {
		if (this.renderSubscription != null) {
			return;
		}

		this.renderSubscription = Events.RENDER.subscribe(this::handleRender);
	}

	private void unsubscribe() {
		if (this.renderSubscription == null) {
			return;
		}

		try {
			this.renderSubscription.close();
		} catch (Exception ignored) {
		}

		this.renderSubscription = null;
	}

	/**
	 * The target is recomputed every frame, so slider moves and window resizes take effect while
	 * enabled; once disabled the target is 1.
	 */
	private void handleRender(RenderEvent event) {
		double sliderValue = this.aspectRatioMultiplier.getValue().doubleValue();
		float targetMultiplier = this.isEnabled() ? computeTargetMultiplier(sliderValue) : DEFAULT_MULTIPLIER;
		this.aspectRatioAnimator.setTarget(targetMultiplier);

		float currentMultiplier = this.aspectRatioAnimator.getValue();
		var controller = AspectRatioController.getInstance();
		controller.setMultiplier(currentMultiplier);

		// pendingDisable is set only by onDisable and cleared by onEnable and completeDisable, so
		// re-enabling mid-blend keeps the subscription alive.
		if (this.pendingDisable && this.aspectRatioAnimator.isSettled()) {
			this.completeDisable();
		}
	}

	private void completeDisable() {
		this.pendingDisable = false;
		// The controller is reset before unsubscribing, so the final state is the controller's
		// reset value rather than the last animated multiplier.
		AspectRatioController.getInstance().reset();
		this.unsubscribe();
	}

	private static String formatAspectRatioValue(double sliderValue) {
		double normalizedValue = normalizeSliderValue(sliderValue);
		var preset = findPreset(normalizedValue);

		if (preset != null) {
			return preset.label();
		}

		return String.format(Locale.US, "%.2f", normalizedValue);
	}

	/**
	 * Example: slider 1.33 on a 1920x1080 window gives target 4/3 and base 1.7778, so the
	 * multiplier is 0.75. A non-finite or near-zero base falls back to 16/9, and a non-finite or
	 * non-positive quotient returns 1.
	 */
	private static float computeTargetMultiplier(double sliderValue) {
		double normalizedValue = normalizeSliderValue(sliderValue);
		float targetAspect = resolveTargetAspectRatio(normalizedValue);
		float baseAspect = getBaseAspectRatio();

		if (!Float.isFinite(baseAspect) || baseAspect <= 1.0e-4f) {
			baseAspect = FALLBACK_BASE_ASPECT;
		}

		float multiplier = targetAspect / baseAspect;

		if (!Float.isFinite(multiplier) || multiplier <= 0.0F) {
			return DEFAULT_MULTIPLIER;
		}

		// The quotient is passed to class_3532.method_15363 along with MIN_MULTIPLIER and
		// MAX_MULTIPLIER.
		return class_3532.method_15363(multiplier, MIN_MULTIPLIER, MAX_MULTIPLIER);
	}

	private static float resolveTargetAspectRatio(double sliderValue) {
		var preset = findPreset(sliderValue);

		if (preset != null) {
			return preset.aspectRatio();
		}

		return (float)sliderValue;
	}

	private static AspectRatioPreset findPreset(double sliderValue) {
		for (AspectRatioPreset preset : PRESETS) {
			if (preset.matches(sliderValue)) {
				return preset;
			}
		}

		return null;
	}

	/**
	 * Rounds to the nearest step: 1.776 becomes round(177.6) = 178, then 1.78, which matches the
	 * 16:9 preset. NaN and infinities are returned unchanged because Math.round would turn them
	 * into finite longs.
	 */
	private static double normalizeSliderValue(double sliderValue) {
		if (!Double.isFinite(sliderValue)) {
			return sliderValue;
		}

		long scaledValue = Math.round(sliderValue * SLIDER_SCALE);

		return ((double)scaledValue) / (double)SLIDER_SCALE;
	}

	private static float getBaseAspectRatio() {
		var client = class_310.method_1551();

		if (client == null || client.method_22683() == null) {
			return FALLBACK_BASE_ASPECT;
		}

		int width = client.method_22683().method_4489();
		int height = client.method_22683().method_4506();

		// A zero or negative dimension would give a zero, infinite or negative ratio, so the 16/9
		// fallback is used instead.
		if (width <= 0 || height <= 0) {
			return FALLBACK_BASE_ASPECT;
		}

		return (float)width / (float)height;
	}

	@Environment(EnvType.CLIENT)
	private record AspectRatioPreset(double sliderValue, float aspectRatio, String label) {
		/**
		 * Preset positions are normalized the same way as inputs, and matches then allows 1e-6 to
		 * absorb the leftover error from the division.
		 */
		private AspectRatioPreset {
			sliderValue = normalizeSliderValue(sliderValue);
		}

		private boolean matches(double value) {
			double normalizedValue = normalizeSliderValue(value);

			return Math.abs(normalizedValue - this.sliderValue) <= PRESET_COMPARISON_EPSILON;
		}
	}
}
