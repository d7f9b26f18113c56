/*
 * Buffers one additive, textured quad for a target and leaves drawing to the caller. The quad sits
 * at the middle of the target's body relative to the camera, faces the camera, and spins with
 * wall-clock time. Its size comes from the target's width and height, and its colour from the
 * config, pulled part way towards a hurt red. The matrix stack is pushed and popped around the
 * work, so the caller's transform is unchanged.
 */
package com.vallalor.module.paint;

import com.vallalor.render.world.WorldTexturedRenderLayers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

/**
 * Target ESP "Image": one camera-facing image centred on the target's body, slowly spinning, tinted with the
 * colour and reddened and enlarged while the target is hurt. Only buffers vertices; TargetESPModule draws them.
 */
@Environment(EnvType.CLIENT)
public final class TargetEspImageRenderer {
    private static final class_2960 TEXTURE = class_2960.method_60655("anomatweaks", "textures/world/target_esp.png");
    /** Degrees per second at speed 1. */
    private static final float SPIN_SPEED = 60.0F;
    private static final int HURT_COLOR = 0xC84646;

    public void render(class_4587 matrices, class_4597.class_4598 consumers, class_4184 camera, class_243 cameraPos,
            class_1309 target, float partialTicks, ImageRenderConfig config) {
        if (config.alpha() <= 0.0F) {
            return;
        }
        class_243 center = target.method_30950(partialTicks);
        // Takes the larger of the width and 60% of the height: width 0.6 and height 1.8 give 1.08.
        // That is multiplied by scale and popScale, and a hitPulse of 1 adds 15%.
        float size = Math.max(target.method_17681(), target.method_17682() * 0.6F) * config.scale() * config.popScale()
                * (1.0F + 0.15F * config.hitPulse());
        // The millisecond clock wraps every 360 s, which at animationSpeed 1 is 21,600 degrees, a
        // whole number of turns, so the wrap lands on the same angle.
        float spin = (System.currentTimeMillis() % 360_000L) / 1000.0F * SPIN_SPEED * config.animationSpeed();
        // Alpha above 1 is held at 1, and 0.5 gives 128 in the top byte. hitMix is scaled by 0.6,
        // so the colour goes at most 60% of the way to the hurt colour.
        int argb = Math.round(255 * Math.min(1.0F, config.alpha())) << 24 | mix(config.color(), HURT_COLOR, config.hitMix() * 0.6F);
        matrices.method_22903();
        matrices.method_22904(center.field_1352 - cameraPos.field_1352,
                center.field_1351 + target.method_17682() * 0.5D - cameraPos.field_1351,
                center.field_1350 - cameraPos.field_1350);
        // The camera rotation comes first so the quad faces the viewer; the spin after it then
        // turns the quad about the view axis.
        matrices.method_22907(camera.method_23767());
        matrices.method_22907(class_7833.field_40718.rotationDegrees(spin));
        TargetEspGhostRenderer.emitQuad(consumers.method_73477(WorldTexturedRenderLayers.getAdditiveTexturedQuads(TEXTURE, false)),
                matrices.method_23760().method_23761(), size, argb);
        matrices.method_22909();
    }

    /** Blends the RGB of two colours; 0 gives the first. */
    private static int mix(int from, int to, float amount) {
        float t = Math.max(0.0F, Math.min(1.0F, amount));
        // Blends each channel linearly: going from white towards the hurt colour at 0.6 gives red
        // 255 + (200 − 255) × 0.6 = 222.
        int red = Math.round((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * t);
        int green = Math.round((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * t);
        int blue = Math.round((from & 255) + ((to & 255) - (from & 255)) * t);
        return red << 16 | green << 8 | blue;
    }

    @Environment(EnvType.CLIENT)
    public record ImageRenderConfig(
            float alpha,
            float popScale,
            float scale,
            float animationSpeed,
            int color,
            float hitMix,
            float hitPulse
    ) {
    }
}
