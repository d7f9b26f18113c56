/*
 * Draws an animated highlight around the entity that TargetTracking reports as current, in the
 * style chosen by the Mode setting: orbiting wireframe cubes, a bobbing ring, ghosts or an image.
 * Enabling subscribes to two world-render events, and on each frame only one handler gets past its
 * mode check. Ghosts and Image draw in the late pass through the event's consumers and the helper
 * renderers. Ring and Cubes draw in the earlier pass into a buffer allocator the module owns.
 * Static Tweens carry the fade, pop-in and hurt animations across frames, and a lost target keeps
 * being drawn for up to 1.5 s.
 */
package com.vallalor.module.paint;

import com.vallalor.event.Events;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.event.render.WorldRenderLateEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.client.FriendsModule;
import com.vallalor.module.combat.targetesp.TargetTracking;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.SliderSetting;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_12247;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_9799;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class TargetESPModule extends com.vallalor.module.Module {
    /**
     * The three pipelines differ only in location and vertex format mode. Each has no culling, so
     * both faces of the band show, and LEQUAL depth testing with depth writes off, so overlapping
     * translucent pieces do not hide one another.
     */
    private static final RenderPipeline RING_STRIP_PIPELINE = class_10799.method_67887(RenderPipeline.builder(new RenderPipeline.Snippet[]{class_10799.field_56860})
            .withLocation(class_2960.method_60655("anomatweaks", "pipeline/world/ring_strip"))
            .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_27380)
            .withCull(false)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withDepthWrite(false)
            .withBlend(BlendFunction.LIGHTNING)
            .build());
    private static final RenderPipeline RING_LINE_PIPELINE = class_10799.method_67887(RenderPipeline.builder(new RenderPipeline.Snippet[]{class_10799.field_56860})
            .withLocation(class_2960.method_60655("anomatweaks", "pipeline/world/ring_lines"))
            .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_29345)
            .withCull(false)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withDepthWrite(false)
            .withBlend(BlendFunction.LIGHTNING)
            .build());
    private static final RenderPipeline CUBE_LINE_PIPELINE = class_10799.method_67887(RenderPipeline.builder(new RenderPipeline.Snippet[]{class_10799.field_56860})
            .withLocation(class_2960.method_60655("anomatweaks", "pipeline/world/cube_lines"))
            .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_29344)
            .withCull(false)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withDepthWrite(false)
            .withBlend(BlendFunction.LIGHTNING)
            .build());
    /**
     * Each layer wraps one pipeline under its own name. renderRing fetches RING_STRIP_LAYER for
     * the band and RING_LINE_LAYER for the rim, and renderCubes fetches CUBE_LINE_LAYER.
     */
    private static final class_1921 RING_STRIP_LAYER = class_1921.method_75940(
            "anoma_target_ring_strip", class_12247.method_75927(RING_STRIP_PIPELINE)
                    .method_75929(1024)
                    .method_75937()
                    .method_75938()
    );
    private static final class_1921 RING_LINE_LAYER = class_1921.method_75940(
            "anoma_target_ring_line", class_12247.method_75927(RING_LINE_PIPELINE)
                    .method_75929(1024)
                    .method_75937()
                    .method_75938()
    );
    private static final class_1921 CUBE_LINE_LAYER = class_1921.method_75940(
            "anoma_target_cube_line", class_12247.method_75927(CUBE_LINE_PIPELINE)
                    .method_75929(1024)
                    .method_75937()
                    .method_75938()
    );
    /**
     * These Tweens are static, so every instance of the module shares them; onEnable and onDisable
     * snap all three to 0. alpha drives the fade, pop feeds getPopScale, and size follows the hurt
     * sine in renderRing.
     */
    private static final Tween alpha = new Tween();
    private static final Tween pop = new Tween();
    private static final Tween size = new Tween();
    /**
     * Multipliers that renderCubes applies at the peak of a hit. With hitPulse at 1, the radius
     * grows 16%, the cube size grows 32%, the cubes lift by 5% of target height and spin 18
     * degrees further. With hitMix at 1, alpha grows 14% before being bounded to 1.
     */
    private static final float CUBE_HIT_RADIUS_BOOST = 0.16F;
    private static final float CUBE_HIT_SIZE_BOOST = 0.32F;

    private static final float CUBE_HIT_LIFT_BOOST = 0.05F;

    private static final float CUBE_HIT_ALPHA_BOOST = 0.14F;

    private static final float CUBE_HIT_ROTATION_BOOST = 18.0F;
    /**
     * Window in wall-clock milliseconds, counted from lastTargetSeenAt, during which lastTarget is
     * still drawn after no live target remains.
     */
    private static final long TARGET_LINGER_MILLIS = 1500L;
    /**
     * The mode strings are compared literally by isRingMode, isCubeMode, isGhostMode and
     * isImageMode, so renaming an entry here also needs the matching check changed.
     */
    private final ComboSetting mode = addSetting(
            new ComboSetting(
                    "Mode",
                    List.of("Cubes", "Ring", "Ghosts", "Image"),
                    "Ring"
            )
    );
    private final ColorSetting color = addSetting(
            new ColorSetting("Color", ColorSetting.ColorValue.fromRgba(0xFF83A6E8))
    );
    /**
     * Multiplies the ring width, part of the cube orbit radius and the cube size, and is forwarded
     * to both helper renderers.
     */
    private final SliderSetting scale = addSetting(
            new SliderSetting(
                    "Scale",
                    0.5D,
                    2.0D,
                    1.0D,
                    0.05D,
                    value -> String.format(Locale.US, "%.2fx", value)
            )
    );
    /**
     * Percent value; every use divides it by 100, giving a factor from 0.1 to 1.0.
     */
    private final SliderSetting opacity = addSetting(
            new SliderSetting(
                    "Opacity",
                    10.0D,
                    100.0D,
                    100.0D,
                    1.0D,
                    value -> String.format(Locale.US, "%.0f%%", value)
            )
    );
    /**
     * Scales how fast animationTime advances and shortens the ring's bob cycle to 1800 / speed ms,
     * e.g. 600 ms at 3.0x.
     */
    private final SliderSetting animationSpeed = addSetting(
            new SliderSetting(
                    "Animation Speed",
                    0.5D,
                    3.0D,
                    1.0D,
                    0.05D,
                    value -> String.format(Locale.US, "%.2fx", value)
            )
    );
    /**
     * Read with Math.round in renderCubes; the constructor shows it only in Cubes mode.
     */
    private final SliderSetting cubeCount = addSetting(
            new SliderSetting(
                    "Cube Count",
                    8.0D,
                    28.0D,
                    16.0D,
                    1.0D
            )
    );
    /**
     * The five ghost sliders are forwarded unchanged into GhostRenderConfig, and the constructor
     * shows them only in Ghosts mode.
     */
    private final SliderSetting ghostCount = addSetting(
            new SliderSetting(
                    "Ghost Count",
                    8.0D,
                    40.0D,
                    18.0D,
                    1.0D
            )
    );
    private final SliderSetting ghostRadius = addSetting(
            new SliderSetting(
                    "Ghost Radius",
                    0.5D,
                    2.0D,
                    1.0D,
                    0.05D,
                    value -> String.format(Locale.US, "%.2fx", value)
            )
    );
    private final SliderSetting ghostSize = addSetting(
            new SliderSetting(
                    "Ghost Size",
                    0.5D,
                    2.0D,
                    1.0D,
                    0.05D,
                    value -> String.format(Locale.US, "%.2fx", value)
            )
    );
    private final SliderSetting ghostSpeed = addSetting(
            new SliderSetting(
                    "Ghost Speed",
                    0.5D,
                    2.0D,
                    1.0D,
                    0.05D,
                    value -> String.format(Locale.US, "%.2fx", value)
            )
    );
    /**
     * Only slider whose range goes below zero.
     */
    private final SliderSetting ghostHeight = addSetting(
            new SliderSetting(
                    "Ghost Height",
                    -0.5D,
                    0.5D,
                    0.0D,
                    0.02D,
                    value -> String.format(Locale.US, "%.2fx", value)
            )
    );
    /**
     * Handles returned by subscribe; closing one ends that subscription, and unsubscribe sets both
     * back to null.
     */
    private AutoCloseable worldRenderSubscription;
    private AutoCloseable worldRenderLateSubscription;
    /**
     * Allocator and the consumers built on it, used only by the Ring and Cubes pass; created by
     * ensureRenderConsumers and dropped by releaseRenderConsumers.
     */
    private class_9799 renderAllocator;
    private class_4597.class_4598 renderConsumers;
    private final TargetEspGhostRenderer ghostRenderer = new TargetEspGhostRenderer();
    private final TargetEspImageRenderer imageRenderer = new TargetEspImageRenderer();
    /**
     * lastTarget is the most recent live target. lastTargetSeenAt is the wall-clock ms when it was
     * last live, with 0 meaning none.
     */
    private class_1309 lastTarget;
    private long lastTargetSeenAt;
    /**
     * lastFrameNanos is the baseline for getFrameDeltaSeconds. animationTime is the accumulated,
     * speed-scaled seconds that drive the cube orbit, bob and spin.
     */
    private long lastFrameNanos = System.nanoTime();
    private float animationTime;

    public TargetESPModule() {
        super(
                "Target ESP",
                "anomatweaks:icons/module/target_hud",
                "Highlights the current target with animated cubes or a ring.",
                ModuleCategory.PAINT,
                new KeyBinding()
        );
        // Visibility suppliers re-check the current mode, so switching Mode hides or reveals these
        // sliders without rebuilding them.
        cubeCount.setVisibilitySupplier(this::isCubeMode);
        ghostCount.setVisibilitySupplier(this::isGhostMode);
        ghostRadius.setVisibilitySupplier(this::isGhostMode);
        ghostSize.setVisibilitySupplier(this::isGhostMode);
        ghostSpeed.setVisibilitySupplier(this::isGhostMode);
        ghostHeight.setVisibilitySupplier(this::isGhostMode);
    }

    @Override
    protected void onEnable() {
        // Unsubscribing first keeps a repeated enable from leaving two live subscriptions per
        // event.
        unsubscribe();
        TargetTracking.getInstance().start();
        lastTarget = null;
        // set snaps with no animation, so the first target fades and pops in from nothing.
        alpha.set(0.0D);
        pop.set(0.0D);
        size.set(0.0D);
        animationTime = 0.0F;
        lastTargetSeenAt = 0L;
        // Resetting the baseline keeps time spent disabled out of the first frame's delta.
        lastFrameNanos = System.nanoTime();
        ghostRenderer.reset();
        // The allocator exists before the handlers are subscribed, so the first early-pass frame
        // has a buffer.
        ensureRenderConsumers();
        worldRenderSubscription = Events.WORLD_RENDER.subscribe(this::handleWorldRender);
        worldRenderLateSubscription = Events.WORLD_RENDER_LATE.subscribe(this::handleWorldRenderLate);
    }

    @Override
    protected void onDisable() {
        // Handlers are removed before the allocator is closed, so no frame draws into released
        // buffers.
        unsubscribe();
        TargetTracking.getInstance().stop();
        lastTarget = null;
        alpha.set(0.0D);
        pop.set(0.0D);
        size.set(0.0D);
        animationTime = 0.0F;
        lastTargetSeenAt = 0L;
        ghostRenderer.reset();
        releaseRenderConsumers();
    }

    /**
     * Each subscription is closed in its own try block and its close exception is discarded. A
     * failure on the first still lets the second close, and both fields end up null.
     */
    private void unsubscribe() {
        if (worldRenderSubscription != null) {
            try {
                worldRenderSubscription.close();
            } catch (Exception ignored) {
            }

            worldRenderSubscription = null;
        }

        if (worldRenderLateSubscription != null) {
            try {
                worldRenderLateSubscription.close();
            } catch (Exception ignored) {
            }

            worldRenderLateSubscription = null;
        }
    }

    /**
     * Returns early when both objects exist. If either is null, a fresh allocator and a fresh
     * consumer set built on it replace both.
     */
    private void ensureRenderConsumers() {
        if (renderAllocator != null && renderConsumers != null) {
            return;
        }

        renderAllocator = new class_9799(262144);
        renderConsumers = class_4597.method_22991(renderAllocator);
    }

    /**
     * Consumers are dropped before the allocator they draw from is closed. A second call stops at
     * the null check.
     */
    private void releaseRenderConsumers() {
        renderConsumers = null;
        if (renderAllocator == null) {
            return;
        }

        renderAllocator.close();
        renderAllocator = null;
    }

    /**
     * The early pass serves only Ring and Cubes. It passes null consumers because that branch of
     * handleRenderPass uses the module's own.
     */
    private void handleWorldRender(WorldRenderEvent event) {
        if (isLatePassMode()) {
            return;
        }

        handleRenderPass(event.client(), event.matrices(), event.tickDelta(), event.cameraPos(), null);
    }

    /**
     * The late pass serves only Ghosts and Image and hands on the consumers the event supplies.
     */
    private void handleWorldRenderLate(WorldRenderLateEvent event) {
        if (!isLatePassMode()) {
            return;
        }

        handleRenderPass(event.client(), event.matrices(), event.tickDelta(), event.cameraPos(), event.consumers());
    }

    /**
     * Per-frame core shared by both passes. In order, it resolves a live or lingering target,
     * advances the fade and pop tweens, restarts the pop on a target switch, remembers the live
     * target, stops once fully faded, checks the chosen target again, advances the animation clock
     * and draws for the current mode.
     */
    private void handleRenderPass(
            class_310 client,
            class_4587 matrices,
            float tickDelta,
            class_243 cameraPos,
            class_4597.class_4598 lateConsumers
    ) {
        // field_1724 is also the second argument to the target validity check below, so it must be
        // present before anything else runs.
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        class_1309 currentTarget = TargetTracking.getCurrentTarget();
        long now = System.currentTimeMillis();
        boolean hasLiveTarget = currentTarget != null;
        // Whether the current target counts is decided entirely by TargetTracking.isValidTarget
        // through isRenderableTarget.
        hasLiveTarget = isRenderableTarget(currentTarget, client.field_1724);
        if (hasLiveTarget) {
            lastTargetSeenAt = now;
        }

        // Keep showing the previous target for a short while after it stops being the current one
        boolean shouldKeepLastTarget = !hasLiveTarget
                && isRenderableTarget(lastTarget, client.field_1724)
                && now - lastTargetSeenAt <= TARGET_LINGER_MILLIS;
        // Example: the target is last valid at 10000 ms. At 11400 ms the gap is 1400 ≤ 1500, so
        // lastTarget is still drawn. At 11600 ms shouldRenderTarget turns false and alpha starts a
        // 0.25 s fade to 0.
        boolean shouldRenderTarget = hasLiveTarget || shouldKeepLastTarget;
        class_1309 renderTarget = hasLiveTarget ? currentTarget : lastTarget;
        // update comes before run so the value reflects the animation under way. The safe flag on
        // the run calls below skips the restart while a tween is already heading to the same
        // value, so calling them every frame does not keep resetting the 0.25 s timer.
        alpha.update();
        pop.update();
        if (shouldRenderTarget) {
            // The fade in uses CUBIC_OUT over 0.25 s. The pop uses BACK_OUT over 0.35 s, which
            // overshoots: at 80% progress it gives about 1.046. That lets getPopScale briefly
            // exceed 1.
            alpha.run(1.0D, 0.25D, Easings.CUBIC_OUT, true);
            pop.run(1.0D, 0.35F, Easings.BACK_OUT, true);
        } else {
            alpha.run(0.0D, 0.25D, Easings.QUAD_IN, true);
            pop.run(0.0D, 0.25D, Easings.QUAD_IN, true);
        }

        // A direct switch between two live targets forces pop back to 0 with an unsafe run, so the
        // new target pops in even though alpha stays at 1. Ghost state from the old target is
        // cleared too.
        if (hasLiveTarget && lastTarget != null && lastTarget != currentTarget) {
            pop.set(0.0D).run(1.0D, 0.35F, Easings.BACK_OUT);
            ghostRenderer.reset();
        }

        // This assignment comes after the switch check, so that comparison still sees the previous
        // target.
        if (hasLiveTarget) {
            lastTarget = currentTarget;
        }

        // Fully faded: forgetting the target here means a later reappearance is not treated as a
        // switch.
        if (alpha.getValue() <= 0.0D) {
            lastTarget = null;
            lastTargetSeenAt = 0L;
            ghostRenderer.reset();
            return;
        }

        // The chosen target is checked again with method_5805 and method_31481. During the linger
        // window lastTarget is kept so it can still be drawn on later frames; outside it,
        // lastTarget is forgotten.
        if (renderTarget == null || !renderTarget.method_5805() || renderTarget.method_31481()) {
            if (!shouldKeepLastTarget) {
                lastTarget = null;
                lastTargetSeenAt = 0L;
            }

            return;
        }

        // The clock advances only on frames that reach drawing, by at most 0.05 s times the speed
        // per frame. At 3.0x that is 0.15.
        animationTime += getFrameDeltaSeconds() * animationSpeed.getValue().floatValue();
        // The late branch draws into the event's consumers and ends that batch with method_22993
        // here. If the event supplied none, the frame draws nothing.
        if (isLatePassMode()) {
            if (lateConsumers == null) {
                return;
            }

            if (isGhostMode()) {
                renderGhosts(matrices, lateConsumers, renderTarget, tickDelta, cameraPos);
            } else if (isImageMode()) {
                renderImage(matrices, lateConsumers, renderTarget, tickDelta, cameraPos);
            }

            lateConsumers.method_22993();
            return;
        }

        // Called again each frame, so consumers released by an earlier exception are rebuilt.
        ensureRenderConsumers();
        class_4597.class_4598 immediate = renderConsumers;
        if (immediate == null) {
            return;
        }

        // If drawing throws, the module's allocator is released before the exception is rethrown,
        // and the next frame builds a fresh one.
        try {
            if (isRingMode()) {
                renderRing(matrices, immediate, renderTarget, tickDelta);
            } else if (isCubeMode()) {
                renderCubes(matrices, immediate, cameraPos, renderTarget, tickDelta);
            }

            immediate.method_22993();
        } catch (RuntimeException exception) {
            releaseRenderConsumers();
            throw exception;
        }
    }

    private void renderGhosts(
            class_4587 matrices,
            class_4597.class_4598 immediate,
            class_1309 target,
            float partialTicks,
            class_243 cameraPos
    ) {
        // Ghost and image modes take the same hit mix and pulse as the cubes and pass them on,
        // with fade times opacity as the final alpha.
        float alphaPC = (float) alpha.getValue();
        float hitMix = getCubeHitMix(target, partialTicks);
        float hitPulse = getCubeHitPulse(target, partialTicks, hitMix);
        ghostRenderer.render(
                matrices,
                immediate,
                class_310.method_1551().field_1773.method_19418(),
                cameraPos,
                target,
                partialTicks,
                new TargetEspGhostRenderer.GhostRenderConfig(
                        alphaPC * (opacity.getValue().floatValue() / 100.0F),
                        getPopScale(),
                        scale.getValue().floatValue(),
                        animationSpeed.getValue().floatValue(),
                        resolveTargetColor(target),
                        hitMix,
                        hitPulse,
                        ghostCount.getValue().intValue(),
                        ghostRadius.getValue().floatValue(),
                        ghostSize.getValue().floatValue(),
                        ghostHeight.getValue().floatValue(),
                        ghostSpeed.getValue().floatValue()
                )
        );
    }

    private void renderImage(
            class_4587 matrices,
            class_4597.class_4598 immediate,
            class_1309 target,
            float partialTicks,
            class_243 cameraPos
    ) {
        // Same inputs as renderGhosts minus the ghost-specific sliders.
        float alphaPC = (float) alpha.getValue();
        float hitMix = getCubeHitMix(target, partialTicks);
        float hitPulse = getCubeHitPulse(target, partialTicks, hitMix);
        imageRenderer.render(
                matrices,
                immediate,
                class_310.method_1551().field_1773.method_19418(),
                cameraPos,
                target,
                partialTicks,
                new TargetEspImageRenderer.ImageRenderConfig(
                        alphaPC * (opacity.getValue().floatValue() / 100.0F),
                        getPopScale(),
                        scale.getValue().floatValue(),
                        animationSpeed.getValue().floatValue(),
                        resolveTargetColor(target),
                        hitMix,
                        hitPulse
                )
        );
    }

    /**
     * Draws a horizontal ring at the target's interpolated position relative to the camera. A
     * translucent strip forms a fading trail above or below it, and a line loop forms the rim. The
     * ring bobs between the target's base and top, shrinks and turns red as the size tween rises.
     */
    private void renderRing(class_4587 matrices, class_4597.class_4598 immediate, class_1309 target, float partialTicks) {
        class_310 client = class_310.method_1551();
        // Takes the camera position from field_1773.method_19418() rather than from the event's
        // cameraPos.
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        double x = class_3532.method_16436(partialTicks, target.field_6038, target.method_23317());
        double y = class_3532.method_16436(partialTicks, target.field_5971, target.method_23318());
        double z = class_3532.method_16436(partialTicks, target.field_5989, target.method_23321());
        // The push is paired with the pop in the finally block, so an exception cannot leave the
        // matrix stack unbalanced.
        matrices.method_22903();

        try {
            matrices.method_22904(x - cameraPos.field_1352, y - cameraPos.field_1351, z - cameraPos.field_1350);
            float alphaPC = (float) alpha.getValue();
            // vis multiplies the fade by the pop bounded to 0..1, so either animation dims the
            // whole ring.
            float pop01 = class_3532.method_15363(pop.get(), 0.0F, 1.0F);
            float vis = alphaPC * pop01;
            float height = target.method_17682();
            float popScale = getPopScale();

            size.update();
            int hurtTicks = target.field_6235;
            // π/20 per tick: a field_6235 of 10 gives sin(π/2) = 1, and 0 or 20 give 0. size then
            // eases toward this value over 0.4 s with QUART_OUT.
            float hurtPC = (float) Math.sin(hurtTicks * 0.15707963267948966D);
            size.run(hurtPC, 0.4F, Easings.QUART_OUT, true);

            // Example: method_17681 of 0.6 with popScale 1 and scale 1 gives a radius of 0.6. At
            // size 1 it gives 0.4.
            double width = ((target.method_17681() * 1.0F) - 0.2F * size.get())
                    * popScale
                    * scale.getValue();
            // The red target for the hurt blend carries the current vis as its alpha.
            int redColor = getColor(200, 70, 70, Math.round(255.0F * vis));
            Matrix4f matrix = matrices.method_23760().method_23761();
            // The ring bobs up and down over one animation cycle, with a fading trail behind it
            double duration = 1800.0D / animationSpeed.getValue();
            // elapsed cycles through 0..duration ms of wall-clock time, so speed 1.0 gives an 1800
            // ms cycle.
            double elapsed = System.currentTimeMillis() % duration;
            // In the first half, side is false and progress falls from 1 to 0; in the second half
            // it rises from 0 to 1. The quadratic in-out easing follows. Example: elapsed 450 of
            // 1800 gives 450 / 900 = 0.5, which stays 0.5 after easing, putting the ring at half
            // height.
            boolean side = elapsed > duration / 2.0D;
            double progress = elapsed / (duration / 2.0D);
            progress = side ? progress - 1.0D : 1.0D - progress;
            progress = progress < 0.5D
                    ? 2.0D * progress * progress
                    : 1.0D - Math.pow(-2.0D * progress + 2.0D, 2.0D) / 2.0D;
            // The trail length peaks mid-travel at 0.4 of the height. With height 1.8 and progress
            // 0.5 it is 1.8 / 1.25 × 0.5 = 0.72. The sign puts it above the ring while falling and
            // below it while rising, so it trails the motion.
            double eased = (height / 1.25F) * (progress > 0.5D ? 1.0D - progress : progress)
                    * (side ? -1 : 1);
            class_4588 strip = immediate.method_73477(RING_STRIP_LAYER);

            // 0..360 inclusive in steps of 5 gives 73 angles; the last repeats the first so the
            // band closes. Each angle adds a lower vertex at alpha 180 * vis * opacity and an upper one at
            // alpha 0, which fades the trail out.
            for (int i = 0; i <= 360; i += 5) {
                double rad = Math.toRadians(i);
                float xPos = (float) (Math.cos(rad) * width);
                float zPos = (float) (Math.sin(rad) * width);
                // i * 4 shifts the gradient phase around the ring. lerpColor blends toward red by
                // size.get(), so the ring reddens while hurt.
                int c = TargetESPModule.lerpColor(
                        TargetESPModule.multAlpha(
                                TargetESPModule.gradient(
                                        TargetESPModule.multDark(resolveTargetColor(target), 0.5F),
                                        TargetESPModule.multDark(resolveTargetColor(target), 1.0F),
                                        i * 4,
                                        1
                                ),
                                vis * (opacity.getValue().floatValue() / 100.0F)
                        ),
                        redColor,
                        size.get()
                );
                // Only the RGB of c is used for the band; each vertex gets its own alpha below.
                int r = c >> 16 & 255;
                int g = c >> 8 & 255;
                int b = c & 255;
                strip.method_22918(matrix, xPos, (float) (height * progress), zPos).method_1336(r, g, b, Math.round(180.0F * vis * (opacity.getValue().floatValue() / 100.0F)));
                strip.method_22918(matrix, xPos, (float) ((height * progress) + eased), zPos).method_1336(r, g, b, 0);
            }

            class_4588 line = immediate.method_73477(RING_LINE_LAYER);

            // Recomputes the same per-angle colours for the rim, drawn at alpha 255 * vis * opacity
            // instead of the band's 180 * vis * opacity.
            for (int i = 0; i <= 360; i += 5) {
                double rad = Math.toRadians(i);
                float xPos = (float) (Math.cos(rad) * width);
                float zPos = (float) (Math.sin(rad) * width);
                int c = TargetESPModule.lerpColor(
                        TargetESPModule.multAlpha(
                                TargetESPModule.gradient(
                                        TargetESPModule.multDark(resolveTargetColor(target), 0.5F),
                                        TargetESPModule.multDark(resolveTargetColor(target), 1.0F),
                                        i * 4,
                                        1
                                ),
                                vis * (opacity.getValue().floatValue() / 100.0F)
                        ),
                        redColor,
                        size.get()
                );
                // replAlpha discards the alpha multAlpha computed and applies the rim alpha of 255
                // × vis × opacity.
                line.method_22918(matrix, xPos, (float) (height * progress), zPos).method_39415(
                        TargetESPModule.replAlpha(c, Math.round(255.0F * vis * (opacity.getValue().floatValue() / 100.0F)))
                );
            }
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Places `count` wireframe cubes evenly around a circle at the target's position from
     * method_30950(partialTicks). Each cube is spun, bobbed, sized and coloured by its index and
     * animationTime, and a hit swells the circle and the cubes.
     */
    private void renderCubes(class_4587 matrices, class_4597.class_4598 immediate, class_243 cameraPos, class_1309 target, float partialTicks) {
        class_243 base = target.method_30950(partialTicks);
        class_4588 lineBuffer = immediate.method_73477(CUBE_LINE_LAYER);
        // The slider value is rounded to an int, so the 8..28 range gives 8..28 cubes.
        int count = (int) Math.round(cubeCount.getValue());
        double height = target.method_17682();
        float hitMix = getCubeHitMix(target, partialTicks);
        float hitPulse = getCubeHitPulse(target, partialTicks, hitMix);
        // Example: method_17681 of 0.6, scale 1, popScale 1 and no hit give 0.33 + 0.22 + 0.08 =
        // 0.63. At full hitPulse this becomes 0.63 × 1.16 ≈ 0.731.
        double radius = ((target.method_17681() * 0.55 + 0.22 + 0.08 * scale.getValue()) * getPopScale())
                * (1.0 + CUBE_HIT_RADIUS_BOOST * hitPulse);
        // Bounded to 0..1 because getPopScale can exceed 1 during the BACK_OUT overshoot, and the
        // hit boost adds up to 14%.
        float alphaPC = class_3532.method_15363(
                ((float) alpha.getValue() * getPopScale() * (opacity.getValue().floatValue() / 100.0F)) * (1.0F + CUBE_HIT_ALPHA_BOOST * hitMix),
                0.0F,
                1.0F
        );
        int baseColor = resolveTargetColor(target);
        int hurtColor = getColor(200, 70, 70, Math.round(255.0F * alphaPC));

        for (int i = 0; i < count; i++) {
            // progress spaces the cubes evenly around the circle: 16 cubes sit 22.5° apart. The
            // whole set turns at 1.55 rad per unit of animationTime.
            float progress = (float) i / count;
            double angle = animationTime * 1.55 + progress * Math.PI * 2.0;
            // Each cube rides between 0.14 and 0.14 + height, phase-shifted by 0.9 rad per index,
            // plus a hit lift of up to 5% of the height.
            double yWave = 0.14 + (0.5 + 0.5 * Math.sin(animationTime * 2.0 + i * 0.9)) * height
                    + height * CUBE_HIT_LIFT_BOOST * hitPulse;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            // This is a half-edge: drawCubeOutline spans -size..size. At scale 1 and full pop it
            // swings between 0.05 and 0.11.
            float cubeSize = (float) (scale.getValue() * getPopScale() * (0.08F + 0.03F * Math.sin(animationTime * 4.0F + i)));
            cubeSize *= 1.0F + CUBE_HIT_SIZE_BOOST * hitPulse;
            // Degrees; the three axis rotations below use 1.0, 1.2 and 0.85 times this value, so
            // the cubes tumble unevenly.
            float rotation = animationTime * 150.0F + i * 18.0F + CUBE_HIT_ROTATION_BOOST * hitPulse;
            // Later cubes are fainter, with the alpha factor falling from 1.0 for i = 0 toward
            // 0.65 for the last. The colour blends toward red by 0.8 × hitMix + 0.2 × hitPulse.
            int outlineColor = lerpColor(
                    multAlpha(gradient(multDark(baseColor, 0.55F), multDark(baseColor, 1.0F), i * 8, 1), alphaPC * (0.65F + 0.35F * (1.0F - progress))),
                    hurtColor,
                    class_3532.method_15363((hitMix * 0.8F) + (hitPulse * 0.2F), 0.0F, 1.0F)
            );

            // The push and pop for each cube keep its translation and rotations from carrying over
            // to the next.
            matrices.method_22903();

            try {
                matrices.method_22904(
                        base.field_1352 + x - cameraPos.field_1352,
                        base.field_1351 + yWave - cameraPos.field_1351,
                        base.field_1350 + z - cameraPos.field_1350
                );
                matrices.method_22907(class_7833.field_40714.rotationDegrees(rotation));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation * 1.2F));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(rotation * 0.85F));
                drawCubeOutline(
                        lineBuffer,
                        matrices.method_23760().method_23761(),
                        cubeSize,
                        outlineColor
                );
            } finally {
                matrices.method_22909();
            }
        }
    }

    /**
     * Returns 0 when there is no target or field_6235 ≤ 0. Otherwise it divides the remaining
     * ticks by field_6254 (at least 1) and smoothsteps the result. Example: 5 of 10 with
     * partialTicks 0 gives 0.5, and smoothstep returns 0.5.
     */
    private static float getCubeHitMix(class_1309 target, float partialTicks) {
        if (target == null || target.field_6235 <= 0) {
            return 0.0F;
        }

        int maxHurtTime = Math.max(1, target.field_6254);
        float remainingTicks = Math.max(0.0F, target.field_6235 - partialTicks);
        float remainingProgress = class_3532.method_15363(remainingTicks / maxHurtTime, 0.0F, 1.0F);
        return smoothstep(remainingProgress);
    }

    /**
     * Rises and falls with sin(elapsed × π), peaking midway, then is scaled by 0.7 + 0.3 × hitMix.
     * Example: 5 of 10 gives elapsed 0.5 and sin 1, and hitMix 0.5 gives 0.85.
     */
    private static float getCubeHitPulse(class_1309 target, float partialTicks, float hitMix) {
        if (target == null || target.field_6235 <= 0 || hitMix <= 0.0F) {
            return 0.0F;
        }

        int maxHurtTime = Math.max(1, target.field_6254);
        float remainingTicks = Math.max(0.0F, target.field_6235 - partialTicks);
        float elapsedProgress = 1.0F - class_3532.method_15363(remainingTicks / maxHurtTime, 0.0F, 1.0F);
        float pulse = (float) Math.sin(elapsedProgress * Math.PI);
        return pulse * (0.7F + 0.3F * hitMix);
    }

    /**
     * Each call moves the baseline forward, so only one caller per frame should use it. Long
     * stalls add at most 0.05 s, and tiny gaps count as at least 0.001 s.
     */
    private float getFrameDeltaSeconds() {
        long now = System.nanoTime();
        long elapsed = now - lastFrameNanos;
        lastFrameNanos = now;
        return class_3532.method_15363(elapsed / 1_000_000_000.0F, 0.001F, 0.05F);
    }

    private static boolean isRenderableTarget(class_1309 entity, class_1657 self) {
        return TargetTracking.isValidTarget(entity, self);
    }

    /**
     * Draws 12 separate two-vertex segments: four edges at y = min, four at y = max and four
     * verticals joining them.
     */
    private static void drawCubeOutline(class_4588 buffer, Matrix4f matrix, float size, int color) {
        float min = -size;
        float max = size;
        TargetESPModule.drawLine(buffer, matrix, min, min, min, max, min, min, color);
        TargetESPModule.drawLine(buffer, matrix, max, min, min, max, min, max, color);
        TargetESPModule.drawLine(buffer, matrix, max, min, max, min, min, max, color);
        TargetESPModule.drawLine(buffer, matrix, min, min, max, min, min, min, color);
        TargetESPModule.drawLine(buffer, matrix, min, max, min, max, max, min, color);
        TargetESPModule.drawLine(buffer, matrix, max, max, min, max, max, max, color);
        TargetESPModule.drawLine(buffer, matrix, max, max, max, min, max, max, color);
        TargetESPModule.drawLine(buffer, matrix, min, max, max, min, max, min, color);
        TargetESPModule.drawLine(buffer, matrix, min, min, min, min, max, min, color);
        TargetESPModule.drawLine(buffer, matrix, max, min, min, max, max, min, color);
        TargetESPModule.drawLine(buffer, matrix, max, min, max, max, max, max, color);
        TargetESPModule.drawLine(buffer, matrix, min, min, max, min, max, max, color);
    }

    /**
     * Unpacks ARGB, using an unsigned shift for alpha so values of 128 and above are not
     * sign-extended. Both endpoints get the same colour.
     */
    private static void drawLine(
            class_4588 buffer,
            Matrix4f matrix,
            double x1,
            double y1,
            double z1,
            double x2,
            double y2,
            double z2,
            int color
    ) {
        int r = color >> 16 & 255;
        int g = color >> 8 & 255;
        int b = color & 255;
        int a = color >>> 24 & 255;
        buffer.method_22918(matrix, (float) x1, (float) y1, (float) z1).method_1336(r, g, b, a);
        buffer.method_22918(matrix, (float) x2, (float) y2, (float) z2).method_1336(r, g, b, a);
    }

    /**
     * Friends, tested with FriendsModule.isFriend, take the friend colour; every other entity
     * takes the Color setting.
     */
    private int resolveTargetColor(class_1309 target) {
        if (target instanceof class_1657 player && FriendsModule.isFriend(player)) {
            return FriendsModule.resolveFriendColor();
        }

        return color.getValue().toRgba();
    }

    /**
     * Maps pop 0 to 0.25 and pop 1 to 1.0. The BACK_OUT overshoot pushes it slightly above 1.
     */
    private static float getPopScale() {
        return 0.25F + 0.75F * pop.get();
    }

    private boolean isRingMode() {
        return "Ring".equals(mode.getValue());
    }

    private boolean isCubeMode() {
        return "Cubes".equals(mode.getValue());
    }

    private boolean isGhostMode() {
        return "Ghosts".equals(mode.getValue());
    }

    private boolean isImageMode() {
        return "Image".equals(mode.getValue());
    }

    /**
     * These two modes draw in the late pass; Ring and Cubes draw in the early one.
     */
    private boolean isLatePassMode() {
        return isGhostMode() || isImageMode();
    }

    /**
     * Packs ARGB with each channel bounded to 0..255 first. Example: getColor(200, 70, 70, 300)
     * gives alpha 255.
     */
    private static int getColor(int r, int g, int b, int a) {
        return class_3532.method_15340(a, 0, 255) << 24
                | class_3532.method_15340(r, 0, 255) << 16
                | class_3532.method_15340(g, 0, 255) << 8
                | class_3532.method_15340(b, 0, 255);
    }

    private static int replAlpha(int color, int alpha) {
        return getColor(color >> 16 & 255, color >> 8 & 255, color & 255, alpha);
    }

    private static int getAlpha(int color) {
        return color >>> 24;
    }

    /**
     * Scales only the alpha. Example: 255 × 0.5 = 127.5, which rounds to 128.
     */
    private static int multAlpha(int color, float percent01) {
        return getColor(color >> 16 & 255, color >> 8 & 255, color & 255, Math.round(getAlpha(color) * percent01));
    }

    /**
     * Scales RGB and keeps alpha. Example: red 131 × 0.5 = 65.5, which rounds to 66.
     */
    private static int multDark(int color, float percent01) {
        return getColor(
                Math.round((color >> 16 & 255) * percent01),
                Math.round((color >> 8 & 255) * percent01),
                Math.round((color & 255) * percent01),
                getAlpha(color)
        );
    }

    /**
     * Blends all four channels separately, with the fraction bounded to 0..1, so 0 returns
     * color1's channels and 1 returns color2's.
     */
    private static int lerpColor(int color1, int color2, float percent01) {
        float percent = class_3532.method_15363(percent01, 0.0F, 1.0F);
        int r = Math.round(lerp(color1 >> 16 & 255, color2 >> 16 & 255, percent));
        int g = Math.round(lerp(color1 >> 8 & 255, color2 >> 8 & 255, percent));
        int b = Math.round(lerp(color1 & 255, color2 & 255, percent));
        int a = Math.round(lerp(getAlpha(color1), getAlpha(color2), percent));
        return getColor(r, g, b, a);
    }

    /**
     * Time-driven: angle grows by 1 per 120 ms at speed 1, a period of about 754 ms. index shifts
     * the phase, so the ring's i × 4 and the cubes' i × 8 make the colour travel around them.
     */
    private static int gradient(int start, int end, int index, int speed) {
        double angle = (System.currentTimeMillis() / (double) Math.max(1, speed) + index) / 120.0D;
        float wave = (float) (0.5 + 0.5 * Math.sin(angle));
        return lerpColor(start, end, wave);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Example: 0.25 gives 0.0625 × 2.5 = 0.15625, and 0.5 gives 0.5.
     */
    private static float smoothstep(float value) {
        float clamped = class_3532.method_15363(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Easing {
        double ease(double value);
    }

    @Environment(EnvType.CLIENT)
    private static final class Easings {
        /**
         * BACK_C3 equals BACK_C1 + 1, which makes BACK_OUT return 0 at 0 and 1 at 1 while bulging
         * past 1 in between.
         */
        private static final double BACK_C1 = 1.70158D;
        private static final double BACK_C3 = 2.70158D;
        private static final Easing QUAD_IN = x -> x * x;
        private static final Easing SINE_OUT = x -> Math.sin((x * Math.PI) / 2.0D);
        private static final Easing CUBIC_OUT = x -> 1.0D - Math.pow(1.0D - x, 3.0D);
        private static final Easing QUART_OUT = x -> 1.0D - Math.pow(1.0D - x, 4.0D);
        private static final Easing BACK_OUT = x ->
                1.0D
                        + BACK_C3 * Math.pow(x - 1.0D, 3.0D)
                        + BACK_C1 * Math.pow(x - 1.0D, 2.0D);
    }

    @Environment(EnvType.CLIENT)
    private static final class Tween {
        private long start;
        private double duration;
        private double fromValue;
        private double toValue;
        private double value;
        private double prevValue;
        private Easing easing = Easings.SINE_OUT;

        /**
         * Without the safe flag, every call restarts the animation.
         */
        public Tween run(double valueTo, double duration, Easing easing) {
            return this.run(valueTo, duration, easing, false);
        }

        public Tween run(double valueTo, double duration, Easing easing, boolean safe) {
            if (this.check(safe, valueTo)) {
                return this;
            }

            this.easing = easing;
            this.duration = duration * 1000.0D;
            this.start = System.currentTimeMillis();
            // Starting from the current value rather than the old target lets a reversal mid-way
            // continue from where it is.
            this.fromValue = this.value;
            this.toValue = valueTo;
            return this;
        }

        /**
         * While the time fraction is under 1 the value is eased between the endpoints, and may
         * overshoot with BACK_OUT. Once the fraction reaches 1 it snaps to toValue and zeroes
         * start. Returns whether the animation was still running.
         */
        public boolean update() {
            this.prevValue = this.value;
            boolean alive = this.isAlive();
            if (alive) {
                this.value = this.interpolate(this.fromValue, this.toValue, this.easing.ease(this.calculatePart()));
            } else {
                this.start = 0L;
                this.value = this.toValue;
            }

            return alive;
        }

        public boolean isAlive() {
            return !this.isFinished();
        }

        public boolean isFinished() {
            return this.calculatePart() >= 1.0D;
        }

        /**
         * A duration of 0, as left by set, counts as already finished.
         */
        public double calculatePart() {
            return this.duration == 0.0D
                    ? 1.0D
                    : (System.currentTimeMillis() - this.start) / this.duration;
        }

        // A "safe" run is skipped while an animation towards the same value is still in progress
        public boolean check(boolean safe, double valueTo) {
            return safe && this.isAlive() && valueTo == this.toValue;
        }

        public double interpolate(double start, double end, double pct) {
            return start + (end - start) * pct;
        }

        public float get() {
            return (float) this.value;
        }

        public double getValue() {
            return this.value;
        }

        /**
         * Snaps every field to the value with a duration of 0, so the next update leaves it
         * unchanged until run is called.
         */
        public Tween set(double value) {
            this.start = 0L;
            this.duration = 0.0D;
            this.fromValue = value;
            this.toValue = value;
            this.prevValue = value;
            this.value = value;
            return this;
        }
    }
}
