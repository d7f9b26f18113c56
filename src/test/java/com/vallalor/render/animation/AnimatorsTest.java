/*
 * Drives the shared AnimationSystem frame clock from the test thread at roughly 60 frames a second
 * and checks how a spring animator and a linear animator converge. runFrames ticks once before its
 * loop and then repeats: sleep, run the per-frame action, tick. It stops when the animator reports
 * done or the time limit passes, and returns the elapsed seconds for timing checks.
 */
package com.vallalor.render.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** Animators advance through the frame clock, AnimationSystem.tick(), once per frame as the game calls it. */
class AnimatorsTest {
    private final AnimationSystem system = AnimationSystem.getInstance();

    /** Ticks at about 60 frames a second until done, for at most maxSeconds; returns the seconds it took. */
    private float runFrames(float maxSeconds, Runnable eachFrame, BooleanSupplier done) throws InterruptedException {
        long start = System.nanoTime();
        system.tick();
        // Elapsed nanoseconds are converted to seconds, so a limit of 3.0 allows at most about 187
        // frames of 16 ms.
        while (!done.getAsBoolean() && (System.nanoTime() - start) / 1.0e9f < maxSeconds) {
            Thread.sleep(16);
            eachFrame.run();
            system.tick();
        }
        return (System.nanoTime() - start) / 1.0e9f;
    }

    @Test
    void springReachesAndHoldsItsTargetOutsideZeroToOne() throws InterruptedException {
        // The menu scale animator: range 0.35..1.6 with the smooth-step output transform.
        SpringFloatAnimator scale = new SpringFloatAnimator(system, SpringConfig.of(2.0f, 0.72f), 1.0f, 0.35f, 1.6f, 0.001f, 0.001f);
        scale.setOutputTransform(Easings.SMOOTH_STEP);
        scale.snapTo(0.6f);
        scale.setTarget(1.0f);
        // Right after setTarget the value must still be near the snapped 0.6, so setting a target
        // does not jump the value.
        assertTrue(scale.getValue() < 0.61f);

        // Setting the same target on every frame must not keep the spring from settling.
        runFrames(3.0f, () -> scale.setTarget(1.0f), scale::isSettled);

        assertTrue(scale.isSettled());
        assertEquals(1.0f, scale.getValue(), 1.0e-6f);
        // A tenth of a second more with done always false checks that a settled value does not
        // drift.
        runFrames(0.1f, () -> scale.setTarget(1.0f), () -> false);
        assertEquals(1.0f, scale.getValue(), 1.0e-6f);
        assertTrue(scale.isSettled());
    }

    @Test
    void linearBlendFinishesInItsDurationEvenWhenRetargetedEveryFrame() throws InterruptedException {
        LinearFloatAnimator ratio = new LinearFloatAnimator(system, 1.0f, 0.01f, 4.0f, 0.18f, 0.001f);
        ratio.setTarget(2.0f);

        // The target is set again on every frame, yet the blend must still settle.
        float seconds = runFrames(2.0f, () -> ratio.setTarget(2.0f), ratio::isSettled);

        assertEquals(2.0f, ratio.getValue());
        // The bounds leave slack for the sleep and tick timing of the loop.
        assertTrue(seconds > 0.15f && seconds < 0.6f, "took " + seconds + " s");
        // 9.0 lies above the animator's top limit.
        ratio.setTarget(9.0f);
        runFrames(2.0f, () -> { }, ratio::isSettled);
        assertEquals(4.0f, ratio.getValue(), "the target is clamped to the maximum");
    }
}
