/*
 * Decides whether the current account may use the p2x cape by matching the name from
 * class_310.method_1551().method_1548().method_1676() against a fixed lowercase allow list.
 */
package com.vallalor.module.client.cape;

import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class CapeAccessList {
    private static final Set<String> P2X_ALLOWED_USERS = Set.of(
            "cape_user_a",
            "cape_user_b",
            "cape_user_c",
            "cape_user_d",
            "cape_user_e",
            "cape_user_f",
            "cape_user_g",
            "cape_user_h",
            "cape_user_i"
    );

    private CapeAccessList() {
    }

    public static boolean canUseP2xCape() {
        class_310 client = class_310.method_1551();
        // Returns false when either object in the chain is null.
        if (client == null || client.method_1548() == null) {
            return false;
        }

        return isAllowed(client.method_1548().method_1676());
    }

    public static boolean isAllowed(String username) {
        if (username == null || username.isBlank()) {
            return false;
        }

        // Trimming and lowercasing with Locale.ROOT makes " Cape_User_A " match; null or blank
        // names are rejected first.
        return P2X_ALLOWED_USERS.contains(username.trim().toLowerCase(Locale.ROOT));
    }
}
