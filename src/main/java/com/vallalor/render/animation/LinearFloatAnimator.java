/*
 * Moves a float linearly toward a target inside [min, max]. setTarget fixes a speed from the
 * current distance and the duration, then registers the animator with the AnimationSystem, whose
 * tick calls update each frame. Once the value is within tolerance of the target, update returns
 * false and the system drops it until the next setTarget.
 */
package com.vallalor.render.animation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A float that moves toward its target at a constant rate, so that each change of target completes in the
 * given duration. Advanced by the {@link AnimationSystem} while it moves; value and target stay inside [min, max].
 */
@Environment(EnvType.CLIENT)
public final class LinearFloatAnimator implements AnimationSystem.Animated {
    private final AnimationSystem system;
    private final float min;
    private final float max;
    private final float durationSeconds;
    private final float tolerance;

    private float value;
    private float target;
    private float ratePerSecond;

    public LinearFloatAnimator(AnimationSystem system, float initialValue, float min, float max,
                               float durationSeconds, float tolerance) {
        this.system = system;
        // Bounds given in reverse order are swapped rather than rejected.
        this.min = Math.min(min, max);
        this.max = Math.max(min, max);
        this.durationSeconds = Math.max(0.0f, durationSeconds);
        this.tolerance = Math.max(0.0f, tolerance);
        this.value = clamp(initialValue);
        this.target = this.value;
    }

    public void setTarget(float target) {
        float clamped = clamp(target);
        // Repeating the current clamped target keeps the existing rate and does not re-register.
        if (clamped == this.target) {
            return;
        }
        this.target = clamped;
        float distance = Math.abs(clamped - value);
        // The rate is fixed per retarget, so a change mid-way still takes the full duration: going
        // from 0 to 1 over 0.25 s gives 4 per second, about 0.0667 per 60 fps frame, arriving
        // after 15 frames. A duration of 0 gives an infinite rate that update turns into a jump.
        ratePerSecond = durationSeconds <= 0.0f ? Float.POSITIVE_INFINITY : distance / durationSeconds;
        system.ensureRegistered(this);
    }

    public float getValue() {
        return value;
    }

    public boolean isSettled() {
        return Math.abs(value - target) <= tolerance;
    }

    @Override
    public boolean update(float deltaSeconds) {
        float step = ratePerSecond == Float.POSITIVE_INFINITY ? ratePerSecond : ratePerSecond * deltaSeconds;
        float distance = target - value;
        // Lands exactly on target when the remaining distance is no more than this frame's step,
        // so the value never overshoots.
        value = Math.abs(distance) <= step ? target : value + Math.copySign(step, distance);
        if (isSettled()) {
            // Snapping within tolerance and returning false lets the AnimationSystem remove this
            // entry.
            value = target;
            return false;
        }
        return true;
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }
}
