/*
 * Counts totem pops per player from entity status packets and publishes a HUD warning with the
 * running count on each pop. handleEntityStatus is a static entry point that looks the module up.
 * It does nothing unless the module is enabled and a world is loaded. The counts are kept per
 * player UUID and belong to the world object they were gathered in.
 */
package com.vallalor.module.misc;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.Modules;
import com.vallalor.module.client.HudNotificationCenter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2663;
import net.minecraft.class_310;
import net.minecraft.class_638;

@Environment(EnvType.CLIENT)
public final class TotemTrackerModule extends com.vallalor.module.Module {
    /**
     * These are the only two status bytes the handler acts on; every other status is ignored.
     */
    private static final byte STATUS_DEATH = 3;
    private static final byte STATUS_TOTEM_POP = 35;

    /**
     * Stores pops per player UUID. A death removes the entry, so that player's next pop counts
     * from 1 again.
     */
    private final Map<UUID, Integer> popsByPlayer = new HashMap<>();
    /**
     * This is the world the current counts belong to. It is compared by identity with the client's
     * world to notice a new one.
     */
    private class_638 trackedWorld;

    public TotemTrackerModule() {
        super("Totem Tracker", "anomatweaks:icons/module/effects",
                "Counts how many totems each player has popped and tells you on every pop.",
                ModuleCategory.MISC, new KeyBinding(-1));
    }

    @Override
    protected void onDisable() {
        popsByPlayer.clear();
        trackedWorld = null;
    }

    /** Runs after the game has handled an entity status: 35 is a totem pop, 3 a death, which resets the count. */
    public static void handleEntityStatus(class_2663 packet) {
        TotemTrackerModule module = Modules.get(TotemTrackerModule.class);
        class_310 client = class_310.method_1551();
        if (module == null || !module.isEnabled() || packet == null || client == null || client.field_1687 == null) {
            return;
        }
        // Counts start over in every new world (join, server switch, dimension change).
        if (module.trackedWorld != client.field_1687) {
            module.trackedWorld = client.field_1687;
            module.popsByPlayer.clear();
        }
        // Resolves the packet's entity in the current world. Anything that is not a player,
        // including an unresolved entity, stops here.
        class_1297 entity = packet.method_11469(client.field_1687);
        if (!(entity instanceof class_1657 player)) {
            return;
        }
        if (packet.method_11470() == STATUS_DEATH) {
            module.popsByPlayer.remove(player.method_5667());
        } else if (packet.method_11470() == STATUS_TOTEM_POP) {
            // merge stores 1 for an unseen UUID and otherwise adds 1. A third pop yields 3, shown
            // as "popped 3 totems".
            int pops = module.popsByPlayer.merge(player.method_5667(), 1, Integer::sum);
            String name = player.method_5477().getString();
            // The key is built from the player's name, so all notifications about one player share
            // a key.
            HudNotificationCenter.publish(HudNotificationCenter.NotificationEntry.of("Totem Tracker",
                    name + " popped " + pops + (pops == 1 ? " totem" : " totems"),
                    HudNotificationCenter.Level.WARNING, "totem_tracker:" + name, 3000L));
        }
    }
}
