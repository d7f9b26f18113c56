package com.vallalor.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Pixel offset of a cuboid's texture in its accessory PNG.
@Environment(EnvType.CLIENT)
record UvSpec(int u, int v) {
}
