package com.vallalor.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1802;

// Decides between built-in wings, the cape and the vanilla elytra for one player.
@Environment(EnvType.CLIENT)
final class WingRenderVisibility {
    private WingRenderVisibility() {
    }

    static boolean isEquippedWithElytra(class_10055 state) {
        return state != null
                && state.field_53418 != null
                && !state.field_53418.method_7960()
                && state.field_53418.method_31574(class_1802.field_8833);
    }

    // With an elytra worn, the wings show only when they replace it.
    static boolean shouldRenderBuiltInWing(EmbeddedWingRegistry.WingDescriptor selectedWing, boolean equippedElytra, boolean replaceElytraWithWings) {
        return selectedWing != null && (!equippedElytra || replaceElytraWithWings);
    }

    static boolean shouldSuppressVanillaElytra(EmbeddedWingRegistry.WingDescriptor selectedWing, boolean equippedElytra, boolean replaceElytraWithWings) {
        return selectedWing != null && equippedElytra && replaceElytraWithWings;
    }
}
