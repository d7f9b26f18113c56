/*
 * Pairs a cape texture with a mode, trimming the texture and turning a null mode into CAPE.
 */
package com.vallalor.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
record CapeSpec(String texture, CapeMode mode) {
    CapeSpec {
        texture = texture == null ? null : texture.trim();
        mode = mode == null ? CapeMode.CAPE : mode;
    }
}
