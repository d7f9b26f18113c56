package com.vallalor.module.paint;

import com.vallalor.render.world.WorldTexturedRenderLayers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import org.joml.Matrix4f;

/**
 * Target ESP "Ghosts": glowing sprites orbiting the target's body, which swell and brighten while it is hurt.
 * Only buffers vertices into the given consumers; TargetESPModule draws them.
 */
@Environment(EnvType.CLIENT)
public final class TargetEspGhostRenderer {
    private static final class_2960 TEXTURE = class_2960.method_60655("anomatweaks", "textures/world/bubble.png");
    /** Radians per second at speed 1. */
    private static final float ORBIT_SPEED = 2.0F;

    /** The orbit angle, advanced by wall-clock time; reset() starts a new target from 0. */
    private float phase;
    private long lastFrameNanos;

    public void reset() {
        phase = 0.0F;
        lastFrameNanos = 0L;
    }

    public void render(class_4587 matrices, class_4597.class_4598 consumers, class_4184 camera, class_243 cameraPos,
            class_1309 target, float partialTicks, GhostRenderConfig config) {
        long now = System.nanoTime();
        // The first frame after a reset only starts the clock; a frame adds at most 0.05 s.
        float delta = lastFrameNanos == 0L ? 0.0F : Math.min(0.05F, (now - lastFrameNanos) / 1_000_000_000.0F);
        lastFrameNanos = now;
        phase = (phase + delta * ORBIT_SPEED * config.ghostSpeed() * config.animationSpeed()) % 6.2831855F;
        int count = Math.max(1, config.ghostCount());
        if (config.alpha() <= 0.0F) {
            return;
        }

        class_243 center = target.method_30950(partialTicks);
        double radius = target.method_17681() * config.ghostRadius() * config.scale() * config.popScale();
        double baseY = target.method_17682() * (0.5D + config.ghostHeight());
        float size = 0.22F * config.ghostSize() * config.scale() * config.popScale() * (1.0F + 0.35F * config.hitPulse());
        int alpha = Math.round(255 * Math.min(1.0F, config.alpha() * (1.0F + 0.5F * config.hitPulse())));
        int argb = alpha << 24 | config.color() & 0xFFFFFF;
        class_4588 buffer = consumers.method_73477(WorldTexturedRenderLayers.getAdditiveTexturedQuads(TEXTURE, false));
        for (int i = 0; i < count; i++) {
            double angle = phase + i * 6.2831855D / count;
            // The ghosts bob on a slow wave, each a little out of step with the one before it.
            double y = baseY + Math.sin(phase * 2.0D + i) * target.method_17682() * 0.15D;
            matrices.method_22903();
            matrices.method_22904(center.field_1352 + Math.cos(angle) * radius - cameraPos.field_1352,
                    center.field_1351 + y - cameraPos.field_1351,
                    center.field_1350 + Math.sin(angle) * radius - cameraPos.field_1350);
            matrices.method_22907(camera.method_23767());
            emitQuad(buffer, matrices.method_23760().method_23761(), size, argb);
            matrices.method_22909();
        }
    }

    /** A camera-facing square centred on the origin, the texture once across it. */
    static void emitQuad(class_4588 buffer, Matrix4f matrix, float size, int argb) {
        float half = size * 0.5F;
        buffer.method_22918(matrix, -half, half, 0.0F).method_22913(0.0F, 0.0F).method_39415(argb);
        buffer.method_22918(matrix, -half, -half, 0.0F).method_22913(0.0F, 1.0F).method_39415(argb);
        buffer.method_22918(matrix, half, -half, 0.0F).method_22913(1.0F, 1.0F).method_39415(argb);
        buffer.method_22918(matrix, half, half, 0.0F).method_22913(1.0F, 0.0F).method_39415(argb);
    }

    @Environment(EnvType.CLIENT)
    public record GhostRenderConfig(
            float alpha,
            float popScale,
            float scale,
            float animationSpeed,
            int color,
            float hitMix,
            float hitPulse,
            int ghostCount,
            float ghostRadius,
            float ghostSize,
            float ghostHeight,
            float ghostSpeed
    ) {
    }
}
