package com.vallalor.render.animation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Maps a progress in 0..1 to an eased progress. */
@Environment(EnvType.CLIENT)
@FunctionalInterface
public interface EasingFunction {
    float ease(float t);

    static EasingFunction identity() {
        return t -> t;
    }
}
