/*
 * Intercepts the client's handling of the incoming resource pack packet. It acts only when
 * ServerPackUnlockerModule is enabled and the current server entry's pack policy equals
 * class_642.class_643.field_3764. It then replies with a class_2856 status packet carrying this
 * packet's UUID and status field_13017, and cancels the normal handling so the listener never
 * processes the pack.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.misc.ServerPackUnlockerModule;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2720;
import net.minecraft.class_2856;
import net.minecraft.class_310;
import net.minecraft.class_642;
import net.minecraft.class_8705;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_2720.class)
public abstract class ResourcePackSendS2CPacketUnlockerMixin {
	@Shadow
	public abstract UUID comp_2158();

	@Inject(method = "method_11774(Lnet/minecraft/class_8705;)V", at = @At("HEAD"), cancellable = true)
	private void anoma$unlockServerPack(class_8705 listener, CallbackInfo ci) {
		ServerPackUnlockerModule module = Modules.get(ServerPackUnlockerModule.class);
		if (module == null || !module.isEnabled()) return;

		class_310 client = class_310.method_1551();
		class_642 serverInfo = client.method_1558();
		// With no server entry, or any other policy value, normal handling proceeds.
		if (serverInfo == null || serverInfo.method_2990() != class_642.class_643.field_3764) return;

		// The reply is sent only when a network handler exists.
		if (client.method_1562() != null) {
			client.method_1562().method_52787(new class_2856(comp_2158(), class_2856.class_2857.field_13017));
		}
		// Cancellation happens even when no reply could be sent.
		ci.cancel();
	}
}
