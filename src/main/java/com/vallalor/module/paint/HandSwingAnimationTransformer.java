/*
 * Builds custom first-person swing poses. shouldApply decides, per arm, whether
 * SwingAnimationModule's settings take over. apply writes a sequence of translations and rotations
 * onto the class_4587 stack for the chosen HandSwingAnimationType. Both methods fetch the player
 * from class_310.method_1551() on each call and keep no state of their own.
 */
package com.vallalor.module.paint;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1839;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_7833;

/**
 * Applies custom swing transforms for first-person arm rendering.
 */
@Environment(EnvType.CLIENT)
public final class HandSwingAnimationTransformer {
    /**
     * Private so this static-only class is never instantiated.
     */
    private HandSwingAnimationTransformer() {
    }

    /**
     * True only when the module exists and wants custom swing, a player exists, and arm equals the
     * player's method_6068(). The player must also not be eating, and if the swords-only option is
     * on, the method_6047() stack must pass method_31573 with class_3489.field_42611.
     */
    public static boolean shouldApply(SwingAnimationModule module, class_1306 arm) {
        if (module == null || !module.shouldUseCustomSwing()) {
            return false;
        }

        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        return player != null
            && arm == player.method_6068()
            && !isEating(player)
            && (!module.shouldOnlyApplyToSwords() || player.method_6047().method_31573(class_3489.field_42611));
    }

    /**
     * Eating here means method_6115() is true and the stack from method_6030() reports
     * class_1839.field_8950 from method_7976().
     */
    private static boolean isEating(class_746 player) {
        return player != null
            && player.method_6115()
            && player.method_6030().method_7976() == class_1839.field_8950;
    }

    public static void apply(class_4587 matrices, SwingAnimationModule module, class_1306 arm, float swingProgress) {
        class_310 client = class_310.method_1551();
        // Mirrors x offsets and rotation signs: class_1306.field_6183 gives 1, so x becomes 0.56,
        // and any other arm gives -1, so x becomes -0.56.
        int direction = arm == class_1306.field_6183 ? 1 : -1;
        float sinSquared = class_3532.method_15374(swingProgress * swingProgress * (float) Math.PI);
        float sinRoot = class_3532.method_15374(class_3532.method_15355(swingProgress) * (float) Math.PI);
        // Plain sine hump scaled by half: 0 at progress 0 and 1, and 0.5 at progress 0.5; progress
        // 0.25 gives about 0.354.
        float sinSmooth = (float) (Math.sin(swingProgress * Math.PI) * 0.5D);
        // Multiplies every progress-driven term while fixed offsets and angles stay unscaled, so a
        // strength of 0 leaves each type's static pose.
        float strength = module.getSwingStrength();

        // With the only-swing option on and the player's field_6279 at 0, only the base offset is
        // applied and the swing is not animated. With no player, the switch still runs.
        if (module.shouldOnlySwing() && client.field_1724 != null && client.field_1724.field_6279 == 0) {
            matrices.method_46416(direction * 0.56F, -0.52F, -0.72F);
            return;
        }

        // Calls compose in the order written, and translations and rotations do not commute, so
        // reordering lines inside a case changes the pose.
        switch (module.getSwingAnimationType()) {
            case TWIST -> {
                matrices.method_46416(direction * 0.56F, -0.36F, -0.72F);
                matrices.method_22907(class_7833.field_40716.rotationDegrees(80.0F * direction));
                // With strength 1 and sinRoot at 0.5 this adds -45 degrees.
                matrices.method_22907(class_7833.field_40714.rotationDegrees(sinRoot * -90.0F * strength));
                matrices.method_22907(class_7833.field_40718.rotationDegrees((sinSquared - sinRoot) * 60.0F * direction * strength));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(-30.0F));
                matrices.method_46416(0.0F, -0.1F, 0.05F);
            }
            case SWIPE -> {
                matrices.method_46416(0.56F * direction, -0.32F, -0.72F);
                matrices.method_22907(class_7833.field_40716.rotationDegrees(70.0F * direction));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(-20.0F * direction));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(sinRoot * sinSquared * -5.0F * strength));
                // Uses the product of both curves, so it is zero whenever either curve is; sinRoot
                // 0.5 and sinSquared 0.4 at strength 1 give -24 degrees.
                matrices.method_22907(class_7833.field_40714.rotationDegrees(sinRoot * sinSquared * -120.0F * strength));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(-70.0F));
            }
            case DEFAULT -> {
                // Only the y offset moves; sinRoot 0.6 at strength 1 lowers it from -0.52 to
                // -0.82.
                matrices.method_46416(direction * 0.56F, -0.52F - sinRoot * 0.5F * strength, -0.72F);
                matrices.method_22907(class_7833.field_40716.rotationDegrees(45.0F * direction));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(-45.0F * direction));
            }
            case DOWN -> {
                matrices.method_46416(direction * 0.56F, -0.32F, -0.72F);
                matrices.method_22907(class_7833.field_40716.rotationDegrees(76.0F * direction));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(sinRoot * -5.0F * strength));
                matrices.method_22907(class_7833.field_40713.rotationDegrees(sinRoot * -100.0F * strength));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(sinRoot * -155.0F * strength));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(-100.0F));
            }
            case SMOOTH -> {
                matrices.method_46416(direction * 0.56F, -0.42F, -0.72F);
                matrices.method_22907(class_7833.field_40716.rotationDegrees(direction * (45.0F + sinSquared * -20.0F * strength)));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(direction * sinRoot * -20.0F * strength));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(sinRoot * -80.0F * strength));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(direction * -45.0F));
                matrices.method_46416(0.0F, -0.1F, 0.0F);
            }
            case SMOOTH_2 -> {
                matrices.method_46416(direction * 0.56F, -0.42F, -0.72F);
                matrices.method_22907(class_7833.field_40714.rotationDegrees(sinRoot * -80.0F * strength));
                matrices.method_46416(0.0F, -0.1F, 0.0F);
            }
            case POWER -> {
                matrices.method_46416(direction * 0.56F, -0.32F, -0.72F);
                // Sideways shift against direction; at progress 0.5 sinSmooth is 0.5, so the shift
                // is -0.25 times sinSquared, direction and strength.
                matrices.method_46416(-sinSmooth * sinSmooth * sinSquared * direction * strength, 0.0F, 0.0F);
                matrices.method_22907(class_7833.field_40716.rotationDegrees(61.0F * direction));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(sinRoot * strength));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(sinRoot * sinSquared * -5.0F * strength));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(sinRoot * sinSquared * -30.0F * strength));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(-60.0F));
                // At progress 0.5, where sinSmooth is 0.5, this adds -30 degrees at strength 1.
                matrices.method_22907(class_7833.field_40714.rotationDegrees(sinSmooth * -60.0F * strength));
            }
            case FEAST -> {
                matrices.method_46416(direction * 0.56F, -0.32F, -0.72F);
                matrices.method_22907(class_7833.field_40716.rotationDegrees(30.0F * direction));
                // Sign follows direction, so the two arms turn in mirrored ways; sinRoot 0.4 at
                // strength 1 gives 30 degrees times direction.
                matrices.method_22907(class_7833.field_40716.rotationDegrees(sinRoot * 75.0F * direction * strength));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(sinRoot * -45.0F * strength));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(30.0F * direction));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(-80.0F));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(35.0F * direction));
            }
        }
    }
}
