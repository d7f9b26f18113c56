package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.SliderSetting;

import java.awt.Color;
import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Replaces the vanilla sky with a shader sky (a gradient dome or an aurora) drawn by SkyShaderRenderer; the fog
 * takes the sky's colour so the horizon blends in.
 */
@Environment(EnvType.CLIENT)
public final class SkyTweaksModule extends com.vallalor.module.Module {
    private final ComboSetting skyShader = addSetting(new ComboSetting("Sky Shader",
            Arrays.stream(SkyShaderMode.values()).map(SkyShaderMode::title).toList(), SkyShaderMode.GRADIENT.title()));
    private final ColorSetting skyColor = addSetting(new ColorSetting("Sky Color", ColorSetting.ColorValue.fromRgba(0xFF4A6FB5)));
    private final SliderSetting auroraSpeed = addSetting(new SliderSetting("Aurora Speed", 0.1D, 3.0D, 1.0D, 0.05D,
            value -> String.format(Locale.US, "%.2fx", value)));
    private final SliderSetting auroraStars = addSetting(new SliderSetting("Aurora Stars", 0.0D, 1.0D, 0.5D, 0.05D));
    private final SliderSetting auroraGlow = addSetting(new SliderSetting("Aurora Glow", 0.0D, 2.0D, 1.0D, 0.05D));

    /** Built on the first sky frame: its constructor allocates GPU buffers. */
    private SkyShaderRenderer renderer;

    public SkyTweaksModule() {
        super("Sky Tweaks", "anomatweaks:icons/module/fullbright",
                "Replaces the sky with a shader gradient or aurora.", ModuleCategory.PAINT,
                new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
        auroraSpeed.setVisibilitySupplier(this::isAuroraMode);
        auroraStars.setVisibilitySupplier(this::isAuroraMode);
        auroraGlow.setVisibilitySupplier(this::isAuroraMode);
    }

    @Override
    protected void onDisable() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    /** The sky mixins ask without checking isEnabled, so this is the gate. */
    public boolean shouldRenderSkyShader() {
        return isEnabled() && resolveSkyShaderMode() != SkyShaderMode.OFF;
    }

    /** Runs inside the frame pass that replaces the vanilla sky. */
    public void renderSkyShader(class_276 framebuffer, Matrix4f modelView) {
        if (renderer == null) {
            renderer = new SkyShaderRenderer();
        }
        renderer.render(framebuffer, this, modelView);
    }

    public SkyShaderMode resolveSkyShaderMode() {
        return SkyShaderMode.fromTitle(skyShader.getValue());
    }

    /** The dome style the core/sky fragment shader branches on. */
    public float getSkyShaderModeValue() {
        return Math.max(0, resolveSkyShaderMode().ordinal() - 1);
    }

    public ColorSetting.ColorValue getSkyShaderColorValue() {
        return skyColor.getValue();
    }

    /** The opaque sky colour: the framebuffer is cleared to it and the fog takes it. */
    public Color getSkyShaderClearColor() {
        return new Color(getSkyShaderClearColorRgba() & 0xFFFFFF);
    }

    public int getSkyShaderClearColorRgba() {
        return 0xFF000000 | skyColor.getValue().toRgba();
    }

    public float getAuroraSpeed() {
        return auroraSpeed.getValue().floatValue();
    }

    public float getAuroraStars() {
        return auroraStars.getValue().floatValue();
    }

    public float getAuroraGlow() {
        return auroraGlow.getValue().floatValue();
    }

    private boolean isAuroraMode() {
        return resolveSkyShaderMode() == SkyShaderMode.AURORA;
    }

    @Environment(EnvType.CLIENT)
    public enum SkyShaderMode {
        OFF("Off"),
        GRADIENT("Gradient"),
        AURORA("Aurora");

        private final String title;

        SkyShaderMode(String title) {
            this.title = title;
        }

        public String title() {
            return title;
        }

        public static SkyShaderMode fromTitle(String title) {
            return Arrays.stream(values()).filter(mode -> mode.title.equalsIgnoreCase(title)).findFirst().orElse(OFF);
        }
    }
}
