/*
 * Supplies IcarusWingModel with two builders from the same loop, the second built with mirrored
 * true, each holding four boxes that shorten row by row.
 */
package com.vallalor.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5605;
import net.minecraft.class_5606;

// Rows of overlapping flat feathers, longest at the top.
@Environment(EnvType.CLIENT)
final class IcarusFeatheredWingModel extends IcarusWingModel {
    IcarusFeatheredWingModel() {
        super(feathers(false), feathers(true));
    }

    private static class_5606 feathers(boolean mirrored) {
        class_5606 builder = class_5606.method_32108().method_32106(mirrored);
        for (int row = 0; row < 4; row++) {
            float length = 16.0F - row * 3.0F;
            // Mirrored boxes start at -length so they span the other side of zero; each row's y
            // start is row*4-2, giving -2, 2, 6 and 10.
            builder.method_32101(0, row * 6).method_32098(mirrored ? -length : 0.0F, row * 4.0F - 2.0F, row * 0.1F, length, 5.0F, 0.5F, class_5605.field_27715);
        }
        return builder;
    }
}
