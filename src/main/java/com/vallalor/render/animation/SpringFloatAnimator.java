package com.vallalor.render.animation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A float that follows its target like a damped spring, advanced by the {@link AnimationSystem} while it moves.
 * Position and target stay inside [min, max]. Once position and speed are within their tolerances the spring
 * snaps onto the target and stops.
 * <p>
 * An output transform shapes the progress of the current movement (from where it started to the target) rather
 * than the raw value, so at rest {@link #getValue()} equals {@link #getTarget()} whatever the range.
 */
@Environment(EnvType.CLIENT)
public final class SpringFloatAnimator implements AnimationSystem.Animated {
    /** Integration step: small enough for the stiffest spring used (about 4 Hz). */
    private static final float MAX_STEP_SECONDS = 1.0f / 240.0f;

    private final AnimationSystem system;
    private final SpringConfig config;
    private final float min;
    private final float max;
    private final float positionTolerance;
    private final float velocityTolerance;

    private float position;
    private float velocity;
    private float target;
    private float start;
    private EasingFunction outputTransform;

    public SpringFloatAnimator(AnimationSystem system, SpringConfig config, float initialValue, float min, float max,
                               float positionTolerance, float velocityTolerance) {
        this.system = system;
        this.config = config;
        this.min = Math.min(min, max);
        this.max = Math.max(min, max);
        this.positionTolerance = Math.max(0.0f, positionTolerance);
        this.velocityTolerance = Math.max(0.0f, velocityTolerance);
        float value = clamp(initialValue);
        this.position = value;
        this.target = value;
        this.start = value;
    }

    public void setTarget(float target) {
        float clamped = clamp(target);
        if (clamped == this.target) {
            return;
        }
        // The new movement starts where the shown value is, so a retarget mid-way does not jump.
        this.position = getValue();
        this.start = this.position;
        this.target = clamped;
        system.ensureRegistered(this);
    }

    public float getTarget() {
        return target;
    }

    public float getValue() {
        if (outputTransform == null || start == target) {
            return position;
        }
        float progress = (position - start) / (target - start);
        return start + (target - start) * outputTransform.ease(Math.max(0.0f, Math.min(1.0f, progress)));
    }

    /** Jumps to value and rests there. */
    public void snapTo(float value) {
        float clamped = clamp(value);
        position = clamped;
        target = clamped;
        start = clamped;
        velocity = 0.0f;
        system.unregister(this);
    }

    public void setOutputTransform(EasingFunction transform) {
        this.outputTransform = transform;
    }

    public boolean isSettled() {
        return Math.abs(position - target) <= positionTolerance && Math.abs(velocity) <= velocityTolerance;
    }

    @Override
    public boolean update(float deltaSeconds) {
        float omega = config.angularFrequency();
        float damping = 2.0f * config.dampingRatio() * omega;
        float remaining = deltaSeconds;
        while (remaining > 0.0f) {
            float step = Math.min(MAX_STEP_SECONDS, remaining);
            remaining -= step;
            // Semi-implicit Euler: velocity first, then position with the new velocity.
            velocity += (-omega * omega * (position - target) - damping * velocity) * step;
            position += velocity * step;
            if (position < min || position > max) {
                position = clamp(position);
                velocity = 0.0f;
            }
        }
        if (isSettled()) {
            position = target;
            velocity = 0.0f;
            return false;
        }
        return true;
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }
}
