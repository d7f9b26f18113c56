/*
 * Builds the leather wing pair for the shared wing model, calling one shape function twice: once
 * plain for the left wing and once mirrored for the right wing.
 */
package com.vallalor.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5605;
import net.minecraft.class_5606;

// A bat-like membrane hanging from a thin bone.
@Environment(EnvType.CLIENT)
final class IcarusLeatherWingModel extends IcarusWingModel {
    IcarusLeatherWingModel() {
        super(membrane(false), membrane(true));
    }

    private static class_5606 membrane(boolean mirrored) {
        // Mirroring moves the start from 0 to -16, so a 16-wide piece spans -16 to 0 and ends
        // where the plain one begins. The last piece is 10 wide and uses -10 for the same reason.
        float x = mirrored ? -16.0F : 0.0F;
        return class_5606.method_32108().method_32106(mirrored)
                .method_32101(0, 0).method_32098(x, -2.0F, 0.0F, 16.0F, 2.0F, 1.0F, class_5605.field_27715)
                .method_32101(0, 4).method_32098(x, 0.0F, 0.25F, 16.0F, 12.0F, 0.5F, class_5605.field_27715)
                .method_32101(0, 18).method_32098(mirrored ? -10.0F : 0.0F, 12.0F, 0.25F, 10.0F, 4.0F, 0.5F, class_5605.field_27715);
    }
}
