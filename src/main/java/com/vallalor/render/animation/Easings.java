package com.vallalor.render.animation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Shared easing curves. */
@Environment(EnvType.CLIENT)
public final class Easings {
    /** t²(3 − 2t), with t clamped to 0..1: starts and ends with zero slope. */
    public static final EasingFunction SMOOTH_STEP = t -> {
        float c = Math.max(0.0f, Math.min(1.0f, t));
        return c * c * (3.0f - 2.0f * c);
    };

    private Easings() {
    }
}
