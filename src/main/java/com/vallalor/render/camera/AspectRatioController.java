package com.vallalor.render.camera;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The horizontal multiplier applied to the game's projection (1 = unchanged). Written by the aspect-ratio module
 * each frame, read by the projection mixin; both on the render thread.
 */
@Environment(EnvType.CLIENT)
public final class AspectRatioController {
    private static final float DEFAULT_MULTIPLIER = 1.0f;
    private static final float EPSILON = 1.0e-4f;
    private static final AspectRatioController INSTANCE = new AspectRatioController();

    private float multiplier = DEFAULT_MULTIPLIER;

    private AspectRatioController() {
    }

    public static AspectRatioController getInstance() {
        return INSTANCE;
    }

    public void setMultiplier(float multiplier) {
        this.multiplier = multiplier;
    }

    public float getMultiplier() {
        return multiplier;
    }

    public boolean isApproximatelyDefault() {
        return Math.abs(multiplier - DEFAULT_MULTIPLIER) < EPSILON;
    }

    public void reset() {
        multiplier = DEFAULT_MULTIPLIER;
    }
}
