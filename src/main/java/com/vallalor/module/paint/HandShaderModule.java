/*
 * Holds the user-facing settings for the hand shader: a combo naming the active mode, plus a
 * color, speed and opacity setting for each mode. Only the active mode's three settings are shown.
 * The renderer finds the module through the static instance and reads the active mode's values
 * through the getCurrent accessors. Nothing is drawn while the module is disabled or in NONE mode.
 * Disabling releases the renderer's GPU resources.
 */
package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.SliderSetting;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class HandShaderModule extends com.vallalor.module.Module {
    /**
     * Assigned in the constructor and again on enable; HandShaderRenderer.render looks the module
     * up through it.
     */
    private static HandShaderModule instance;

    @Environment(EnvType.CLIENT)
    private record ModeSettings(ColorSetting color, SliderSetting speed, SliderSetting opacity) {}

    /**
     * Options mirror HandMode titles and order. The stored value is a title that
     * HandMode.fromTitle turns back into a mode, so an unrecognized title behaves as SOLID.
     */
    private final ComboSetting shaderMode = addSetting(new ComboSetting(
            "Shader",
            List.of(
                    HandMode.NONE.title(),
                    HandMode.SOLID.title(),
                    HandMode.BALATRO.title(),
                    HandMode.SMOKE.title(),
                    HandMode.GLOW.title(),
                    HandMode.STARFIELD.title(),
                    HandMode.COBWEB.title(),
                    HandMode.NEBULA.title()
            ),
            HandMode.SOLID.title()
    ));

    private final Map<HandMode, ModeSettings> modes = new EnumMap<>(HandMode.class);
    private final HandShaderRenderer renderer = new HandShaderRenderer();

    public HandShaderModule() {
        super(
                "Hand Shader",
                "anomatweaks:icons/module/handview",
                "Draws shader effects over first-person hands.",
                ModuleCategory.PAINT,
                new KeyBinding(-1)
        );
        instance = this;

        // Every HandMode value is registered here, so the SOLID fallback in getModeSettings is not
        // reached while this list stays complete.
        registerMode(HandMode.NONE, 0x00000000, 1.0D, 1.0D);
        registerMode(HandMode.SOLID, 0xFFFF7A5C, 1.0D, 1.0D);
        registerMode(HandMode.BALATRO, 0xFFFF5A7D, 1.0D, 1.0D);
        registerMode(HandMode.SMOKE, 0xFFAEAEB4, 1.0D, 1.0D);
        registerMode(HandMode.GLOW, 0xFF40DCFF, 1.0D, 1.0D);
        registerMode(HandMode.STARFIELD, 0xFF60B0FF, 1.0D, 1.0D);
        registerMode(HandMode.COBWEB, 0xFFFFFFFF, 1.0D, 1.0D);
        registerMode(HandMode.NEBULA, 0xFFB46EFF, 1.0D, 1.0D);

        for (HandMode mode : HandMode.values()) {
            ModeSettings settings = modes.get(mode);
            if (settings == null) {
                continue;
            }

            // Each supplier compares the combo's current title with this iteration's mode, so only
            // the selected mode's settings are visible.
            settings.color.setVisibilitySupplier(() -> shaderMode.getValue().equals(mode.title()));
            settings.speed.setVisibilitySupplier(() -> shaderMode.getValue().equals(mode.title()));
            settings.opacity.setVisibilitySupplier(() -> shaderMode.getValue().equals(mode.title()));
        }
    }

    /**
     * Names come from the title, as in "Glow Speed". Speed ranges from 0 to 4 and opacity from 0
     * to 1, both in steps of 0.01 and shown with two decimals.
     */
    private void registerMode(HandMode mode, int rgba, double speed, double opacity) {
        ColorSetting color = addSetting(new ColorSetting(mode.title() + " Color", ColorSetting.ColorValue.fromRgba(rgba)));
        SliderSetting speedSetting = addSetting(new SliderSetting(
                mode.title() + " Speed",
                0.0D,
                4.0D,
                speed,
                0.01D,
                value -> String.format(Locale.US, "%.2f", value)
        ));
        SliderSetting opacitySetting = addSetting(new SliderSetting(
                mode.title() + " Opacity",
                0.0D,
                1.0D,
                opacity,
                0.01D,
                value -> String.format(Locale.US, "%.2f", value)
        ));
        modes.put(mode, new ModeSettings(color, speedSetting, opacitySetting));
    }

    public static HandShaderModule getInstance() {
        return instance;
    }

    @Override
    protected void onEnable() {
        instance = this;
    }

    @Override
    protected void onDisable() {
        // The renderer recreates its textures and buffers on the next render, so releasing them
        // here does not stop later drawing.
        renderer.releaseResources();
    }

    @Override
    public String getModuleListSuffix() {
        return getCurrentMode().title();
    }

    public boolean shouldRender() {
        return isEnabled() && getCurrentMode() != HandMode.NONE;
    }

    public HandMode getCurrentMode() {
        return HandMode.fromTitle(shaderMode.getValue());
    }

    /**
     * The renderer writes this into the uniforms as a float, so reordering HandMode changes the
     * number the shader receives for a mode.
     */
    public int getCurrentModeOrdinal() {
        return getCurrentMode().ordinal();
    }

    public ColorSetting.ColorValue getCurrentColor() {
        return getModeSettings(getCurrentMode()).color.getValue();
    }

    public float getCurrentSpeed() {
        return getModeSettings(getCurrentMode()).speed.getValue().floatValue();
    }

    public float getCurrentOpacity() {
        return getModeSettings(getCurrentMode()).opacity.getValue().floatValue();
    }

    public HandShaderRenderer getRenderer() {
        return renderer;
    }

    /**
     * Falls back to SOLID's settings when a mode has no entry.
     */
    private ModeSettings getModeSettings(HandMode mode) {
        ModeSettings settings = modes.get(mode);
        return settings != null ? settings : modes.get(HandMode.SOLID);
    }
}
