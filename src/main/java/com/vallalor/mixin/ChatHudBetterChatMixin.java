/*
 * Lets BetterChatModule rewrite incoming chat, block clears and shift the chat render vertically
 * on class_338. At the head of method_44811, a processed message is re-added through the same
 * method while a bypass flag is set, and the original call is then cancelled, so the message
 * appears once in processed form. The module can cancel method_1808; spam state is reset only
 * after a clear that actually runs. The method_75804 hooks pair a matrix push at head with a pop
 * at tail.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.BetterChatModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public abstract class ChatHudBetterChatMixin {
    /**
     * Records whether beginSmoothChat pushed a matrix, so endSmoothChat pops only in that case and
     * the stack stays balanced.
     */
    private boolean anoma$smoothChatPushed;
    // Set while re-adding the processed message so the re-entrant call is not processed again
    private boolean anoma$betterChatBypass;

    @Inject(
        method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void anoma$formatBetterChatMessage(class_2561 message, class_7469 signature, class_7591 indicator, CallbackInfo ci) {
        if (anoma$betterChatBypass) {
            return;
        }

        BetterChatModule.ProcessedChatMessage processed = BetterChatModule.prepareIncomingMessage(message);
        if (processed == null || processed.text() == null) {
            return;
        }

        class_338 chatHud = (class_338) (Object) this;
        // When replacement is requested, the entry at index 0 is removed and the display refreshed
        // before the new text is added. An empty list skips the removal.
        if (processed.replacePrevious() && chatHud instanceof ChatHudAccessor accessor && !accessor.anoma$getMessages().isEmpty()) {
            accessor.anoma$getMessages().remove(0);
            accessor.anoma$refresh();
        }

        // The finally block clears the bypass even if the nested call throws; otherwise every
        // later message would skip processing.
        anoma$betterChatBypass = true;
        try {
            chatHud.method_44811(processed.text(), signature, indicator);
        } finally {
            anoma$betterChatBypass = false;
        }
        ci.cancel();
    }

    @Inject(method = "method_1808(Z)V", at = @At("HEAD"), cancellable = true)
    private void anoma$preventChatClear(boolean clearHistory, CallbackInfo ci) {
        if (BetterChatModule.shouldCancelChatClear()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1808(Z)V", at = @At("TAIL"))
    private void anoma$resetBetterChatState(boolean clearHistory, CallbackInfo ci) {
        BetterChatModule.resetSpamState();
    }

    @Inject(
        method = "method_75804(Lnet/minecraft/class_332;Lnet/minecraft/class_327;IIIZZ)V",
        at = @At("HEAD")
    )
    private void anoma$beginSmoothChat(
        class_332 context,
        class_327 textRenderer,
        int currentTick,
        int mouseX,
        int mouseY,
        boolean focused,
        boolean indicator,
        CallbackInfo ci
    ) {
        float offset = BetterChatModule.getSmoothOffset();
        // Offsets of 0.01 or less count as none, so no transform is pushed.
        if (offset <= 0.01f) {
            anoma$smoothChatPushed = false;
            return;
        }

        context.method_51448().pushMatrix();
        context.method_51448().translate(0.0f, offset);
        anoma$smoothChatPushed = true;
    }

    @Inject(
        method = "method_75804(Lnet/minecraft/class_332;Lnet/minecraft/class_327;IIIZZ)V",
        at = @At("TAIL")
    )
    private void anoma$endSmoothChat(
        class_332 context,
        class_327 textRenderer,
        int currentTick,
        int mouseX,
        int mouseY,
        boolean focused,
        boolean indicator,
        CallbackInfo ci
    ) {
        if (!anoma$smoothChatPushed) {
            return;
        }

        context.method_51448().popMatrix();
        anoma$smoothChatPushed = false;
    }
}
