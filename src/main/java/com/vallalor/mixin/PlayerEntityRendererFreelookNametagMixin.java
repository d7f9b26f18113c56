/*
 * Fills in the local player's own name label while freelook is active. It hooks the end of the
 * player renderer's render-state update. When FreelookModule is present, enabled and
 * shouldShowOwnNametag is true, it writes the client player's display name and label position into
 * the state. In every other case, the label the renderer already wrote is left alone.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.misc.FreelookModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_9064;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerEntityRendererFreelookNametagMixin {
	@Inject(method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V", at = @At("TAIL"))
	private void anoma$showOwnNametagDuringFreelook(class_11890 player, class_10055 state, float tickDelta, CallbackInfo ci) {
		class_310 client = class_310.method_1551();
		FreelookModule module = Modules.get(FreelookModule.class);
		if (client == null || module == null || !module.isEnabled() || !module.shouldShowOwnNametag()) return;
		// Only the client's own player entity is changed, and the argument must also pattern-match
		// as class_742.
		if (!(player instanceof class_742 clientPlayer) || clientPlayer != client.field_1724) return;
		class_2561 displayName = clientPlayer.method_5476();
		// The position comes from the entity's attachment lookup for class_9064.field_47745 at
		// index 0, using a value derived from tickDelta.
		class_243 nameLabelPos = clientPlayer.method_56072().method_55675(class_9064.field_47745, 0, clientPlayer.method_61415(tickDelta));
		// A missing name or position leaves both state fields untouched, so the label is never
		// half filled.
		if (displayName == null || nameLabelPos == null) return;
		state.field_53337 = displayName;
		state.field_53338 = nameLabelPos;
	}
}
