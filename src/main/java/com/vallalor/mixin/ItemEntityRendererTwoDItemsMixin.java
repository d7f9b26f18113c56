/*
 * Takes over method_3996 on class_916 to draw an item entity as a flat plane turned toward the
 * camera while TwoDItemsModule is enabled. Every call first resets the shadow radius to 0.15, so a
 * 0 set by an earlier call does not persist for skipped items or after the feature is turned off.
 * Skipped items fall through to the original method; handled ones push the matrix stack,
 * translate, rotate, call method_56858, pop and then cancel the original.
 */
package com.vallalor.mixin;

import com.vallalor.module.paint.TwoDItemsModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10039;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_916;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for ItemEntityRenderer to render items as 2D planes.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_916.class)
public abstract class ItemEntityRendererTwoDItemsMixin {
    
    /**
     * Shadowed from the target and passed unchanged to method_56858.
     */
    @Shadow
    @Final
    private class_5819 field_4725;

    
    @Inject(
        method = "method_3996(Lnet/minecraft/class_10039;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void anoma$render2DItems(
        class_10039 state,
        class_4587 matrices,
        class_4597 vertexConsumers,
        int light,
        CallbackInfo ci
    ) {
        ((EntityRendererAccessor) this).anoma$setShadowRadius(0.15f);
        if (!TwoDItemsModule.isFeatureEnabled()) {
            return;
        }

        // Items for which method_65606 is true keep the original rendering.
        if (state.field_55310.method_65606()) {
            return;
        }
        
        // Check if we should affect 3D block items
        if (!TwoDItemsModule.shouldAffect3DModels() && state.field_55310.method_65608()) {
            return;
        }
        
        // Shadow radius depends on the cast-shadows setting
        if (TwoDItemsModule.shouldCastShadows()) {
            ((EntityRendererAccessor) this).anoma$setShadowRadius(0.15f);
        } else {
            ((EntityRendererAccessor) this).anoma$setShadowRadius(0.0f);
        }
        
        // Render as 2D item
        matrices.method_22903();
        try {
            class_238 box = state.field_55310.method_72173();
            // Example: with field_1322 at 0.25, minY = -0.25 + 0.0625 = -0.1875.
            float minY = -(float) box.field_1322 + 0.0625F;

            // Example: if method_15374 returns 0.5, bob = 0.5 * 0.1 + 0.1 = 0.15.
            float bob = class_3532.method_15374(state.field_53328 / 10.0F + state.field_53435) * 0.1F + 0.1F;
            matrices.method_46416(0.0F, bob + minY, 0.0F);

            // Face the camera.
            class_310 client = class_310.method_1551();
            // Rotation is applied only when the client, field_1773 and its method_19418 result are
            // all non-null; otherwise the plane stays unrotated.
            if (client != null && client.field_1773 != null && client.field_1773.method_19418() != null) {
                matrices.method_22907(client.field_1773.method_19418().method_23767());
            }

            class_916.method_56858(matrices, vertexConsumers, light, state, field_4725, box);
        } finally {
            // The finally block pops even if drawing throws, keeping pushes and pops balanced.
            matrices.method_22909();
        }
        
        // Cancelling stops the original method from drawing the item a second time.
        ci.cancel();
    }
}
