/*
 * Before a player label is submitted for rendering, replaces its text with PresenceClient's
 * decorateLabel result, which receives state.field_53528 and the current label.
 */
package com.vallalor.mixin;

import com.vallalor.presence.PresenceClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerEntityRendererLabelBadgeMixin {
	@Inject(method = "method_4213(Lnet/minecraft/class_10055;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V", at = @At("HEAD"))
	private void anoma$decoratePresenceLabel(class_10055 state, class_4587 matrices, class_11659 queue, class_12075 cameraState, CallbackInfo ci) {
		// Running at HEAD means the rendering body already sees the decorated text. The label is
		// overwritten on every call, so whatever decorateLabel returns becomes the label.
		state.field_53337 = PresenceClient.getInstance().decorateLabel(state.field_53528, state.field_53337);
	}
}
