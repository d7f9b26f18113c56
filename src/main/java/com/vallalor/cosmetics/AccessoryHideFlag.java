/*
 * Seven client-side constants that an AccessorySpec can list in its hideWith set.
 */
package com.vallalor.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
enum AccessoryHideFlag {
    HELMET,
    CHESTPLATE,
    LEGGINGS,
    BOOTS,
    CLOAK,
    ELYTRA,
    PARROT
}
