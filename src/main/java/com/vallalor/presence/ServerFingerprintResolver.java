package com.vallalor.presence;

import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Names the server or network the player is on: {@code network:<name>} for known networks, {@code server:<host>}
 * otherwise, {@code singleplayer} in a local world and {@code unknown} when it cannot tell.
 */
@Environment(EnvType.CLIENT)
public final class ServerFingerprintResolver {
    public static final String UNKNOWN = "unknown";
    public static final String SINGLEPLAYER = "singleplayer";
    // Domain of a network (its hosts are the domain and its subdomains) to the network's name.
    private static final Map<String, String> KNOWN_NETWORKS = Map.of("funtime.su", "funtime");

    private ServerFingerprintResolver() {
    }

    public static String resolve(class_310 client) {
        if (client == null || client.field_1687 == null) {
            return UNKNOWN;
        }
        if (client.method_1496()) {
            return SINGLEPLAYER;
        }
        class_642 serverInfo = client.method_1558();
        return serverInfo == null ? UNKNOWN : normalizeMultiplayerAddress(serverInfo.field_3761);
    }

    // A transient "cannot tell" keeps the fingerprint the session already has.
    public static String stabilizeForActiveSession(String resolved, String previous) {
        if (isKnown(resolved)) {
            return resolved;
        }
        return isKnown(previous) ? previous : UNKNOWN;
    }

    public static String normalizeMultiplayerAddress(String rawAddress) {
        String host = hostOf(rawAddress);
        if (host.isEmpty()) {
            return UNKNOWN;
        }
        for (Map.Entry<String, String> network : KNOWN_NETWORKS.entrySet()) {
            if (host.equals(network.getKey()) || host.endsWith("." + network.getKey())) {
                return "network:" + network.getValue();
            }
        }
        return "server:" + host;
    }

    // Lower-case host without port or trailing dot; an IPv6 literal keeps its brackets.
    private static String hostOf(String rawAddress) {
        if (rawAddress == null) {
            return "";
        }
        String host = rawAddress.trim().toLowerCase(Locale.ROOT);
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end < 0 ? host : host.substring(0, end + 1);
        }
        int colon = host.indexOf(':');
        if (colon >= 0 && colon == host.lastIndexOf(':')) {
            host = host.substring(0, colon);
        }
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    private static boolean isKnown(String fingerprint) {
        return fingerprint != null && !fingerprint.isBlank() && !UNKNOWN.equals(fingerprint);
    }
}
