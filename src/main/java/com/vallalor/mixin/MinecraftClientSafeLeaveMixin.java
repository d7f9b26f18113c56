/*
 * Intercepts method_76795 on class_310 so that SafeLeaveModule can ask for confirmation first.
 * When the module exists and shouldPrompt is true, the original call is cancelled. The
 * confirmation callback later re-issues it with the same screen and flag, wrapped in
 * executeWithoutGuard.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.misc.SafeLeaveModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class MinecraftClientSafeLeaveMixin {

    @Unique
    private void anoma$maybeConfirmDisconnect(class_437 screen, boolean showTitleScreen, CallbackInfo ci) {
        SafeLeaveModule module = Modules.optional(SafeLeaveModule.class).orElse(null);
        if (module == null || !module.shouldPrompt()) {
            return;
        }

        class_310 client = (class_310) (Object) this;
        // The re-issued call passes through this same injection again, so whether it prompts a
        // second time depends on what shouldPrompt reports while executeWithoutGuard is running.
        module.showConfirmation(client, () -> module.executeWithoutGuard(
                () -> client.method_76795(screen, showTitleScreen)
        ));
        // Cancelling holds back the original call until the confirmation callback runs it.
        ci.cancel();
    }

    @Inject(method = "method_76795(Lnet/minecraft/class_437;Z)V", at = @At("HEAD"), cancellable = true)
    private void anoma$guardDisconnect(class_437 screen, boolean showTitleScreen, CallbackInfo ci) {
        anoma$maybeConfirmDisconnect(screen, showTitleScreen, ci);
    }
}
