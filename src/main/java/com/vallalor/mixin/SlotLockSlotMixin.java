/*
 * Makes locked slots of the player's inventory refuse both insertion and removal. Two HEAD hooks,
 * on the insert check and the take check, return false when LockSlotManager is enabled, the slot's
 * backing inventory is the player's inventory and the slot's stored index is locked. In every
 * other case the original check runs.
 */
package com.vallalor.mixin;

import com.vallalor.lockslot.LockSlotManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1735.class)
public abstract class SlotLockSlotMixin {
	@Shadow
	@Final
	public class_1263 field_7871;

	/**
	 * The shadowed field_7875 value is the key passed to isLocked.
	 */
	@Shadow
	@Final
	private int field_7875;

	@Inject(method = "method_7680(Lnet/minecraft/class_1799;)Z", at = @At("HEAD"), cancellable = true)
	private void anoma$canInsert(class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
		LockSlotManager manager = LockSlotManager.getInstance();
		class_310 client = class_310.method_1551();

		// The insert check has no player argument, so the inventory comes from client.field_1724,
		// which must be non-null before it is dereferenced.
		if (!manager.isEnabled() || client.field_1724 == null || !client.method_18854()) return;

		class_1661 playerInventory = client.field_1724.method_31548();
		if (field_7871 != playerInventory) return;
		if (!manager.isLocked(field_7875)) return;
		cir.setReturnValue(false);
	}

	/**
	 * The take check compares the slot's inventory with the passed-in player's inventory rather
	 * than the client's player.
	 */
	@Inject(method = "method_7674(Lnet/minecraft/class_1657;)Z", at = @At("HEAD"), cancellable = true)
	private void anoma$canTakeItems(class_1657 player, CallbackInfoReturnable<Boolean> cir) {
		LockSlotManager manager = LockSlotManager.getInstance();
		class_310 client = class_310.method_1551();

		if (!manager.isEnabled() || !client.method_18854() || player == null) return;
		if (field_7871 != player.method_31548()) return;
		if (!manager.isLocked(field_7875)) return;
		cir.setReturnValue(false);
	}
}
