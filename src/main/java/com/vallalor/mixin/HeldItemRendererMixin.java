/*
 * Lets SwingAnimationModule take over arm motion in class_759, and lets HandViewModelModule force
 * method_65910 to return true. For any arm where HandSwingAnimationTransformer.shouldApply holds,
 * three changes apply: the first method_46416 call in method_65816 is dropped, method_3224 is
 * skipped, and method_3217 is replaced by HandSwingAnimationTransformer.apply. For other arms all
 * three run as before. Each hook looks the module up through Modules on every call instead of
 * keeping it in a field.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.HandSwingAnimationTransformer;
import com.vallalor.module.paint.HandViewModelModule;
import com.vallalor.module.paint.SwingAnimationModule;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public abstract class HeldItemRendererMixin
{
    @Shadow protected abstract boolean method_65910(class_1799 itemStack, class_1799 itemStack2);

    @Redirect(
        method = "method_65816(FLnet/minecraft/class_4587;ILnet/minecraft/class_1306;)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_46416(FFF)V", ordinal = 0)
    )
    private void anoma$redirectSwingArmTranslate(
        class_4587 matrices,
        float x,
        float y,
        float z,
        float swingProgress,
        class_4587 methodMatrices,
        int armXDirection,
        class_1306 arm
    )
    {
        SwingAnimationModule module = Modules.get(SwingAnimationModule.class);

        // The parameters after z are the arguments of method_65816, captured so the redirect knows
        // which arm is being drawn. For a handled arm the call is dropped entirely.
        if (HandSwingAnimationTransformer.shouldApply(module, arm)) return;

        // Unhandled arms get the call with its original arguments.
        matrices.method_46416(x, y, z);
    }

    @Inject(method = "method_3217(Lnet/minecraft/class_4587;Lnet/minecraft/class_1306;F)V", at = @At("HEAD"), cancellable = true)
    private void anoma$applySwingOffset(class_4587 matrices, class_1306 arm, float swingProgress, CallbackInfo ci)
    {
        SwingAnimationModule module = Modules.get(SwingAnimationModule.class);

        if (!HandSwingAnimationTransformer.shouldApply(module, arm)) return;

        // The transformer does its own work before cancelling, so the original body of method_3217
        // never runs for this arm.
        HandSwingAnimationTransformer.apply(matrices, module, arm, swingProgress);
        ci.cancel();
    }

    @Inject(method = "method_3224(Lnet/minecraft/class_4587;Lnet/minecraft/class_1306;F)V", at = @At("HEAD"), cancellable = true)
    private void anoma$applyEquipOffset(class_4587 matrices, class_1306 arm, float equipProgress, CallbackInfo ci)
    {
        SwingAnimationModule module = Modules.get(SwingAnimationModule.class);
        // Handled arms get no replacement here; the original body is simply skipped.
        if (HandSwingAnimationTransformer.shouldApply(module, arm)) ci.cancel();
    }

    @ModifyReturnValue(
        method = "method_65910(Lnet/minecraft/class_1799;Lnet/minecraft/class_1799;)Z",
        at = @At("RETURN")
    )
    private boolean modifySkipSwapAnimation(boolean original)
    {
        HandViewModelModule module = Modules.get(HandViewModelModule.class);
        // The original result is ORed in, so the module can only turn the result to true, never
        // false. A missing module leaves the original result unchanged.
        return original || (module != null && module.shouldUseOldAnimations());
    }
}
