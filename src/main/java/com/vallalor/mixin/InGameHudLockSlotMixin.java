/*
 * Draws a framed overlay on hotbar items whose slot LockSlotManager reports as locked. A counter
 * is reset at the head of method_1759 and numbers the following method_1762 calls 0 to 8, then 40
 * and up. That number is the slot index checked against the manager and read from the inventory.
 * The numbering only stays right if method_1762 runs in slot order after each method_1759 start.
 * Drawing also unlocks any locked slot that turns out to be empty.
 */
package com.vallalor.mixin;

import com.vallalor.lockslot.LockSlotManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class InGameHudLockSlotMixin
{
    /**
     * Index to use for the next method_1762 call. It advances on every call, even when nothing is
     * drawn, so later items keep their numbers.
     */
    @Unique private int anoma$slotIndex;

    @Inject(
        method = "method_1759(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V",
        at = @At("HEAD")
    )
    private void anoma$resetSlotCounter(class_332 context, class_9779 tickCounter, CallbackInfo ci)
    {
        anoma$slotIndex = 0;
    }

    @Inject(
        method = "method_1762(Lnet/minecraft/class_332;IILnet/minecraft/class_9779;Lnet/minecraft/class_1657;Lnet/minecraft/class_1799;I)V",
        at = @At("HEAD")
    )
    private void anoma$renderLockedHotbarItem(class_332 context, int x, int y, class_9779 tickCounter, class_1657 player, class_1799 stack, int seed, CallbackInfo ci)
    {
        LockSlotManager manager = LockSlotManager.getInstance();
        // Post-increment, so the first call after a reset gets 0. When the ninth call (index 8)
        // raises the counter to 9, it jumps to 40, so the tenth call gets 40 and an eleventh would
        // get 41.
        int currentSlotIndex = anoma$slotIndex++;

        // After the nine hotbar slots, the next rendered item is the offhand slot
        if (anoma$slotIndex == 9) anoma$slotIndex = 40;

        // These early returns come after the increment, so skipping a draw never shifts the
        // numbering.
        if (!manager.isEnabled()) return;
        if (player == null) return;
        if (!manager.isLocked(currentSlotIndex)) return;

        // An index outside method_5439 falls back to class_1799.field_8037 instead of reading the
        // inventory.
        class_1799 realStack = currentSlotIndex >= 0 && currentSlotIndex < player.method_31548().method_5439() ? player.method_31548().method_5438(currentSlotIndex) : class_1799.field_8037;
        if (realStack.method_7960())
        {
            // An empty stack in a locked slot releases the lock and draws nothing.
            manager.unlockSlot(currentSlotIndex);
            return;
        }

        int color = manager.getOverlayColor();
        int alpha = (color >>> 24) & 0xFF;
        // The fill alpha is 28% of the overlay alpha, clamped to 16..96. Alpha 255 gives
        // round(71.4) = 71; alpha 32 gives 9, raised to 16. The overlay RGB is kept.
        int fillAlpha = Math.max(16, Math.min(96, Math.round(alpha * 0.28f)));
        int fillColor = (fillAlpha << 24) | (color & 0x00FFFFFF);

        // An inset of 2 gives a 12 by 12 box from (x + 2, y + 2) to (x + 14, y + 14). It is filled
        // with the translucent colour, then outlined by four 1-pixel edges in the full overlay
        // colour.
        int inset = 2;
        int left = x + inset;
        int top = y + inset;
        int right = x + 16 - inset;
        int bottom = y + 16 - inset;

        context.method_25294(left, top, right, bottom, fillColor);
        context.method_25294(left, top, right, top + 1, color);
        context.method_25294(left, bottom - 1, right, bottom, color);
        context.method_25294(left, top, left + 1, bottom, color);
        context.method_25294(right - 1, top, right, bottom, color);
    }
}
