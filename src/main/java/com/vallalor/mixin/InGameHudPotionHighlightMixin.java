/*
 * Paints a background square behind main-hotbar items for which
 * PotionHighlightModule.resolveHighlightColor yields a colour. The hook runs inside method_1762
 * just before its method_51423 call, so the square is drawn before the item. Slots are matched by
 * screen coordinates: the row 19 below method_51443 and nine x positions 20 apart.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.PotionHighlightModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class InGameHudPotionHighlightMixin
{
    @Inject(
        method = "method_1762(Lnet/minecraft/class_332;IILnet/minecraft/class_9779;Lnet/minecraft/class_1657;Lnet/minecraft/class_1799;I)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51423(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;III)V")
    )
    private void anoma$drawPotionHotbarBackground(
        class_332 context,
        int x,
        int y,
        class_9779 tickCounter,
        class_1657 player,
        class_1799 stack,
        int seed,
        CallbackInfo ci
    )
    {
        if (!anoma$isPotionMainHotbarSlot(context, x, y)) return;

        // An empty Optional draws nothing. Otherwise the returned colour fills the 16 by 16 slot
        // area.
        PotionHighlightModule.resolveHighlightColor(stack).ifPresent(color ->
            context.method_25294(x, y, x + 16, y + 16, color)
        );
    }

    private static boolean anoma$isPotionMainHotbarSlot(class_332 context, int x, int y)
    {
        int hotbarY = context.method_51443() - 19;
        if (y != hotbarY) return false;

        // Worked example: if method_51421 is 427, integer division gives 213, and 213 - 88 = 125.
        // The last slot is then at x = 285, offset 160; x = 290 gives offset 165, which is
        // rejected as off the grid.
        int firstSlotX = context.method_51421() / 2 - 88;
        int offset = x - firstSlotX;
        return offset >= 0 && offset <= 160 && offset % 20 == 0;
    }
}
