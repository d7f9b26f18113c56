/*
 * Gives the shared wing model one flat piece per wing: plane builds the left wing and a mirrored
 * copy for the right, whose start of -16 with width 16 makes it span -16 to 0.
 */
package com.vallalor.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5605;
import net.minecraft.class_5606;

// A single thin glowing plane per wing.
@Environment(EnvType.CLIENT)
final class IcarusLightWingModel extends IcarusWingModel {
    IcarusLightWingModel() {
        super(plane(false), plane(true));
    }

    private static class_5606 plane(boolean mirrored) {
        return class_5606.method_32108().method_32106(mirrored)
                .method_32101(0, 0).method_32098(mirrored ? -16.0F : 0.0F, -4.0F, 0.0F, 16.0F, 16.0F, 0.5F, class_5605.field_27715);
    }
}
