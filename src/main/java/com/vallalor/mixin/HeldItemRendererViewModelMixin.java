/*
 * Applies HandViewModelModule to first-person hand rendering through three hooks on the same
 * method. At its start, one hook can cancel an empty hand and another can zero the swing progress
 * for food and drink. Right after the hand's first matrix push, a third hook adds translation,
 * rotation and scale. Each hook looks the module up again and does nothing when it is missing.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.HandViewModelModule;
import com.llamalad7.mixinextras.sugar.Local;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies Hand View Model to each first-person hand: its position, rotation and scale, Hide Hands and Disable Food Swing. */
@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public abstract class HeldItemRendererViewModelMixin {
    /**
     * One descriptor shared by all three injections, so they target the same method.
     */
    private static final String RENDER_FIRST_PERSON_ITEM = "method_3228(Lnet/minecraft/class_742;FFLnet/minecraft/class_1268;FLnet/minecraft/class_1799;FLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V";

    /** Hide Hands: an empty hand draws no arm; held items still show. */
    @Inject(method = RENDER_FIRST_PERSON_ITEM, at = @At("HEAD"), cancellable = true)
    private void anoma$hideHands(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress, class_1799 item,
            float equipProgress, class_4587 matrices, class_4597 vertexConsumers, int light, CallbackInfo ci) {
        HandViewModelModule module = Modules.get(HandViewModelModule.class);
        // An empty stack cancels the whole hand draw; a hand holding an item draws normally.
        if (module != null && module.shouldHideHands() && item.method_7960()) {
            ci.cancel();
        }
    }

    /** Disable Food Swing: a hand holding something to eat or drink does not swing. */
    @ModifyVariable(method = RENDER_FIRST_PERSON_ITEM, at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private float anoma$disableFoodSwing(float swingProgress, @Local(argsOnly = true) class_1799 item) {
        // ordinal 2 picks the third float parameter, swingProgress, after tickDelta and pitch.
        HandViewModelModule module = Modules.get(HandViewModelModule.class);
        if (module != null && module.shouldDisableFoodSwing()
                && (item.method_7976() == class_1839.field_8950 || item.method_7976() == class_1839.field_8946)) {
            // Zero progress draws the hand as if it were not swinging.
            return 0.0F;
        }
        return swingProgress;
    }

    /** Right after the hand's own push, so the offsets stay inside this hand's pose. */
    @Inject(method = RENDER_FIRST_PERSON_ITEM, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22903()V", ordinal = 0, shift = At.Shift.AFTER))
    private void anoma$applyViewModel(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress, class_1799 item,
            float equipProgress, class_4587 matrices, class_4597 vertexConsumers, int light, CallbackInfo ci) {
        HandViewModelModule module = Modules.get(HandViewModelModule.class);
        // A disabled module adds no transform.
        if (module == null || !module.isEnabled()) {
            return;
        }
        // Any hand that is not the main hand takes the off-hand values.
        boolean main = hand == class_1268.field_5808;
        // Translate, then rotate about X, Y and Z in that order, then scale; as each call applies
        // to what follows, the offsets stay in unscaled units and the rotations turn the hand
        // about the moved origin.
        matrices.method_46416(main ? module.getMainPosX() : module.getOffPosX(), main ? module.getMainPosY() : module.getOffPosY(),
                main ? module.getMainPosZ() : module.getOffPosZ());
        matrices.method_22907(class_7833.field_40714.rotationDegrees(main ? module.getMainRotX() : module.getOffRotX()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(main ? module.getMainRotY() : module.getOffRotY()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(main ? module.getMainRotZ() : module.getOffRotZ()));
        float scale = main ? module.getMainScale() : module.getOffScale();
        matrices.method_22905(scale, scale, scale);
    }
}
