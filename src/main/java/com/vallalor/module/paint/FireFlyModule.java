/*
 * Keeps a swarm of glowing sprites around the local player. Movement runs on client ticks and
 * drawing runs on world frames, and both share the flies list. Each tick, onTick resizes the list
 * to Count, steps every fly a fixed distance in a slowly wandering direction, and respawns any fly
 * that has left Radius. Each frame, onWorldRender places every fly between its previous and
 * current position by the frame's tickDelta. It draws the fly as a camera-facing additive quad
 * whose alpha flickers on the fly's own phase. onDisable drops both subscriptions and clears the
 * list, so re-enabling spawns a fresh swarm.
 */
package com.vallalor.module.paint;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.render.world.WorldTexturedRenderLayers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/** Glowing fireflies that drift and flicker around the player. */
@Environment(EnvType.CLIENT)
public final class FireFlyModule extends com.vallalor.module.Module {
    private static final class_2960 TEXTURE = class_2960.method_60655("anomatweaks", "textures/world/bubble.png");
    /**
     * Every fly moves exactly this far per tick, because its velocity is renormalised to this
     * length each tick.
     */
    private static final double SPEED = 0.04D;

    /**
     * Count runs 4 to 64 in steps of 1 and Radius runs 2 to 10 in steps of 0.5. Both are re-read
     * every tick, so changes take effect on the next tick.
     */
    private final SliderSetting count = addSetting(new SliderSetting("Count", 4.0D, 64.0D, 16.0D, 1.0D));
    private final SliderSetting radius = addSetting(new SliderSetting("Radius", 2.0D, 10.0D, 5.0D, 0.5D));
    private final ColorSetting color = addSetting(new ColorSetting("Color", ColorSetting.ColorValue.fromRgba(0xFFFFE066)));

    /** Touched only on the client thread (ticks and frames). */
    private final List<FireFly> flies = new ArrayList<>();
    private final Random random = new Random();
    private EventBus.EventSubscription tickSubscription;
    private EventBus.EventSubscription renderSubscription;

    public FireFlyModule() {
        super("Fire Fly", "anomatweaks:icons/module/effects",
                "Glowing fireflies drift around you.", ModuleCategory.PAINT, new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }

    @Override
    protected void onEnable() {
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
        renderSubscription = Events.WORLD_RENDER.subscribe(this::onWorldRender);
    }

    @Override
    protected void onDisable() {
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
        flies.clear();
    }

    /** Keeps Count flies; each drifts, turns a little, and starts again near the player once it strays past Radius. */
    private void onTick(ClientTickEvent event) {
        if (event.client().field_1724 == null) {
            return;
        }
        // Flies spawn around this point and are measured against it.
        class_243 center = event.client().field_1724.method_33571();
        double range = radius.getValue();
        int wanted = count.getValue().intValue();
        // When Count is lowered, flies are dropped from the end of the list; when it is raised,
        // new ones are appended.
        while (flies.size() > wanted) {
            flies.remove(flies.size() - 1);
        }
        while (flies.size() < wanted) {
            // Each new fly gets a random flicker phase in 0..2π.
            flies.add(new FireFly(spawnNear(center, range), random.nextFloat() * 6.2831855F));
        }
        for (FireFly fly : flies) {
            // The old position is kept before moving, so a frame can interpolate between the two
            // ticks.
            fly.previous = fly.position;
            // Random jitter is added to the velocity, with the vertical part halved, before it is
            // normalised and scaled back to SPEED. The heading therefore drifts while the speed
            // stays fixed. From the zero start velocity, the first heading comes from the jitter
            // alone.
            fly.velocity = fly.velocity.method_1031(jitter(), jitter() * 0.5D, jitter()).method_1029().method_1021(SPEED);
            fly.position = fly.position.method_1019(fly.velocity);
            // Squared distances are compared, so Radius 5 means a limit of 25.
            if (fly.position.method_1025(center) > range * range) {
                fly.position = spawnNear(center, range);
                // previous is reset along with position, so the jump back is not drawn as a streak
                // across the frame.
                fly.previous = fly.position;
            }
        }
    }

    private void onWorldRender(WorldRenderEvent event) {
        class_310 client = event.client();
        // The list is empty until the first tick has run.
        if (flies.isEmpty() || client.field_1773 == null) {
            return;
        }
        class_1921 layer = WorldTexturedRenderLayers.getAdditiveTexturedQuads(TEXTURE, false);
        class_4597.class_4598 consumers = event.consumers();
        class_4588 buffer = consumers.method_73477(layer);
        class_4587 matrices = event.matrices();
        class_243 camera = event.cameraPos();
        // The colour's own alpha is dropped; alpha comes from the flicker below.
        int rgb = color.getValue().toRgba() & 0xFFFFFF;
        // Seconds since the epoch, taken modulo 100 s, so the float stays small.
        float time = (System.currentTimeMillis() % 100_000L) / 1000.0F;
        for (FireFly fly : flies) {
            // Blends from previous to position by tickDelta, which gives smooth motion between
            // 20-per-second ticks.
            double x = class_3532.method_16436(event.tickDelta(), fly.previous.field_1352, fly.position.field_1352);
            double y = class_3532.method_16436(event.tickDelta(), fly.previous.field_1351, fly.position.field_1351);
            double z = class_3532.method_16436(event.tickDelta(), fly.previous.field_1350, fly.position.field_1350);
            // Each fly flickers on its own phase, between a quarter and full brightness.
            float glow = 0.25F + 0.75F * (0.5F + 0.5F * class_3532.method_15374(time * 3.0F + fly.phase));
            // Glow 0.25 gives alpha 64 and glow 1 gives 255.
            int argb = Math.round(255 * glow) << 24 | rgb;
            matrices.method_22903();
            matrices.method_22904(x - camera.field_1352, y - camera.field_1351, z - camera.field_1350);
            // The camera rotation turns the quad to face the viewer.
            matrices.method_22907(client.field_1773.method_19418().method_23767());
            Matrix4f matrix = matrices.method_23760().method_23761();
            // Each sprite is a 0.12-wide square centred on the fly.
            float half = 0.06F;
            // Each corner takes the matching texture corner, so the whole texture covers the quad
            // once.
            buffer.method_22918(matrix, -half, half, 0.0F).method_22913(0.0F, 0.0F).method_39415(argb);
            buffer.method_22918(matrix, -half, -half, 0.0F).method_22913(0.0F, 1.0F).method_39415(argb);
            buffer.method_22918(matrix, half, -half, 0.0F).method_22913(1.0F, 1.0F).method_39415(argb);
            buffer.method_22918(matrix, half, half, 0.0F).method_22913(1.0F, 0.0F).method_39415(argb);
            matrices.method_22909();
        }
        // Draws the quads buffered in this layer right away, within this event.
        consumers.method_22994(layer);
    }

    private class_243 spawnNear(class_243 center, double range) {
        // The vertical offset is half the horizontal one, so spawns fall in a box range wide and
        // range/2 tall around the centre.
        return center.method_1031(jitter() * range, jitter() * range * 0.5D, jitter() * range);
    }

    private double jitter() {
        // Uniform in [-1, 1).
        return random.nextDouble() * 2.0D - 1.0D;
    }

    @Environment(EnvType.CLIENT)
    private static final class FireFly {
        private class_243 position;
        private class_243 previous;
        /**
         * It starts at rest; the first tick's jitter gives it a heading.
         */
        private class_243 velocity = class_243.field_1353;
        private final float phase;

        private FireFly(class_243 position, float phase) {
            this.position = position;
            this.previous = position;
            this.phase = phase;
        }
    }
}
