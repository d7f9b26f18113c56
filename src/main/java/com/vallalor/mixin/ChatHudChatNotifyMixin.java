/*
 * Passes each message text to ChatNotifyModule at the start of the chat HUD's add-message method
 * that takes a signature and indicator. The message is not changed and goes on to be added as
 * usual.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.ChatNotifyModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public abstract class ChatHudChatNotifyMixin {
    @Inject(
        method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
        at = @At("HEAD")
    )
    private void anoma$notifyMention(class_2561 message, class_7469 signature, class_7591 indicator, CallbackInfo ci) {
        // Called before the HUD does any of its own work, whatever the module decides.
        ChatNotifyModule.handleIncomingMessage(message);
    }
}
