/*
 * Watches the attack key each client tick. On a fresh press with a living entity other than the
 * player under the crosshair, it holds the sneak key for a set number of ticks. sneakTicksLeft is
 * both the countdown and the sign that the current sneak press belongs to this module, so
 * releaseSneak only lets go of its own press. An open screen or menu cuts a running tap short.
 */
package com.vallalor.module.movement;

import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SliderSetting;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3966;

/**
 * Taps sneak for a few ticks right after you hit a living entity, unless you are already sneaking yourself.
 */
@Environment(EnvType.CLIENT)
public final class ShiftTapModule extends com.vallalor.module.Module {
    /**
     * Tap length in ticks, 1 to 10, default 2. The value is cut to an int when a tap starts.
     */
    private final SliderSetting duration = addSetting(new SliderSetting("Duration", 1.0D, 10.0D, 2.0D, 1.0D,
            value -> String.format(Locale.US, "%.0f ticks", value)));

    private AutoCloseable tickSubscription;
    /**
     * Holds the attack key state from the previous tick; a hit counts only on the tick the key
     * goes down.
     */
    private boolean lastAttackKeyPressed;
    /**
     * Ticks left in the current tap; 0 means none is running.
     */
    private int sneakTicksLeft;

    public ShiftTapModule() {
        super(
                "Shift Tap",
                "anomatweaks:icons/module/hitcolor",
                "Sneaks for a moment after each hit.",
                ModuleCategory.PLAYER,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        onDisable();
        lastAttackKeyPressed = false;
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
    }

    @Override
    protected void onDisable() {
        releaseSneak(class_310.method_1551());
        if (tickSubscription == null) {
            return;
        }
        try {
            tickSubscription.close();
        } catch (Exception ignored) {
        }
        tickSubscription = null;
    }

    private void onTick(ClientTickEvent event) {
        class_310 client = event.client();
        class_315 options = client.field_1690;
        boolean attackKeyPressed = options.field_1886.method_1434();
        boolean attacked = attackKeyPressed && !lastAttackKeyPressed;
        // Recorded before the screen check, so a press made inside a screen is not taken as a hit
        // once the screen closes.
        lastAttackKeyPressed = attackKeyPressed;
        if (client.field_1755 != null || MenuManager.isMenuOpen()) {
            releaseSneak(client);
            return;
        }
        // With duration 2, the hit tick sets 2, the next tick brings it to 1 and the tick after to
        // 0, which releases the key after two ticks.
        if (sneakTicksLeft > 0 && --sneakTicksLeft == 0) {
            options.field_1832.method_23481(false);
        }
        // While no tap runs, a pressed sneak key is the player's own.
        if (attacked && sneakTicksLeft == 0 && !options.field_1832.method_1434() && isLivingTargetUnderCrosshair(client)) {
            // Starts at the slider value. A hit during a running tap does not restart it, because
            // the condition above needs 0.
            options.field_1832.method_23481(true);
            sneakTicksLeft = duration.getValue().intValue();
        }
    }

    private void releaseSneak(class_310 client) {
        if (sneakTicksLeft > 0 && client != null) {
            client.field_1690.field_1832.method_23481(false);
        }
        sneakTicksLeft = 0;
    }

    private static boolean isLivingTargetUnderCrosshair(class_310 client) {
        class_239 result = client.field_1765;
        // Only an entity hit counts, and its entity must be living, must not be the local player,
        // and must pass the alive check.
        return result instanceof class_3966 entityHit && result.method_17783() == class_239.class_240.field_1331
                && entityHit.method_17782() instanceof class_1309 living && living != client.field_1724 && living.method_5805();
    }
}
