/*
 * Decides whether HUD overlays should be hidden and how opaque they are, fading them with one
 * shared spring animator. Each call to getHudVisibilityAlpha retargets the animator to 0 or 1 from
 * isTargetHidden and returns its clamped value, so calling it every frame drives the fade.
 * shouldHide reports true only once the target is hidden and the fade has nearly reached zero.
 * Until then the HUD keeps drawing while it fades out.
 */
package com.vallalor.module.client;

import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.Easings;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * Shared helper for hiding HUD overlays while Minecraft UI/screen overlays own the screen.
 */
@Environment(EnvType.CLIENT)
public final class HudScreenVisibility {
    private static final float HIDE_EPSILON = 0.001f;
    private static final SpringConfig HUD_VISIBILITY_SPRING = SpringConfig.of(2.6f, 0.88f);
    private static final SpringFloatAnimator VISIBILITY_ANIMATOR = createVisibilityAnimator();

    private HudScreenVisibility() {
    }

    public static boolean shouldHide(class_310 client) {
        if (client == null) {
            return true;
        }

        return isTargetHidden(client) && getHudVisibilityAlpha(client) <= HIDE_EPSILON;
    }

    public static float getHudVisibilityAlpha(class_310 client) {
        if (client == null) {
            // A null client jumps the shared animator straight to 0, so a later call with a client
            // fades in from fully hidden.
            VISIBILITY_ANIMATOR.snapTo(0.0f);
            return 0.0f;
        }

        VISIBILITY_ANIMATOR.setTarget(isTargetHidden(client) ? 0.0f : 1.0f);
        return clamp01(VISIBILITY_ANIMATOR.getValue());
    }

    private static boolean isTargetHidden(class_310 client) {
        if (client == null) {
            return true;
        }

        // A class_408 screen keeps the HUD visible. Any other screen whose class is in the
        // net.minecraft package hides it, while screens from other packages fall through to the
        // method_53526 check.
        class_437 currentScreen = client.field_1755;
        if (currentScreen != null) {
            // Keep HUD visible while player is in chat overlay.
            if (currentScreen instanceof class_408) {
                return false;
            }
            if (currentScreen.getClass().getName().startsWith("net.minecraft.")) {
                return true;
            }
        }

        return client.method_53526() != null && client.method_53526().method_53536();
    }

    private static SpringFloatAnimator createVisibilityAnimator() {
        SpringFloatAnimator animator = new SpringFloatAnimator(
            AnimationSystem.getInstance(),
            HUD_VISIBILITY_SPRING,
            1.0f,
            0.0f,
            1.0f,
            HIDE_EPSILON,
            HIDE_EPSILON
        );
        // Output passes through a smooth-step easing. Snapping to 1 makes the HUD fully visible on
        // the first query instead of fading in.
        animator.setOutputTransform(Easings.SMOOTH_STEP);
        animator.snapTo(1.0f);
        return animator;
    }

    private static float clamp01(float value) {
        if (value <= 0.0f) {
            return 0.0f;
        }
        if (value >= 1.0f) {
            return 1.0f;
        }
        return value;
    }
}
