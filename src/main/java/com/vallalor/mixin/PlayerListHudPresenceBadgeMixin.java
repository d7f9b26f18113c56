/*
 * Wraps the player list's name lookup. The text returned for each entry is passed, with that
 * entry, through PresenceClient's decoratePlayerListName, and the result replaces the original.
 */
package com.vallalor.mixin;

import com.vallalor.presence.PresenceClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public abstract class PlayerListHudPresenceBadgeMixin {
	@Inject(method = "method_1918(Lnet/minecraft/class_640;)Lnet/minecraft/class_2561;", at = @At("RETURN"), cancellable = true)
	private void anoma$decoratePresencePlayerName(class_640 entry, CallbackInfoReturnable<class_2561> cir) {
		// Runs at RETURN on every call, so decoration is applied afresh each time a name is
		// requested and nothing is cached here.
		cir.setReturnValue(PresenceClient.getInstance().decoratePlayerListName(entry, cir.getReturnValue()));
	}
}
