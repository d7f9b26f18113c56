/*
 * Lists the hand shader modes with their display titles and maps a title back to a mode.
 */
package com.vallalor.module.paint;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum HandMode {
    NONE("None"),
    SOLID("Solid"),
    BALATRO("Balatro"),
    SMOKE("Smoke"),
    GLOW("Glow"),
    STARFIELD("Starfield"),
    COBWEB("Cobweb"),
    NEBULA("Nebula");

    private static final List<HandMode> ORDER = List.of(values());

    private final String title;

    HandMode(String title) {
        this.title = title;
    }

    public String title() {
        return title;
    }

    /**
     * Matching ignores case, so "glow" gives GLOW. A null or unknown title gives SOLID, not NONE.
     */
    public static HandMode fromTitle(String title) {
        if (title == null) {
            return SOLID;
        }

        for (HandMode mode : ORDER) {
            if (mode.title.equalsIgnoreCase(title)) {
                return mode;
            }
        }

        return SOLID;
    }
}
