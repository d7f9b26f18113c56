package com.vallalor.presence;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The presence backend's base URL, trimmed and without trailing slashes. A blank URL means presence is off.
 */
@Environment(EnvType.CLIENT)
public record PresenceConfig(String baseUrl) {
    public PresenceConfig {
        String normalized = baseUrl == null ? "" : baseUrl.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        baseUrl = normalized;
    }

    public static PresenceConfig defaults() {
        return new PresenceConfig("");
    }

    public boolean isConfigured() {
        return !this.baseUrl.isEmpty();
    }
}
