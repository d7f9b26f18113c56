/*
 * Runs before the game menu screen's static disconnect method method_72130. When the safe-leave
 * module is registered and shouldPrompt returns true, it shows a confirmation and cancels the
 * original call. The confirm callback calls method_72130 again through the invoker, wrapped in the
 * module's executeWithoutGuard. When the module is absent or does not prompt, the original method
 * runs unchanged.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.misc.SafeLeaveModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_433;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_433.class)
public abstract class GameMenuScreenSafeLeaveMixin {
    @Invoker("method_72130")
    private static void anoma$invokeDisconnect(class_310 client, class_2561 text) {
        throw new AssertionError();
    }

    @Inject(method = "method_72130(Lnet/minecraft/class_310;Lnet/minecraft/class_2561;)V", at = @At("HEAD"), cancellable = true)
    private static void anoma$confirmDisconnect(class_310 client, class_2561 text, CallbackInfo callbackInfo) {
        // A missing module becomes null here, so the check below lets the disconnect go ahead as
        // normal.
        SafeLeaveModule module = Modules.optional(SafeLeaveModule.class).orElse(null);
        if (module == null || !module.shouldPrompt()) {
            return;
        }

        module.showConfirmation(client, () -> module.executeWithoutGuard(() -> anoma$invokeDisconnect(client, text)));
        // Cancelling at HEAD skips the whole original body, so disconnecting now happens only
        // through the confirmation callback.
        callbackInfo.cancel();
    }
}
