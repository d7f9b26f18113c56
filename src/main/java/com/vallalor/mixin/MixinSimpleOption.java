/*
 * Sends reads and writes of the class_7172 option identified by the "options.gamma" key to
 * GammaManager and leaves every other option untouched. Reads return GammaManager.getGamma()
 * unless isGettingOriginalGamma is set. Writes go to setGamma and skip the original setter unless
 * isSettingGamma is set. While either flag is set, the matching original getter or setter runs
 * normally.
 */
package com.vallalor.mixin;

import com.vallalor.util.GammaManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_7172.class)
public class MixinSimpleOption<T> {

    @Shadow
    @Final
    class_2561 field_38280;

    @Inject(method = "method_41753()Ljava/lang/Object;", at = @At("HEAD"), cancellable = true)
    public void interceptGammaGet(CallbackInfoReturnable<Double> info) {
        if (isGammaOption()) {
            if (GammaManager.isGettingOriginalGamma()) {
                return;
            }
            info.setReturnValue(GammaManager.getGamma());
        }
    }

    @Inject(method = "method_41748(Ljava/lang/Object;)V", at = @At("HEAD"), cancellable = true)
    public void interceptGammaSet(T value, CallbackInfo info) {
        if (isGammaOption() && !GammaManager.isSettingGamma()) {
            // Cancelling after setGamma means this call never updates the option's own stored
            // value.
            GammaManager.setGamma((Double) value);
            info.cancel();
        }
    }

    /**
     * Identifies the option only by its translation key; if the content of field_38280 is not a
     * class_2588, the option does not match.
     */
    private boolean isGammaOption() {
        if (field_38280.method_10851() instanceof class_2588 translatableTextContent) {
            return translatableTextContent.method_11022().equals("options.gamma");
        }
        return false;
    }
}
