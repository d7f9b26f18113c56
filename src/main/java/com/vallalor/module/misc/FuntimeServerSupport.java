/*
 * Decides whether the client counts as being on a supported server. Any integrated server or local
 * connection qualifies. Otherwise the current server entry's address must normalise, through
 * ServerFingerprintResolver, to one of the two fingerprint constants. Modules call
 * isSupportedServer to gate both their visibility and their behaviour.
 */
package com.vallalor.module.misc;

import com.vallalor.presence.ServerFingerprintResolver;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_642;

@Environment(EnvType.CLIENT)
public final class FuntimeServerSupport {
    static final String FUNTIME_NETWORK_FINGERPRINT = "network:funtime";
    static final String TEST_SERVER_FINGERPRINT = "server:pvp.mioclient.me";

    private FuntimeServerSupport() {
    }

    public static boolean isSupportedServer(class_310 client) {
        if (client == null) {
            return false;
        }
        // Checked first, so a local session qualifies even when there is no server entry.
        if (isSupportedLocalEnvironment(client.method_1496(), client.method_47392())) {
            return true;
        }
        class_642 serverInfo = client.method_1558();
        // Returns false when there is no entry, when method_52811 is true for it, or when the
        // address is null or blank, all before any normalising.
        if (serverInfo == null || serverInfo.method_52811() || serverInfo.field_3761 == null || serverInfo.field_3761.isBlank()) {
            return false;
        }
        return isSupportedAddress(serverInfo.field_3761);
    }

    public static boolean isSupportedAddress(String rawAddress) {
        String fingerprint = ServerFingerprintResolver.normalizeMultiplayerAddress(rawAddress);
        // The comparison is exact on the normalised form, so the resolver must collapse any other
        // spelling of the address.
        return FUNTIME_NETWORK_FINGERPRINT.equals(fingerprint)
                || TEST_SERVER_FINGERPRINT.equals(fingerprint);
    }

    public static boolean isSupportedLocalEnvironment(boolean integratedServerRunning, boolean connectedToLocalServer) {
        return integratedServerRunning || connectedToLocalServer;
    }
}
