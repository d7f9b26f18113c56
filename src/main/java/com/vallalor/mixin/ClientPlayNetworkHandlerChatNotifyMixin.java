/*
 * Passes each string handed to the network handler's method_45729 to
 * ChatNotifyModule.recordOutgoingMessage.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.ChatNotifyModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerChatNotifyMixin {
    /**
     * Injected at HEAD, so the module records the text before the handler's own code processes it.
     */
    @Inject(method = "method_45729(Ljava/lang/String;)V", at = @At("HEAD"))
    private void anoma$recordOutgoingChatMessage(String content, CallbackInfo ci) {
        ChatNotifyModule.recordOutgoingMessage(content);
    }
}
