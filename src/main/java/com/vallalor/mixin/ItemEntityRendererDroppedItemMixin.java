package com.vallalor.mixin;

import com.vallalor.duck.ItemEntityPhysicsDuck;
import com.vallalor.duck.ItemEntityScaleDuck;
import com.vallalor.module.Modules;
import com.vallalor.module.paint.ItemPhysicModule;
import com.vallalor.module.paint.UhcOverlayModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10039;
import net.minecraft.class_1542;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_7833;
import net.minecraft.class_916;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fills the Item Physic and UHC Overlay values of each dropped item's render state, and applies them when it is drawn:
 * the UHC scale, and for a resting item under Item Physic a flat pose on the ground instead of the bob and spin.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_916.class)
public abstract class ItemEntityRendererDroppedItemMixin {
    @Shadow
    @Final
    private class_5819 field_4725;

    @Inject(method = "method_62470(Lnet/minecraft/class_1542;Lnet/minecraft/class_10039;F)V", at = @At("TAIL"))
    private void anoma$captureDroppedItemState(class_1542 entity, class_10039 state, float tickDelta, CallbackInfo ci) {
        ((ItemEntityPhysicsDuck) state).anoma$setItemPhysicOnGround(entity.method_24828());
        UhcOverlayModule uhcOverlay = Modules.get(UhcOverlayModule.class);
        ((ItemEntityScaleDuck) state).anoma$setDroppedItemScale(uhcOverlay == null ? 1.0F : uhcOverlay.getDroppedItemScale(entity.method_6983()));
    }

    @Inject(method = "method_3996(Lnet/minecraft/class_10039;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At("HEAD"), cancellable = true)
    private void anoma$drawDroppedItem(class_10039 state, class_4587 matrices, class_4597 vertexConsumers, int light, CallbackInfo ci) {
        // The dispatcher pushes around each entity, so the scale stays with this item.
        float scale = ((ItemEntityScaleDuck) state).anoma$getDroppedItemScale();
        if (scale != 1.0F) {
            matrices.method_22905(scale, scale, scale);
        }

        ItemPhysicModule itemPhysic = Modules.get(ItemPhysicModule.class);
        if (itemPhysic == null || !itemPhysic.isEnabled() || !((ItemEntityPhysicsDuck) state).anoma$isItemPhysicOnGround()
                || state.field_55310.method_65606()) {
            return;
        }
        // Lying flat just above the ground, each item turned by its own offset so a pile does not line up.
        matrices.method_22903();
        matrices.method_46416(0.0F, 0.02F, 0.0F);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(90.0F));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(state.field_53435 * 360.0F));
        class_916.method_56858(matrices, vertexConsumers, light, state, field_4725, state.field_55310.method_72173());
        matrices.method_22909();
        ci.cancel();
    }
}
