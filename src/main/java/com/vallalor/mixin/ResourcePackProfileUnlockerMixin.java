/*
 * Overrides the boolean returned by the resource pack profile's method_14465. While
 * ServerPackUnlockerModule is present and enabled the result is forced to false; otherwise the
 * original value passes through.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.misc.ServerPackUnlockerModule;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3288;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Environment(EnvType.CLIENT)
@Mixin(class_3288.class)
public abstract class ResourcePackProfileUnlockerMixin {
	@ModifyReturnValue(method = "method_14465()Z", at = @At("RETURN"))
	private boolean anoma$unlockServerPackProfile(boolean original) {
		ServerPackUnlockerModule module = Modules.get(ServerPackUnlockerModule.class);
		// The module is looked up on every call, so toggling it takes effect at the next query.
		if (module != null && module.isEnabled()) return false;
		return original;
	}
}
