/*
 * Before each container slot is drawn, fills a 16-by-16 square at the slot position with the color
 * ValuableItemsModule gives for its stack, if any.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.ValuableItemsModule;

import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1735;
import net.minecraft.class_332;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class HandledScreenValuableItemsMixin {
    /** At HEAD, so the highlight lies under the item drawn next. */
    @Inject(method = "method_2385(Lnet/minecraft/class_332;Lnet/minecraft/class_1735;II)V", at = @At("HEAD"))
    private void anoma$highlightValuableItem(class_332 context, class_1735 slot, int mouseX, int mouseY, CallbackInfo ci) {
        // A null slot gives no color, so the slot fields below are read only when a slot exists.
        OptionalInt color = slot == null ? OptionalInt.empty() : ValuableItemsModule.resolveHighlightColor(slot.method_7677());
        if (color.isPresent()) {
            // The square spans the slot's 16-pixel item area and is filled before the item is
            // drawn.
            context.method_25294(slot.field_7873, slot.field_7872, slot.field_7873 + 16, slot.field_7872 + 16, color.getAsInt());
        }
    }
}
