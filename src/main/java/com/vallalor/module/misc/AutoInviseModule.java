/*
 * Each client tick on a supported server, the module looks for a hotbar stack whose potion
 * contents include the invisibility effect, selects that slot and holds the use key. The key stays
 * held until the effect is present, the potion leaves the selected slot, a screen opens or the
 * 60-tick limit passes. finishUse then releases the key, goes back to the slot selected before and
 * starts a 40-tick pause before the next attempt. restoreSlot works as the state switch: -1 means
 * idle, and any other value means a use is in progress and names the slot to return to.
 */
package com.vallalor.module.misc;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1844;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_9334;

/** Drinks or throws an invisibility potion from the hotbar whenever the player is not invisible. */
@Environment(EnvType.CLIENT)
public final class AutoInviseModule extends com.vallalor.module.Module {
    // Long enough to drink a potion (32 ticks) and for the effect to arrive.
    private static final int MAX_USE_TICKS = 60;
    /**
     * Pause after every attempt, so a potion that gave no effect is not used again on the very
     * next tick; 40 ticks is two seconds at the game's 20 ticks per second.
     */
    private static final int RETRY_DELAY_TICKS = 40;

    private EventBus.EventSubscription tickSubscription;
    private int restoreSlot = -1;
    private int useTicks;
    private int waitTicks;

    public AutoInviseModule() {
        super("Auto Invise", "anomatweaks:icons/module/effects",
                "Uses an invisibility potion from the hotbar when you are not invisible on Funtime.",
                ModuleCategory.FUNTIME, new KeyBinding(-1));
    }

    @Override
    public boolean isVisibleInModuleList() {
        return FuntimeServerSupport.isSupportedServer(class_310.method_1551());
    }

    @Override
    public boolean isVisibleInClickGui() {
        return FuntimeServerSupport.isSupportedServer(class_310.method_1551());
    }

    @Override
    public boolean isAvailableForInteraction() {
        return FuntimeServerSupport.isSupportedServer(class_310.method_1551());
    }

    @Override
    protected void onEnable() {
        // Clears state from an earlier run; useTicks is reset when a use begins instead.
        restoreSlot = -1;
        waitTicks = 0;
        tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
    }

    @Override
    protected void onDisable() {
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            finishUse(client, client.field_1724);
        }
    }

    private void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        // Turning off here runs onDisable, which releases a held use key and restores the slot.
        if (!FuntimeServerSupport.isSupportedServer(client)) {
            setEnabled(false);
            return;
        }
        class_746 player = client.field_1724;
        if (player == null) {
            return;
        }
        boolean invisible = player.method_6059(class_1294.field_5905);
        if (restoreSlot >= 0) {
            // The use key stays held until the effect arrives, the potion is gone or the attempt times out.
            if (invisible || ++useTicks > MAX_USE_TICKS || client.field_1755 != null
                    || !isInvisibilityPotion(player.method_31548().method_5438(player.method_31548().method_67532()))) {
                // This branch only runs after the hotbar scan started a use, so restoreSlot holds
                // the slot selected before it.
                finishUse(client, player);
            }
            return;
        }
        // The pause counts down only while no use is in progress, so each retry waits the full 40
        // ticks after the key is released.
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        // Nothing starts while already invisible or while a screen is open; the same screen check
        // ends a use already in progress.
        if (invisible || client.field_1755 != null) {
            return;
        }
        class_1661 inventory = player.method_31548();
        // Only hotbar slots 0 to 8 are searched, and the first match wins.
        for (int slot = 0; slot < 9; slot++) {
            if (isInvisibilityPotion(inventory.method_5438(slot))) {
                restoreSlot = inventory.method_67532();
                useTicks = 0;
                inventory.method_61496(slot);
                // The key stays pressed across ticks; only finishUse sets it back to released.
                client.field_1690.field_1904.method_23481(true);
                return;
            }
        }
    }

    private void finishUse(class_310 client, class_746 player) {
        if (restoreSlot < 0) {
            return;
        }
        client.field_1690.field_1904.method_23481(false);
        player.method_31548().method_61496(restoreSlot);
        restoreSlot = -1;
        // Every end of a use, whether it worked, timed out or came from disabling, is followed by
        // this pause.
        waitTicks = RETRY_DELAY_TICKS;
    }

    private static boolean isInvisibilityPotion(class_1799 stack) {
        // A null or empty stack, or one with no potion contents, counts as no potion.
        class_1844 contents = stack == null || stack.method_7960() ? null : stack.method_58694(class_9334.field_49651);
        if (contents == null) {
            return false;
        }
        // Returns true as soon as any listed effect is invisibility, so potions with several
        // effects also count.
        for (class_1293 effect : contents.method_57397()) {
            if (effect.method_5579() == class_1294.field_5905) {
                return true;
            }
        }
        return false;
    }
}
