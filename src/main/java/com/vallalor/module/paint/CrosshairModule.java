/*
 * Draws a user-edited 15x15 pixel pattern centered on screen, coloured either by one fixed colour
 * or, with Target Colors on, by what the crosshair points at. The target can be a class_1657
 * (Player Color), another class_1309 (Mob Color) or anything else (Neutral Color). The Target
 * Colors switch also decides which colour settings are visible. renderCrosshair picks the colour
 * on each call through resolveRenderColorRgba, which reads the client's hit result.
 */
package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.CrosshairGridSetting;
import com.vallalor.module.setting.SwitchSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3966;

@Environment(EnvType.CLIENT)
public final class CrosshairModule extends com.vallalor.module.Module {
	private static final int DEFAULT_COLOR = 0xFFFFFFFF;
	private static final int DEFAULT_PLAYER_COLOR = 0xFFFF6B7A;
	private static final int DEFAULT_MOB_COLOR = 0xFFFFD166;
	private static final int DEFAULT_NEUTRAL_COLOR = 0xFFFFFFFF;

	private final ColorSetting color;
	private final SwitchSetting targetColors;
	private final ColorSetting neutralColor;
	private final ColorSetting playerColor;
	private final ColorSetting mobColor;
	private final CrosshairGridSetting pattern;

	public CrosshairModule() {
		super(
			"Crosshair",
			"anomatweaks:icons/module/crosshair",
			"Draws a custom pixel crosshair with a simple 15x15 editor.",
			ModuleCategory.PAINT,
			new KeyBinding(-1)
		);

		this.color = this.addSetting(new ColorSetting("Color", ColorSetting.ColorValue.fromRgba(DEFAULT_COLOR)));
		this.targetColors = this.addSetting(new SwitchSetting("Target Colors", false));
		this.neutralColor = this.addSetting(new ColorSetting("Neutral Color", ColorSetting.ColorValue.fromRgba(DEFAULT_NEUTRAL_COLOR)));
		this.playerColor = this.addSetting(new ColorSetting("Player Color", ColorSetting.ColorValue.fromRgba(DEFAULT_PLAYER_COLOR)));
		this.mobColor = this.addSetting(new ColorSetting("Mob Color", ColorSetting.ColorValue.fromRgba(DEFAULT_MOB_COLOR)));
		this.pattern = this.addSetting(new CrosshairGridSetting("Pattern"));

		this.color.setVisibilitySupplier(() -> !this.usesTargetColors());
		this.neutralColor.setVisibilitySupplier(this::usesTargetColors);
		this.playerColor.setVisibilitySupplier(this::usesTargetColors);
		this.mobColor.setVisibilitySupplier(this::usesTargetColors);
	}

	/**
	 * True whenever enabled, even with an empty pattern, while shouldRenderCustomCrosshair also
	 * needs a set cell, so the two can differ.
	 */
	public boolean shouldOverrideVanillaCrosshair() {
		return this.isEnabled();
	}

	public boolean shouldRenderCustomCrosshair() {
		return this.isEnabled() && !this.pattern.getValue().isEmpty();
	}

	public CrosshairGridSetting.GridValue getPatternValue() {
		return this.pattern.getValue();
	}

	public int resolveColorRgba() {
		return resolveColorRgba(this.color, DEFAULT_COLOR);
	}

	/**
	 * Uses the neutral colour when target colours are on and the fixed colour otherwise.
	 */
	public int resolvePreviewColorRgba() {
		return this.usesTargetColors() ? resolveColorRgba(this.neutralColor, DEFAULT_NEUTRAL_COLOR) : this.resolveColorRgba();
	}

	public void renderCrosshair(class_332 graphics) {
		if (graphics == null || !this.isEnabled()) {
			return;
		}

		var value = this.pattern.getValue();

		if (value.isEmpty()) {
			return;
		}

		int colorRgba = this.resolveRenderColorRgba();

		// Center the 15x15 grid on the screen.
		int centerX = graphics.method_51421() / 2;
		int centerY = graphics.method_51443() / 2;
		// Offsetting by 7 puts cell 7, the middle of 0..14, on the centre: a 427-wide screen gives
		// centerX 213 and cells spanning 206 to 220.
		int startX = centerX - 7;
		int startY = centerY - 7;

		for (int y = 0; y < 15; y++) {
			for (int x = 0; x < 15; x++) {
				if (!value.isSet(x, y)) {
					continue;
				}

				int pixelX = startX + x;
				int pixelY = startY + y;

				// Each set cell is filled as a single 1x1 rectangle.
				graphics.method_25294(pixelX, pixelY, pixelX + 1, pixelY + 1, colorRgba);
			}
		}
	}

	private boolean usesTargetColors() {
		// Boolean.TRUE.equals treats a null value as off.
		return Boolean.TRUE.equals(this.targetColors.getValue());
	}

	private int resolveRenderColorRgba() {
		if (!this.usesTargetColors()) {
			return this.resolveColorRgba();
		}

		class_1297 target = resolveVisibleTarget(class_310.method_1551());

		// Checked before class_1309, so a class_1657 that is also a class_1309 gets the player
		// colour rather than the mob colour.
		if (target instanceof class_1657) {
			return resolveColorRgba(this.playerColor, DEFAULT_PLAYER_COLOR);
		}

		if (target instanceof class_1309) {
			return resolveColorRgba(this.mobColor, DEFAULT_MOB_COLOR);
		}

		return resolveColorRgba(this.neutralColor, DEFAULT_NEUTRAL_COLOR);
	}

	private static class_1297 resolveVisibleTarget(class_310 client) {
		if (client == null || client.field_1724 == null) {
			return null;
		}

		class_1297 target = null;
		// An entity hit result wins; otherwise field_1692 is used if present.
		class_239 hitResult = client.field_1765;

		if (hitResult instanceof class_3966 entityHitResult) {
			target = entityHitResult.method_17782();
		} else if (client.field_1692 != null) {
			target = client.field_1692;
		}

		// The client's own field_1724, entities where method_5767() is true, and (below)
		// class_1657 where method_7325() is true are dropped, so they get the neutral colour.
		if (target == null || target == client.field_1724 || target.method_5767()) {
			return null;
		}

		if (target instanceof class_1657 player && player.method_7325()) {
			return null;
		}

		return target;
	}

	/**
	 * A null setting or null value yields the given default colour.
	 */
	private static int resolveColorRgba(ColorSetting setting, int fallback) {
		var colorValue = setting == null ? null : setting.getValue();

		return colorValue == null ? fallback : colorValue.toRgba();
	}
}
