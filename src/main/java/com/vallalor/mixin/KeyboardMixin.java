/*
 * Builds a KeyInputEvent from each method_1466 call on class_309 and publishes it on
 * Events.KEY_INPUT ahead of the original body; if the event is cancelled by the time publishing
 * returns, the original handling is skipped, which lets subscribers consume key presses.
 */
package com.vallalor.mixin;

import com.vallalor.event.Events;
import com.vallalor.event.input.KeyInputEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keyboard mixin for dispatching key input events.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_309.class)
public class KeyboardMixin {

    @Inject(
                method = "method_1466(JILnet/minecraft/class_11908;)V",
                at = @At("HEAD"),
                cancellable = true
    )
    private void anoma$handleMenuKeyEvent(
                long window,
                int action,
                class_11908 input,
                CallbackInfo ci
    ) {
        // Argument order matters to the constructor: the window, then the input's comp_4795 and
        // comp_4796, then the action taken from the method's own parameter rather than from the
        // input, then comp_4797.
        KeyInputEvent event = new KeyInputEvent(
                    window,
                    input.comp_4795(),
                    input.comp_4796(),
                    action,
                    input.comp_4797()
        );
        Events.KEY_INPUT.publish(event);

        // Cancelling at HEAD skips the entire original method, not just part of it.
        if (event.isCancelled()) {
            ci.cancel();
        }
    }
}
