/*
 * Shared static state, with every public method synchronized, that counts consecutive attacks and
 * remembers the reach of the latest one. recordAttack bumps the combo, restarting it when more
 * than 1750 ms have passed since the last hit, and stores the reach with a timestamp. Both getters
 * first compare the local player's field_6235 with its last seen value. A rise that has an
 * attacker other than the player resets the combo. Each getter then returns 0 once its value is
 * older than its window.
 */
package com.vallalor.module.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3966;

@Environment(EnvType.CLIENT)
/**
 * Tracks combat statistics such as combo count and observed reach distance.
 */
public final class CombatHudTracker {

    /**
     * Windows in milliseconds; an older combo or reach value reads as 0.
     */
    private static final long COMBO_RESET_MS = 1750L;
    private static final long REACH_RESET_MS = 2500L;

    private static int comboCount;
    private static double lastReach;
    private static long lastComboTimestamp;
    private static long lastReachTimestamp;
    /**
     * Integer.MIN_VALUE means no player has been observed yet, so the next refresh only records a
     * baseline.
     */
    private static int lastObservedPlayerId = Integer.MIN_VALUE;
    private static int lastObservedHurtTime;

    private CombatHudTracker() {
    }

    /**
     * Records a local-player attack on a target entity.
     */
    public static synchronized void recordAttack(class_1657 player, class_1297 target) {
        if (player == null || target == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Example: hits at 0 ms and 1000 ms count to 2; a hit at 3000 ms follows a 2000 ms gap, so
        // the count restarts at 1.
        if (now - lastComboTimestamp > COMBO_RESET_MS) {
            comboCount = 0;
        }

        comboCount++;
        lastComboTimestamp = now;

        // Reach shares the attack's timestamp, so both values go stale from the same moment.
        lastReach = computeReach(player, target);
        lastReachTimestamp = now;
    }

    /**
     * Returns the active combo count based on recent local-player hurt state.
     */
    public static synchronized int getComboCount() {
        // Refreshing first lets a hit taken since the last read reset the combo before it is
        // returned.
        refreshLocalPlayerState();

        long now = System.currentTimeMillis();
        // A count left over in the field still reads as 0 once the window has passed.
        if (now - lastComboTimestamp > COMBO_RESET_MS) {
            return 0;
        }
        return Math.max(0, comboCount);
    }

    /**
     * Returns the most recent observed attack reach distance, or 0 when stale.
     */
    public static synchronized double getLastReach() {
        refreshLocalPlayerState();

        long now = System.currentTimeMillis();
        if (now - lastReachTimestamp > REACH_RESET_MS) {
            return 0.0;
        }
        return Math.max(0.0, lastReach);
    }

    private static double computeReach(class_1657 player, class_1297 target) {
        class_310 client = class_310.method_1551();
        // The crosshair hit position is used only when it is of type field_1331 and names this
        // same target entity.
        if (client != null && client.field_1765 instanceof class_3966 entityHitResult) {
            class_239 crosshairTarget = client.field_1765;
            if (crosshairTarget.method_17783() == class_239.class_240.field_1331
                && entityHitResult.method_17782() == target) {
                return player.method_5836(1.0f)
                    .method_1022(entityHitResult.method_17784());
            }
        }

        // Fallback: each eye coordinate is clamped into the target's box to find the nearest point
        // on it, giving 0 when the eye is inside the box.
        class_243 eyePos = player.method_5836(1.0f);
        class_238 box = target.method_5829();
        double nearestX = clamp(eyePos.field_1352, box.field_1323, box.field_1320);
        double nearestY = clamp(eyePos.field_1351, box.field_1322, box.field_1325);
        double nearestZ = clamp(eyePos.field_1350, box.field_1321, box.field_1324);
        return eyePos.method_1022(new class_243(nearestX, nearestY, nearestZ));
    }

    private static void refreshLocalPlayerState() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            lastObservedPlayerId = Integer.MIN_VALUE;
            lastObservedHurtTime = 0;
            return;
        }

        class_1657 player = client.field_1724;
        // When the player id changes, only the baseline is reset, so the new player's starting
        // field_6235 is not taken as a fresh hit.
        if (player.method_5628() != lastObservedPlayerId) {
            lastObservedPlayerId = player.method_5628();
            lastObservedHurtTime = player.field_6235;
            return;
        }

        int currentHurtTime = player.field_6235;
        // Only a rise counts; a steady or falling value leaves the combo alone.
        if (currentHurtTime > lastObservedHurtTime) {
            class_1297 attacker = player.method_6065();
            if (attacker != null && attacker != player) {
                comboCount = 0;
                // A zero timestamp also makes the window check treat the combo as stale.
                lastComboTimestamp = 0L;
            }
        }
        lastObservedHurtTime = currentHurtTime;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
