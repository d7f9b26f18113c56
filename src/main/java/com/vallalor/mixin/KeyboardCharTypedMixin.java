/*
 * Turns each method_1457 call on class_309 into a CharTypedEvent published on Events.CHAR_TYPED
 * before the original body runs, and drops the input when the event comes back cancelled.
 */
package com.vallalor.mixin;

import com.vallalor.event.Events;
import com.vallalor.event.input.CharTypedEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_309.class)
public final class KeyboardCharTypedMixin {

    @Inject(
            method = "method_1457(JLnet/minecraft/class_11905;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void anoma$handleCharTyped(long window, class_11905 input, CallbackInfo ci) {
        // The event carries the window handle plus two components of the class_11905 input, in the
        // order comp_4793 and then comp_4794.
        CharTypedEvent event = new CharTypedEvent(window, input.comp_4793(), input.comp_4794());
        Events.CHAR_TYPED.publish(event);
        // Cancellation is read right after publish returns, so only a cancel made by then skips
        // the original handler.
        if (event.isCancelled()) {
            ci.cancel();
        }
    }
}
