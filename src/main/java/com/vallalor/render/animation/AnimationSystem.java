package com.vallalor.render.animation;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The frame clock of every animation. {@link #tick()} runs once per frame on the render thread and advances each
 * registered {@link Animated} by the time since the previous tick; those that report they are done are dropped.
 */
@Environment(EnvType.CLIENT)
public final class AnimationSystem {
    /** A frame after a long stall advances by at most this much, so springs do not jump. */
    private static final float MAX_DELTA_SECONDS = 0.1f;
    private static final AnimationSystem INSTANCE = new AnimationSystem();

    private final List<Animated> animated = new ArrayList<>();
    private long lastTickNanos = -1L;

    public static AnimationSystem getInstance() {
        return INSTANCE;
    }

    public void tick() {
        long now = System.nanoTime();
        float delta = lastTickNanos < 0L ? 0.0f : (now - lastTickNanos) / 1.0e9f;
        lastTickNanos = now;
        advance(Math.max(0.0f, Math.min(MAX_DELTA_SECONDS, delta)));
    }

    /** Advances every registered animation; one registered meanwhile waits for the next tick. */
    private void advance(float deltaSeconds) {
        for (Animated entry : animated.toArray(new Animated[0])) {
            if (animated.contains(entry) && !entry.update(deltaSeconds)) {
                animated.remove(entry);
            }
        }
    }

    /** Registers the animation unless it already is. */
    public void ensureRegistered(Animated entry) {
        if (entry != null && !animated.contains(entry)) {
            animated.add(entry);
        }
    }

    public void unregister(Animated entry) {
        animated.remove(entry);
    }

    /** Something that moves with the frame clock. */
    public interface Animated {
        /** Advances by deltaSeconds; returns false once there is nothing left to animate. */
        boolean update(float deltaSeconds);
    }
}
