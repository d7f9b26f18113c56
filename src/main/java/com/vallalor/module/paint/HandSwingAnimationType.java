/*
 * Named swing animations that HandSwingAnimationTransformer.apply switches on, each with a display
 * label.
 */
package com.vallalor.module.paint;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum HandSwingAnimationType {
    SWIPE("Swipe"),
    DOWN("Down"),
    SMOOTH("Smooth"),
    SMOOTH_2("Smooth 2"),
    POWER("Power"),
    FEAST("Feast"),
    TWIST("Twist"),
    DEFAULT("Default");

    private final String displayName;

    HandSwingAnimationType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Case-insensitive label match in declaration order; unknown or null labels fall back to
     * SWIPE, so "smooth 2" gives SMOOTH_2 and "Spin" gives SWIPE.
     */
    public static HandSwingAnimationType fromDisplayName(String displayName) {
        return Arrays.stream(values())
            .filter(type -> type.displayName.equalsIgnoreCase(displayName))
            .findFirst()
            .orElse(SWIPE);
    }
}
