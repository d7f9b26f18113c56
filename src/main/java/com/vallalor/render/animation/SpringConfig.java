package com.vallalor.render.animation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A damped spring: its natural frequency in hertz and its damping ratio (below 1 it overshoots a little,
 * 1 is critically damped).
 */
@Environment(EnvType.CLIENT)
public final class SpringConfig {
    private final float frequency;
    private final float dampingRatio;

    private SpringConfig(float frequency, float dampingRatio) {
        this.frequency = Math.max(0.01f, frequency);
        this.dampingRatio = Math.max(0.0f, dampingRatio);
    }

    public static SpringConfig of(float frequency, float dampingRatio) {
        return new SpringConfig(frequency, dampingRatio);
    }

    /** Angular frequency ω = 2π·f. */
    float angularFrequency() {
        return (float) (2.0 * Math.PI * frequency);
    }

    float dampingRatio() {
        return dampingRatio;
    }
}
