/*
 * Maps each of the three supported dimensions to a string id, a display name and the world key
 * passed in its constructor. Lookups by id or by world key resolve a stored value back to one of
 * these constants and fall back to OVERWORLD, so callers never receive null.
 */
package com.vallalor.waypoint;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

@Environment(EnvType.CLIENT)
public enum WaypointDimension {
    OVERWORLD("minecraft:overworld", "Overworld", class_1937.field_25179),
    NETHER("minecraft:the_nether", "Nether", class_1937.field_25180),
    END("minecraft:the_end", "End", class_1937.field_25181);

    /**
     * Built once from values() as an immutable list, so valuesList and both lookups share it
     * instead of copying the enum array on each call.
     */
    private static final List<WaypointDimension> VALUES = List.of(values());

    private final String id;
    private final String displayName;
    private final class_5321<class_1937> worldKey;

    WaypointDimension(String id, String displayName, class_5321<class_1937> worldKey) {
        this.id = id;
        this.displayName = displayName;
        this.worldKey = worldKey;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public class_5321<class_1937> worldKey() {
        return worldKey;
    }

    public static List<WaypointDimension> valuesList() {
        return VALUES;
    }

    /**
     * Trims and lower-cases with Locale.ROOT before the exact match, so " Minecraft:The_Nether "
     * resolves to NETHER; null, blank or unknown ids all return OVERWORLD.
     */
    public static WaypointDimension fromId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (WaypointDimension dimension : VALUES) {
            if (dimension.id.equals(normalized)) {
                return dimension;
            }
        }
        return OVERWORLD;
    }

    /**
     * Compares with Objects.equals against each constant's key; a null or unmatched key returns
     * OVERWORLD rather than null.
     */
    public static WaypointDimension fromWorldKey(class_5321<class_1937> key) {
        if (key == null) {
            return OVERWORLD;
        }

        for (WaypointDimension dimension : VALUES) {
            if (Objects.equals(dimension.worldKey, key)) {
                return dimension;
            }
        }
        return OVERWORLD;
    }
}
