package com.vallalor.cosmetics;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// The parsed self.json: an optional cape and the accessories, in file order.
@Environment(EnvType.CLIENT)
record LocalCosmeticsManifest(CapeSpec cape, List<AccessorySpec> accessories) {
    LocalCosmeticsManifest {
        accessories = accessories == null ? List.of() : List.copyOf(accessories);
    }

    static LocalCosmeticsManifest empty() {
        return new LocalCosmeticsManifest(null, List.of());
    }
}
