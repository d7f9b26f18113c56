/*
 * Defines the waypoint icons, each with an id, a display name and a one-character glyph built from
 * a code point. The VALUES list fixes their order for next and valuesList. fromId turns stored or
 * typed text into an icon: it tries alias words first, then ids and constant names. It falls back
 * to PIN for null, blank or unknown input.
 */
package com.vallalor.waypoint;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum WaypointIcon {
    PIN("pin", "Pin", 0xE55F),
    MARKER("marker", "Marker", 0xE3C9),
    TARGET("target", "Target", 0xE55C),
    HOME("home", "Home", 0xE88A),
    FLAG("flag", "Flag", 0xE153),
    COMBAT("combat", "Combat", 0xE32A),
    LOOT("loot", "Loot", 0xE179),
    MINE("mine", "Mine", 0xE3AB),
    PORTAL("portal", "Portal", 0xE1B7),
    WARNING("warning", "Danger", 0xE002),
    FAVORITE("favorite", "Heart", 0xE87D),
    STAR("star", "Star", 0xE838);

    /**
     * Immutable copy in declaration order, so next and valuesList avoid cloning values() on each
     * call.
     */
    private static final List<WaypointIcon> VALUES = List.of(values());

    private final String id;
    private final String displayName;
    private final String glyph;

    WaypointIcon(String id, String displayName, int codePoint) {
        this.id = id;
        this.displayName = displayName;
        // Character.toChars would give a surrogate pair above 0xFFFF, but every code point here
        // fits in one char.
        this.glyph = new String(Character.toChars(codePoint));
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String glyph() {
        return glyph;
    }

    public WaypointIcon next() {
        int index = VALUES.indexOf(this);
        // Wraps around: STAR is at index 11 of 12, so (11 + 1) % 12 = 0 gives PIN.
        return VALUES.get((index + 1) % VALUES.size());
    }

    public static List<WaypointIcon> valuesList() {
        return VALUES;
    }

    public static WaypointIcon fromId(String id) {
        if (id == null || id.isBlank()) {
            return PIN;
        }

        // Trimming and lowercasing with Locale.ROOT lets " Home " and "HOME" both resolve to HOME.
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        // These alias words match no id, so they must be checked before the loop, or they would
        // fall through to PIN.
        if ("sword".equals(normalized)) {
            return COMBAT;
        }
        if ("chest".equals(normalized)) {
            return LOOT;
        }
        if ("skull".equals(normalized)) {
            return WARNING;
        }
        if ("heart".equals(normalized)) {
            return FAVORITE;
        }

        for (WaypointIcon icon : VALUES) {
            // Display names are never compared, so "danger" falls back to PIN rather than WARNING.
            if (icon.id.equals(normalized) || icon.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return icon;
            }
        }

        return PIN;
    }
}
