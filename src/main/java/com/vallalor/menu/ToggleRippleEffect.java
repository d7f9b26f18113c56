/*
 * Draws a client-side ripple for a toggle widget. The ripple is a rounded rectangle that grows
 * from a small square around the click point to the widget's bounds when turning on, or shrinks
 * back and fades when turning off. playToggleRipple stores the target and derived start
 * rectangles, resets the clock and registers with the animation system. update advances elapsed
 * time and ends the run at the fixed duration, and render interpolates edges, alpha and corner
 * radius from that time. updateTargetRect may move the bounds mid-run, cancel stops and
 * unregisters, and Rect.EMPTY marks absent geometry throughout.
 */
package com.vallalor.menu;

import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.EasingFunction;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.utils.Color;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Ripple that animates from the click location on a toggle button to the toggle's bounds when the
 * value is enabled, and in the reverse direction when disabled.
 * <p>
 * The effect is pure client-side presentation: it renders an accent-coloured rounded rectangle that
 * transitions between a small square at the pointer location and the button's rectangular bounds.
 * The start geometry is re-clamped when the target bounds change while the effect is running.
 */
@Environment(EnvType.CLIENT)
public final class ToggleRippleEffect implements AnimationSystem.Animated {
    /**
     * update clamps elapsed time to this value and ends the run once it is reached, so progress in
     * render never exceeds 1.
     */
    public static final float RIPPLE_DURATION_SECONDS = 0.15f; // 150 ms total duration

    /**
     * Side of the start square, shrunk to the target's shorter side when that is smaller; it also
     * caps the start corner radius and, times the enabled multiplier, the enabled radius.
     */
    private static final float START_SIZE_DP = 14f;
    /**
     * Radius reached at the end of the early phase, further capped to half the current shorter
     * side.
     */
    private static final float RUNTIME_CORNER_RADIUS_DP = 10f;
    private static final float ENABLED_CORNER_RADIUS_MULTIPLIER = 1.35f;
    /**
     * Fraction of forward progress during which the radius moves from the start radius to the
     * runtime radius; after it the radius falls linearly to zero at full progress.
     */
    private static final float EARLY_RADIUS_PORTION = 0.35f;
    /**
     * Frames whose alpha is at or below this are skipped rather than drawn nearly invisible.
     */
    private static final float MIN_ALPHA_EPSILON = 0.001f;
    private static final EasingFunction RIPPLE_CURVE = EasingFunction.identity();

    private final AnimationSystem animationSystem;

    /**
     * render draws nothing while targetRect is empty and uses targetRect itself in place of an
     * empty startRect.
     */
    private Rect targetRect = Rect.EMPTY;
    private Rect startRect = Rect.EMPTY;
    private Direction direction = Direction.ON;
    private float elapsedSeconds = 0f;
    private boolean running = false;

    public ToggleRippleEffect(final AnimationSystem animationSystem) {
        if (animationSystem == null) {
            throw new IllegalArgumentException("animationSystem must not be null");
        }
        this.animationSystem = animationSystem;
    }

    /**
     * Starts the ripple effect. The caller provides the pointer position relative to the widget's
     * top-left corner along with the widget bounds. Invalid arguments cancel the effect.
     */
    public void playToggleRipple(final Rect targetRect, final Point clickPosition, final Direction direction) {
        // Any missing or empty argument stops a running ripple instead of leaving old geometry
        // animating.
        if (targetRect == null || targetRect.isEmpty() || clickPosition == null || direction == null) {
            cancel();
            return;
        }

        this.targetRect = targetRect;
        this.startRect = computeStartRect(targetRect, clickPosition);
        this.direction = direction;
        // Calling again while running restarts from zero progress with the new geometry and
        // direction.
        this.elapsedSeconds = 0f;
        this.running = true;

        animationSystem.ensureRegistered(this);
    }

    /**
     * Allows the host to adjust the ripple's target bounds while the animation is in-flight.
     */
    public void updateTargetRect(final Rect rect) {
        // Null or empty bounds are ignored, leaving the previous target in place.
        if (rect == null || rect.isEmpty()) {
            return;
        }

        this.targetRect = rect;
        // Only the start position shifts to fit the new bounds, keeping its size; while idle this
        // is skipped because the next playToggleRipple recomputes the start anyway.
        if (running && !startRect.isEmpty()) {
            this.startRect = clampStartRect(rect, startRect);
        }
    }

    /** Stops the effect immediately. */
    public void cancel() {
        running = false;
        // Direction and rectangles are kept, so getDirection still reports the last run after
        // cancelling.
        elapsedSeconds = 0f;
        animationSystem.unregister(this);
    }

