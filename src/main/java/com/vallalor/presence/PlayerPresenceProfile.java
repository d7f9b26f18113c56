/*
 * Holds one player's presence attributes, cleaned at construction: every field is trimmed and
 * blank text becomes null, then a missing role or badge id is replaced by the default, so a
 * profile never carries an empty badge id.
 */
package com.vallalor.presence;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record PlayerPresenceProfile(
    String role,
    String badgeId,
    String capeId,
    String cosmeticPresetId,
    String petPresetId
) {
    public static final String DEFAULT_ROLE = "user";
    public static final String DEFAULT_BADGE_ID = "mod-user";

    /**
     * Optional fields end up either null or trimmed non-blank text; for example a capeId of "  "
     * becomes null, while " gold " becomes "gold".
     */
    public PlayerPresenceProfile {
        role = normalizeOrDefault(role, DEFAULT_ROLE);
        badgeId = normalizeOrDefault(badgeId, DEFAULT_BADGE_ID);
        capeId = normalizeOptional(capeId);
        cosmeticPresetId = normalizeOptional(cosmeticPresetId);
        petPresetId = normalizeOptional(petPresetId);
    }

    public static PlayerPresenceProfile defaults() {
        return new PlayerPresenceProfile(DEFAULT_ROLE, DEFAULT_BADGE_ID, null, null, null);
    }

    private static String normalizeOrDefault(String value, String fallback) {
        String normalized = normalizeOptional(value);
        return normalized == null ? fallback : normalized;
    }

    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
