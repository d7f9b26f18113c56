package com.vallalor.module.combat.targetesp;

import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3966;

/**
 * The player's current combat target: the living entity last hit with the attack key while under the crosshair.
 * Modules share one tracker; start and stop are counted, so tracking runs while any of them needs it.
 */
@Environment(EnvType.CLIENT)
public final class TargetTracking {
    /** How long a target stays current after the last hit on it. */
    private static final long HOLD_MILLIS = 5000L;

    private static final TargetTracking INSTANCE = new TargetTracking();

    private static volatile class_1309 currentTarget;
    private static long lastHitAt;

    private int users;
    private AutoCloseable tickSubscription;
    private boolean lastAttackKeyPressed;

    private TargetTracking() {
    }

    public static TargetTracking getInstance() {
        return INSTANCE;
    }

    public void start() {
        if (users++ == 0) {
            lastAttackKeyPressed = false;
            tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
        }
    }

    public void stop() {
        if (users == 0 || --users > 0) {
            return;
        }
        try {
            tickSubscription.close();
        } catch (Exception ignored) {
        }
        tickSubscription = null;
        currentTarget = null;
    }

    /** Null when no target is current. */
    public static class_1309 getCurrentTarget() {
        return currentTarget;
    }

    /** False for null, for the player itself, for dead or removed entities and for spectators; friends are valid. */
    public static boolean isValidTarget(class_1309 entity, class_1657 self) {
        if (entity == null || entity == self || !entity.method_5805() || entity.method_31481()) {
            return false;
        }
        return !(entity instanceof class_1657 player && player.method_7325());
    }

    private void onTick(ClientTickEvent event) {
        class_310 client = event.client();
        boolean attackKeyPressed = client.field_1690.field_1886.method_1434();
        // Only the released-to-pressed edge counts as a hit, as HitBubbles detects it.
        if (attackKeyPressed && !lastAttackKeyPressed) {
            class_1309 hit = crosshairEntity(client);
            if (isValidTarget(hit, client.field_1724)) {
                currentTarget = hit;
                lastHitAt = System.currentTimeMillis();
            }
        }
        lastAttackKeyPressed = attackKeyPressed;

        class_1309 target = currentTarget;
        // A target from another world (or one that died, left or timed out) is dropped.
        if (target != null && (!isValidTarget(target, client.field_1724)
                || target.method_73183() != client.field_1687
                || System.currentTimeMillis() - lastHitAt > HOLD_MILLIS)) {
            currentTarget = null;
        }
    }

    private static class_1309 crosshairEntity(class_310 client) {
        class_239 result = client.field_1765;
        if (!(result instanceof class_3966 entityHit) || result.method_17783() != class_239.class_240.field_1331) {
            return null;
        }
        class_1297 entity = entityHit.method_17782();
        return entity instanceof class_1309 living ? living : null;
    }
}
