/*
 * Draws a pet's model for a player, turned to the body yaw, scaled by the descriptor and posed
 * from a per-player time and the movement amount. The duck model and the silverfish model and
 * render state are single static objects whose pose is overwritten on each call before drawing.
 */
package com.vallalor.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_12249;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_604;
import net.minecraft.class_742;
import net.minecraft.class_7833;

@Environment(EnvType.CLIENT)
public final class EmbeddedPetRenderer {
    private static final DuckPetModel DUCK_MODEL = new DuckPetModel();
    private static final class_604 SILVERFISH_MODEL = new class_604(class_604.method_32042().method_32109());
    private static final class_10017 SILVERFISH_RENDER_STATE = new class_10017();

    private EmbeddedPetRenderer() {
    }

    public static void render(
            EmbeddedPetRegistry.PetDescriptor pet,
            class_742 player,
            float bodyYaw,
            float movementAmount,
            class_4587 matrices,
            class_4597 vertexConsumers
    ) {
        if (pet == null || player == null) {
            return;
        }

        // Offset by entity id so pets of different players don't animate in sync
        float animationTime = player.field_6012 + (player.method_5628() & 31) * 0.17F;
        // One vertex consumer for the pet's texture serves whichever model the switch draws.
        class_4588 consumer = vertexConsumers.method_73477(class_12249.method_75994(pet.textureId()));

        // The finally block pops this push even if drawing throws, so the caller's stack stays
        // balanced.
        matrices.method_22903();
        try {
            // For example, a body yaw of 30 degrees rotates by 150.
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - bodyYaw));

            // A PetKind with no case here pushes and pops but draws nothing.
            switch (pet.kind()) {
                case DUCK -> {
                    DUCK_MODEL.setAngles(animationTime, movementAmount);
                    // Negating X and Y flips both axes; the duck's 0.35 gives (-0.35, -0.35,
                    // 0.35).
                    matrices.method_22905(-pet.renderScale(), -pet.renderScale(), pet.renderScale());
                    DUCK_MODEL.root().method_22699(matrices, consumer, 15728880, class_4608.field_21444, -1);
                }
                case SILVERFISH -> {
                    // The speed factor is at least 0.45, so an idle silverfish still animates:
                    // movement 0 gives 0.45, movement 0.5 gives 0.75.
                    SILVERFISH_RENDER_STATE.field_53328 = animationTime * Math.max(0.45F, movementAmount + 0.25F);
                    matrices.method_22905(-pet.renderScale(), -pet.renderScale(), pet.renderScale());
                    // Poses the model from the state just set, before drawing it.
                    SILVERFISH_MODEL.method_72863(SILVERFISH_RENDER_STATE);
                    SILVERFISH_MODEL.method_62100(matrices, consumer, 15728880, class_4608.field_21444, -1);
                }
            }
        } finally {
            matrices.method_22909();
        }
    }
}
