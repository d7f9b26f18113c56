/*
 * Static hooks receive packets from outside: handleServerMessage passes the chat text to
 * AutoWaypointMessageParser and, depending on the result kind, places or clears a temporary
 * waypoint. The module owns at most one waypoint at a time, held in activeWaypointId.
 * placeWaypoint clears the old one first, and a join, disabling or a CLEAR message deletes it. The
 * tick subscription exists only to switch the module off when the client is no longer on a
 * supported server.
 */
package com.vallalor.module.misc;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.Modules;
import com.vallalor.waypoint.WaypointDefinition;
import com.vallalor.waypoint.WaypointDimension;
import com.vallalor.waypoint.WaypointManager;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2678;
import net.minecraft.class_310;
import net.minecraft.class_7439;

@Environment(EnvType.CLIENT)
public final class AutoWaypointModule extends com.vallalor.module.Module {
    private EventBus.EventSubscription tickSubscription;
    // The temporary waypoint this module placed for the current event, if any.
    private UUID activeWaypointId;

    public AutoWaypointModule() {
        super("Auto Waypoint", "anomatweaks:icons/module/coordinates_hud",
                "Places a temporary waypoint at Funtime event coordinates announced in chat.",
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
        tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
    }

    @Override
    protected void onDisable() {
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
        clearWaypoint();
    }

    private void handleClientTick(ClientTickEvent event) {
        // setEnabled(false) runs onDisable, so leaving the server also deletes the waypoint.
        if (!FuntimeServerSupport.isSupportedServer(event.client())) {
            setEnabled(false);
        }
    }

    /** A join or server switch drops the previous event's waypoint. */
    public static void handleServerJoin(class_2678 packet) {
        // There is no enabled check; clearWaypoint does nothing when no id is held.
        AutoWaypointModule module = Modules.get(AutoWaypointModule.class);
        if (module != null) {
            module.clearWaypoint();
        }
    }

    public static void handleServerMessage(class_7439 packet) {
        AutoWaypointModule module = Modules.get(AutoWaypointModule.class);
        class_310 client = class_310.method_1551();
        // Messages are ignored unless the module is on, the packet carries text and the client is
        // on a supported server.
        if (module == null || !module.isEnabled() || packet == null || packet.comp_763() == null
                || !FuntimeServerSupport.isSupportedServer(client)) {
            return;
        }
        AutoWaypointMessageParser.ParseResult result = AutoWaypointMessageParser.parse(packet.comp_763().getString());
        // Any kind other than SET and CLEAR leaves the current waypoint unchanged.
        switch (result.kind()) {
            case SET -> module.placeWaypoint(client, result);
            case CLEAR -> module.clearWaypoint();
            default -> {
            }
        }
    }

    private void placeWaypoint(class_310 client, AutoWaypointMessageParser.ParseResult result) {
        // Clearing first keeps a single waypoint, so a new announcement replaces the previous
        // event's marker.
        clearWaypoint();
        // With no world loaded, the dimension falls back to the overworld.
        WaypointDimension dimension = client.field_1687 != null
                ? WaypointDimension.fromWorldKey(client.field_1687.method_27983())
                : WaypointDimension.OVERWORLD;
        // A fresh random id for each placement lets clearWaypoint delete exactly this entry and
        // nothing the user saved.
        UUID id = UUID.randomUUID();
        // The parsed event name and coordinates are stored with the current dimension and the
        // current time.
        WaypointManager.getInstance().saveTemporaryWaypoint(new WaypointDefinition(id, result.eventName(), true,
                result.x(), result.y(), result.z(), dimension.id(), System.currentTimeMillis()));
        activeWaypointId = id;
    }

    private void clearWaypoint() {
        if (activeWaypointId != null) {
            WaypointManager.getInstance().deleteTemporaryWaypoint(activeWaypointId);
            activeWaypointId = null;
        }
    }
}
