/*
 * Lets FreelookModule control the camera's rotation and distance separately from the focused
 * entity. After the second method_19325 call inside method_19321, a hook re-applies the module's
 * smoothed yaw and pitch while freelook is active and the focused entity is a class_1657. A
 * separate hook scales the argument passed to method_19318 by the module's distance factor. Both
 * hooks look the module up by the name "Freelook" on every call and cast the result.
 */
package com.vallalor.mixin;

import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.misc.FreelookModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraMixin {
    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    /**
     * ordinal = 1 selects the second method_19325 call, and shift AFTER runs this hook after that
     * call, so the module's rotation overwrites the one just set.
     */
    @Inject(
        method = "method_19321(Lnet/minecraft/class_1937;Lnet/minecraft/class_1297;ZZF)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_4184;method_19325(FF)V",
            ordinal = 1,
            shift = At.Shift.AFTER
        )
    )
    public void onUpdateAfterRotation(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta, CallbackInfo ci) {
        FreelookModule module = (FreelookModule) ModuleRegistry.getByName("Freelook");
        
        if (module == null || !module.isEnabled()) {
            return;
        }

        if (module.isFreelookEnabled() && focusedEntity instanceof class_1657) {
            // On the first frame of a session the rotation is reset with zero deltas before
            // smoothing. The flag goes back to true only while freelook is off and a class_1657 is
            // in focus.
            if (module.isFirstTime()) {
                module.updateFreelookRotation(0.0, 0.0);
                module.setFirstTime(false);
            }
            
            module.updateCameraSmoothing();
            this.method_19325(module.getCameraYaw(), module.getCameraPitch());
        }

        if (!module.isFreelookEnabled() && focusedEntity instanceof class_1657) {
            module.setFirstTime(true);
        }
    }
    
    @ModifyArg(
        method = "method_19321(Lnet/minecraft/class_1937;Lnet/minecraft/class_1297;ZZF)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4184;method_19318(F)F"),
        index = 0
    )
    private float anoma$modifyFreelookDistance(float distance) {
        FreelookModule module = (FreelookModule) ModuleRegistry.getByName("Freelook");
        if (module != null && module.isEnabled() && module.isFreelookEnabled()) {
            return distance * module.getCameraDistanceFactor();
        }
        return distance;
    }
}
