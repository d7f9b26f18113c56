/*
 * Blocks clicks on locked slots of the player's own inventory in any screen handler. Each click is
 * checked at the start of the slot-click method. The clicked slot is looked up by index, unwrapped
 * by anoma$resolveSlot when it is a creative wrapper, and checked against LockSlotManager. If it
 * belongs to the player's inventory and is locked, the click is cancelled before it is handled.
 */
package com.vallalor.mixin;

import com.vallalor.lockslot.LockSlotManager;

import java.lang.reflect.Field;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_2371;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1703.class)
public abstract class ScreenHandlerLockSlotMixin {
	@Shadow
	@Final
	public class_2371<class_1735> field_7761;

	@Inject(method = "method_7593(IILnet/minecraft/class_1713;Lnet/minecraft/class_1657;)V", at = @At("HEAD"), cancellable = true)
	private void anoma$onSlotClick(int slotIndex, int button, class_1713 actionType, class_1657 player, CallbackInfo ci) {
		LockSlotManager manager = LockSlotManager.getInstance();
		class_310 client = class_310.method_1551();

		if (!manager.isEnabled() || !client.method_18854() || player == null) return;
		// Negative or out-of-range indices are ignored, so get cannot throw.
		if (slotIndex < 0 || slotIndex >= field_7761.size()) return;

		class_1735 slot = field_7761.get(slotIndex);
		slot = anoma$resolveSlot(slot);
		if (slot == null) return;

		class_1661 inventory = player.method_31548();
		// The lock is looked up by the slot's own method_34266 value, not by the handler-level
		// slotIndex. The inventory comparison is by identity.
		if (slot.field_7871 == inventory && manager.isLocked(slot.method_34266())) {
			ci.cancel();
		}
	}

	/**
	 * Unwraps slots whose runtime class name contains "Creative" and ends with "Slot", by reading
	 * a declared field named "slot" through reflection. Any other class, a missing or inaccessible
	 * field, or a value that is not a slot returns the input slot unchanged.
	 */
	private static class_1735 anoma$resolveSlot(class_1735 slot) {
		if (slot == null) return null;

		String className = slot.getClass().getName();
		if (!className.contains("Creative") || !className.endsWith("Slot")) return slot;

		try {
			// getDeclaredField searches only the exact runtime class, not its superclasses.
			Field field = slot.getClass().getDeclaredField("slot");
			field.setAccessible(true);

			Object value = field.get(slot);
			if (!(value instanceof class_1735 resolved)) return slot;
			return resolved;
		} catch (ReflectiveOperationException ignored) {
			return slot;
		}
	}
}
