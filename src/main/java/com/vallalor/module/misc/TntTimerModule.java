/*
 * Labels every primed TNT entity in the client world with its remaining fuse, refreshed each
 * client tick. The module remembers which entities it labelled so that disabling can take the
 * labels off again. The tick subscription is made in onEnable and dropped in onDisable, and the
 * list is emptied whenever no world is loaded.
 */
package com.vallalor.module.misc;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1541;
import net.minecraft.class_2561;

@Environment(EnvType.CLIENT)
public final class TntTimerModule extends com.vallalor.module.Module {
    /**
     * Holds the entities this module renamed, so onDisable can undo exactly those. Removed
     * entities are pruned from it at the start of each tick.
     */
    private final List<class_1541> labelledTnt = new ArrayList<>();
    private EventBus.EventSubscription tickSubscription;

    public TntTimerModule() {
        super("TNT Timer", "anomatweaks:icons/module/effects",
                "Shows the seconds left before each primed TNT explodes above it.",
                ModuleCategory.MISC, new KeyBinding(-1));
    }

    @Override
    protected void onEnable() {
        tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
    }

    @Override
    protected void onDisable() {
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
        // Clears the name and hides it on each labelled entity, undoing both calls made in the
        // tick handler.
        for (class_1541 tnt : labelledTnt) {
            tnt.method_5665(null);
            tnt.method_5880(false);
        }
        labelledTnt.clear();
    }

    /** The fuse is drawn as the TNT's own name tag, which the game renders above the entity. */
    private void handleClientTick(ClientTickEvent event) {
        // Without a world the old entities no longer matter, so the list is emptied and no labels
        // are reset.
        if (event.client().field_1687 == null) {
            labelledTnt.clear();
            return;
        }
        labelledTnt.removeIf(tnt -> tnt.method_31481());
        for (class_1297 entity : event.client().field_1687.method_18112()) {
            if (entity instanceof class_1541 tnt) {
                // The fuse counts ticks at 20 per second, so 50 ticks show as "2.5s". The root
                // locale keeps the decimal separator a dot.
                tnt.method_5665(class_2561.method_43470(String.format(Locale.ROOT, "%.1fs", tnt.method_6969() / 20.0f)));
                tnt.method_5880(true);
                // Each entity is relabelled every tick, and this check keeps it listed only once.
                // It is a linear scan of the list.
                if (!labelledTnt.contains(tnt)) {
                    labelledTnt.add(tnt);
                }
            }
        }
    }
}
