/*
 * Scales blur strength to the screen size and draws blurred rectangles and HUD shadows through a
 * Renderer2D. resolveStrength turns a base strength into one proportional to the viewport's linear
 * size, and both blur helpers use it. Each helper returns before touching the renderer when the
 * region, alpha or resolved strength is not positive. The shadow path reads the menu settings
 * instance on each call, falls back to fixed defaults when none is available, and merges the
 * configured color with the caller's base alpha. All methods are static and the class keeps no
 * mutable state.
 */
package com.vallalor.module.client;

import com.vallalor.render.core.Renderer2D;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Shared helper for resolution-aware HUD blur rendering.
 */
@Environment(EnvType.CLIENT)
public final class HudBlurSupport {
    /**
     * At this reference resolution resolveStrength returns baseStrength unchanged; other viewports
     * scale by the square root of their area relative to it.
     */
    private static final float REFERENCE_WIDTH = 2560.0f;
    private static final float REFERENCE_HEIGHT = 1440.0f;

    private HudBlurSupport() {
    }

    /**
     * Strength grows with the viewport's linear size, not its area: 1920x1080 gives sqrt(0.5625) =
     * 0.75, so a base of 8 becomes 6, while 3840x2160 gives 1.5 and a base of 8 becomes 12. A
     * non-positive base or dimension yields 0, which both blur helpers treat as "draw nothing".
     */
    public static float resolveStrength(int viewportWidth, int viewportHeight, float baseStrength) {
        if (baseStrength <= 0.0f || viewportWidth <= 0 || viewportHeight <= 0) {
            return 0.0f;
        }

        // The products are computed in double, so large viewports cannot overflow int before the
        // division.
        double viewportArea = (double) viewportWidth * (double) viewportHeight;
        double referenceArea = (double) REFERENCE_WIDTH * (double) REFERENCE_HEIGHT;
        float scale = (float) Math.sqrt(viewportArea / referenceArea);
        return baseStrength * Math.max(0.0f, scale);
    }

    public static void renderRegionBlur(Renderer2D renderer,
                                        int viewportWidth,
                                        int viewportHeight,
                                        float x,
                                        float y,
                                        float width,
                                        float height,
                                        float rounding,
                                        float alpha,
                                        float baseStrength) {
        if (renderer == null || width <= 0.0f || height <= 0.0f || alpha <= 0.0f) {
            return;
        }

        float resolvedStrength = resolveStrength(viewportWidth, viewportHeight, baseStrength);
        if (resolvedStrength <= 0.0f) {
            return;
        }

        renderer.prepareBlur(resolvedStrength);
        renderer.blur(x, y, width, height, rounding, alpha);
    }

    public static void renderLocalRegionBlur(Renderer2D renderer,
                                             int viewportWidth,
                                             int viewportHeight,
                                             float x,
                                             float y,
                                             float width,
                                             float height,
                                             float rounding,
                                             float alpha,
                                             float baseStrength) {
        if (renderer == null || width <= 0.0f || height <= 0.0f || alpha <= 0.0f) {
            return;
        }

        // The checks match renderRegionBlur, but this path blurs only the given region, passing
        // its bounds to both prepareBlurRegion and blurRegion.
        float resolvedStrength = resolveStrength(viewportWidth, viewportHeight, baseStrength);
        if (resolvedStrength <= 0.0f) {
            return;
        }

        // Flush queued primitives before preparing the local blur region.
        renderer.flush();
        renderer.prepareBlurRegion(x, y, width, height, resolvedStrength);
        renderer.blurRegion(x, y, width, height, rounding, alpha);
    }

    /**
     * Keeps the RGB channels and multiplies only the alpha byte by alpha clamped to [0, 1]. For
     * example, 0x80FF0000 with alpha 0.5 gives 128 * 0.5 = 64, so 0x40FF0000, while alpha 2.0
     * leaves the color unchanged.
     */
    public static int modulateColor(int rgba, float alpha) {
        int a = (rgba >>> 24) & 0xFF;
        int r = (rgba >>> 16) & 0xFF;
        int g = (rgba >>> 8) & 0xFF;
        int b = rgba & 0xFF;

        a = Math.max(0, Math.min(255, Math.round(a * Math.max(0.0f, Math.min(1.0f, alpha)))));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Returns whether HUD overlay shadows should render based on MenuSettings.
     * Always returns true if MenuSettings module is not available.
     */
    public static boolean shouldRenderHudShadow() {
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        return menuSettings == null || menuSettings.isHudShadowEnabled();
    }

    public static void renderHudShadow(Renderer2D renderer,
                                       float x,
                                       float y,
                                       float width,
                                       float height,
                                       float rounding,
                                       float baseBlurStrength,
                                       float baseSpread,
                                       int baseShadowColor,
                                       float alpha) {
        if (renderer == null || width <= 0.0f || height <= 0.0f || alpha <= 0.0f) {
            return;
        }

        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        if (menuSettings != null && !menuSettings.isHudShadowEnabled()) {
            return;
        }

        // Without a settings instance the multipliers are neutral (size 1, extra spread 0, opacity
        // 1), so the caller's base values pass through as given.
        float sizeMultiplier = menuSettings == null ? 1.0f : menuSettings.getHudShadowSizeMultiplier();
        float extraSpread = menuSettings == null ? 0.0f : menuSettings.getHudShadowSpread();
        float opacityMultiplier = menuSettings == null ? 1.0f : menuSettings.getHudShadowOpacityMultiplier();

        // Size scales both blur and spread, and the extra spread is added after scaling: base blur
        // 10 and spread 2, with size 1.5 and extra 1, give blur 15 and spread 4. The shadow is
        // skipped only when both end up at zero.
        float resolvedBlurStrength = Math.max(0.0f, baseBlurStrength * sizeMultiplier);
        float resolvedSpread = Math.max(0.0f, baseSpread * sizeMultiplier + extraSpread);
        if (resolvedBlurStrength <= 0.0f && resolvedSpread <= 0.0f) {
            return;
        }

        int resolvedColor = resolveHudShadowColor(menuSettings, baseShadowColor, alpha * opacityMultiplier);
        if (((resolvedColor >>> 24) & 0xFF) <= 0) {
            return;
        }

        renderer.shadow(x, y, width, height, rounding, resolvedBlurStrength, resolvedSpread, resolvedColor);
    }

    /**
     * The RGB always comes from the configured color, or black when no settings exist; the base
     * color contributes only its alpha. The alphas multiply: base 0x80, configured 0xFF and
     * multiplier 0.5 give 128/255 * 1 * 0.5 * 255 = 64, so alpha 0x40. Clamping the product to [0,
     * 1] keeps multipliers above 1 from pushing it past 0xFF.
     */
    private static int resolveHudShadowColor(MenuSettingsModule menuSettings,
                                             int baseShadowColor,
                                             float alphaMultiplier) {
        int configuredColor = menuSettings == null
            ? 0xFF000000
            : menuSettings.getHudShadowColor();
        float baseAlpha = ((baseShadowColor >>> 24) & 0xFF) / 255.0f;
        float configuredAlpha = ((configuredColor >>> 24) & 0xFF) / 255.0f;
        int finalAlpha = Math.round(clamp01(baseAlpha * configuredAlpha * alphaMultiplier) * 255.0f);
        return (finalAlpha << 24) | (configuredColor & 0x00FFFFFF);
    }

    private static float clamp01(float value) {
        if (value <= 0.0f) {
            return 0.0f;
        }
        if (value >= 1.0f) {
            return 1.0f;
        }
        return value;
    }
}
