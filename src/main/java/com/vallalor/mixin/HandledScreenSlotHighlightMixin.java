package com.vallalor.mixin;

import com.vallalor.module.misc.HealHelperModule;
import com.vallalor.module.misc.PotionHighlightModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The inventory-slot side of Potion Highlight and HealHelper ("Auto Scan Inventory"); the hotbar has its own mixins. */
@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class HandledScreenSlotHighlightMixin {
    /** At HEAD, so the highlight lies under the item drawn next. */
    @Inject(method = "method_2385(Lnet/minecraft/class_332;Lnet/minecraft/class_1735;II)V", at = @At("HEAD"))
    private void anoma$highlightPotionAndHealItems(class_332 context, class_1735 slot, int mouseX, int mouseY, CallbackInfo ci) {
        if (slot == null) return;
        class_1799 stack = slot.method_7677();
        int x = slot.field_7873;
        int y = slot.field_7872;
        PotionHighlightModule.resolveHighlightColor(stack).ifPresent(color -> context.method_25294(x, y, x + 16, y + 16, color));
        if (HealHelperModule.shouldHighlightInventory(stack)) {
            context.method_25294(x, y, x + 16, y + 16, HealHelperModule.resolveHighlightColor());
        }
    }
}