    public boolean isRunning() {
        return running;
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public boolean update(final float deltaSeconds) {
        if (!running) {
            return false;
        }

        // A large delta can jump past the end; elapsed is pinned to the duration and false is
        // returned, after which render draws nothing.
        elapsedSeconds += deltaSeconds;
        if (elapsedSeconds >= RIPPLE_DURATION_SECONDS) {
            elapsedSeconds = RIPPLE_DURATION_SECONDS;
            running = false;
            return false;
        }

        return true;
    }

    public void render(final Renderer2D renderer, final int accentColor) {
        if (!running || targetRect.isEmpty()) {
            return;
        }

        final float progress = clamp01(elapsedSeconds / RIPPLE_DURATION_SECONDS);
        final float eased = RIPPLE_CURVE.ease(progress);
        // For OFF the path runs backwards: forward falls from 1 to 0, so the shape shrinks from
        // the target bounds toward the start square.
        final float forward = direction == Direction.ON ? eased : (1f - eased);

        // With an empty start each edge lerps between identical values, so the target bounds are
        // drawn unchanged and only alpha can vary.
        final Rect currentStart = startRect.isEmpty() ? targetRect : startRect;

        final float targetRight = targetRect.x + targetRect.width;
        final float targetBottom = targetRect.y + targetRect.height;
        final float startRight = currentStart.x + currentStart.width;
        final float startBottom = currentStart.y + currentStart.height;

        // Each edge is interpolated separately, so the start square stretches unevenly toward the
        // four sides of the target.
        final float left = lerp(currentStart.x, targetRect.x, forward);
        final float top = lerp(currentStart.y, targetRect.y, forward);
        final float right = lerp(startRight, targetRight, forward);
        final float bottom = lerp(startBottom, targetBottom, forward);

        final float width = Math.max(0f, right - left);
        final float height = Math.max(0f, bottom - top);

        if (width <= 0f || height <= 0f) {
            return;
        }

        // ON stays opaque; OFF fades with forward and is skipped once it nears zero.
        final float alpha = direction == Direction.ON ? 1f : clamp01(forward);
        if (alpha <= MIN_ALPHA_EPSILON) {
            return;
        }

        final float radius = computeCornerRadius(forward, Math.min(currentStart.width, currentStart.height),
                Math.min(width, height), direction);

        boolean clipPushed = false;
        if (!targetRect.isEmpty()) {
            // The clip is the target rounded to whole pixels and is pushed only for a positive
            // rounded size.
            final int clipX = Math.round(targetRect.x);
            final int clipY = Math.round(targetRect.y);
            final int clipWidth = Math.round(targetRect.width);
            final int clipHeight = Math.round(targetRect.height);
            if (clipWidth > 0 && clipHeight > 0) {
                renderer.pushClipRect(clipX, clipY, clipWidth, clipHeight);
                clipPushed = true;
            }
        }

        // The finally block pops the clip even if drawing throws, keeping push and pop paired.
        try {
            renderer.rect(left, top, width, height, radius, Color.getRGB(accentColor, alpha));
        } finally {
            if (clipPushed) {
                renderer.popClipRect();
            }
        }
    }

    private Rect computeStartRect(final Rect target, final Point localClick) {
        // The click is relative to the target's top-left corner; it is clamped into the local
        // size, then offset by target.x and target.y.
        final float clampedX = clamp(localClick.x, 0f, target.width);
        final float clampedY = clamp(localClick.y, 0f, target.height);

        // Example: target (10,20,100,30), click (2,5) gives size 14 and centre (12,25), so the
        // square spans 5..19 by 18..32; the shifts below move it to (10,20,14,14).
        final float preferredSize = Math.min(Math.min(target.width, target.height), START_SIZE_DP);
        if (preferredSize <= 0f) {
            return Rect.EMPTY;
        }

        final float half = preferredSize * 0.5f;
        final float centerX = target.x + clampedX;
        final float centerY = target.y + clampedY;

        float left = centerX - half;
        float top = centerY - half;
        float right = centerX + half;
        float bottom = centerY + half;

        final float minX = target.x;
        final float minY = target.y;
        final float maxX = target.x + target.width;
        final float maxY = target.y + target.height;

        // Adjust if the generated rectangle is outside the widget bounds; shift as needed instead of
        // scaling so the footprint keeps its size regardless of proximity to edges.
        if (left < minX) {
            right += (minX - left);
            left = minX;
        }
        // Because preferredSize never exceeds the target's shorter side, shifting on one side
        // cannot push the square past the opposite side.
        if (right > maxX) {
            final float overflow = right - maxX;
            left -= overflow;
            right = maxX;
        }
        if (top < minY) {
            bottom += (minY - top);
            top = minY;
        }
        if (bottom > maxY) {
            final float overflow = bottom - maxY;
            top -= overflow;
            bottom = maxY;
        }

        final float width = Math.max(0f, right - left);
        final float height = Math.max(0f, bottom - top);
        if (width <= 0f || height <= 0f) {
            return Rect.EMPTY;
        }

        return new Rect(left, top, width, height);
    }

    private Rect clampStartRect(final Rect target, final Rect start) {
        // If the start is wider or taller than the target, the upper bound falls below the lower
        // one and clamp returns the lower, pinning it to the left or top edge.
        final float clampedLeft = clamp(start.x, target.x, target.x + target.width - start.width);
        final float clampedTop = clamp(start.y, target.y, target.y + target.height - start.height);
        return new Rect(clampedLeft, clampedTop, start.width, start.height);
    }

    private float computeCornerRadius(final float forwardProgress, final float startMinDimension,
            final float currentMinDimension, final Direction direction) {
        final float cappedStartRadius = Math.min(startMinDimension * 0.5f, START_SIZE_DP);
        final float cappedRuntimeRadius = Math.min(RUNTIME_CORNER_RADIUS_DP, currentMinDimension * 0.5f);

        // Example, ON into 100x30 from a 14 square at forward 0.175: current size 29.05x16.8,
        // runtime cap min(10, 8.4) = 8.4, normalized 0.5 gives lerp(7, 8.4) = 7.7, and the
        // emphasis in adjustForDirection caps 10.395 back to 8.4.
        if (forwardProgress <= EARLY_RADIUS_PORTION) {
            final float normalized = safeDivide(forwardProgress, EARLY_RADIUS_PORTION);
            final float radius = lerp(cappedStartRadius, cappedRuntimeRadius, normalized);
            return adjustForDirection(radius, currentMinDimension, direction);
        }

        final float normalized = safeDivide(forwardProgress - EARLY_RADIUS_PORTION, 1f - EARLY_RADIUS_PORTION);
        final float radius = lerp(cappedRuntimeRadius, 0f, normalized);
        return adjustForDirection(radius, currentMinDimension, direction);
    }

    private float adjustForDirection(final float radius, final float currentMinDimension, final Direction direction) {
        final float cappedRadius = Math.min(radius, currentMinDimension * 0.5f);
        // OFF keeps the capped radius; ON scales it by the multiplier but never past half the
        // current shorter side.
        if (direction != Direction.ON) {
            return cappedRadius;
        }

        final float emphasized = cappedRadius * ENABLED_CORNER_RADIUS_MULTIPLIER;
        final float emphasisCap = Math.min(currentMinDimension * 0.5f, START_SIZE_DP * ENABLED_CORNER_RADIUS_MULTIPLIER);
        return Math.min(emphasized, emphasisCap);
    }

    private static float lerp(final float start, final float end, final float t) {
        // t is clamped, so lerp never extrapolates beyond its endpoints.
        return start + (end - start) * clamp01(t);
    }

    private static float clamp(final float value, final float min, final float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    private static float clamp01(final float value) {
        if (value <= 0f) {
            return 0f;
        }
        if (value >= 1f) {
            return 1f;
        }
        return value;
    }

    private static float safeDivide(final float numerator, final float denominator) {
        // Near-zero denominators yield 0; computeCornerRadius divides only by 0.35 and 0.65, so
        // that path is not reached there.
        if (Math.abs(denominator) <= 1e-6f) {
            return 0f;
        }
        return numerator / denominator;
    }

    /** Direction of the ripple animation. */
    @Environment(EnvType.CLIENT)
    public enum Direction {
        ON, OFF
    }

    /**
     * Simple point representation used to describe the ripple's origin relative to the target's
     * top-left corner.
     */
    @Environment(EnvType.CLIENT)
    public record Point(float x, float y) {
    }

    /** Rectangle bounds description. */
    @Environment(EnvType.CLIENT)
    public record Rect(float x, float y, float width, float height) {
        public static final Rect EMPTY = new Rect(0f, 0f, 0f, 0f);

        public boolean isEmpty() {
            // Non-positive width or height counts as empty, which is what lets EMPTY serve as the
            // no-geometry marker.
            return width <= 0f || height <= 0f;
        }
    }
}
