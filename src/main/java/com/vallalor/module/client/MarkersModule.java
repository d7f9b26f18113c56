/*
 * Lets the player place a timed location marker at the nearest block or entity hit by pressing a
 * configurable key or mouse button, and can share it with friends. The constructor registers the
 * single instance and enables the module, so onEnable subscribes the key, mouse and render
 * handlers at once. A bound press passes through tryPlaceFromBind to placeMarker. placeMarker
 * applies a 5000 ms cooldown, traces a 250-unit segment from the player, adds a local marker to
 * MarkerManager and, if sharing is on, publishes it through FriendSocialClient. sharedMarkerIds
 * records which local markers were published, so any that MarkerManager drops are deleted for
 * friends as well.
 */
package com.vallalor.module.client;

import com.vallalor.commands.bind.KeyNameResolver;
import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.input.KeyInputEvent;
import com.vallalor.event.input.MouseButtonEvent;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.friends.FriendSocialClient;
import com.vallalor.marker.MarkerDefinition;
import com.vallalor.marker.MarkerManager;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.presence.ServerFingerprintResolver;
import com.vallalor.render.utils.Color;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1675;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_408;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class MarkersModule extends com.vallalor.module.Module {
    /**
     * Set once by the constructor and read by getInstanceIfAvailable; constructing a second module
     * throws.
     */
    private static volatile MarkersModule instance;
    /**
     * Minimum gap between placements; the gap is timed from the last placement that found a
     * target, so presses that hit nothing do not restart it.
     */
    private static final long COOLDOWN_MS = 5000L;
    /**
     * Length of the trace segment from the player, used for both the block and the entity search.
     */
    private static final double MAX_MARKER_DISTANCE = 250.0;

    /**
     * The key is stored as a name, and the validator accepts only names that KeyNameResolver can
     * resolve.
     */
    private final InputSetting placeKey = addSetting(new InputSetting(
            "Place Key",
            "V",
            value -> KeyNameResolver.resolve(value) != null
    ));
    /**
     * Lifetime in seconds, shown as for example "90s"; placeMarker converts it to milliseconds.
     */
    private final SliderSetting lifetime = addSetting(new SliderSetting(
            "Lifetime",
            30.0,
            120.0,
            90.0,
            5.0,
            value -> String.format(Locale.US, "%.0fs", value)
    ));
    private final SwitchSetting shareWithFriends = addSetting(new SwitchSetting("Share With Friends", true));
    private final SwitchSetting showFriendMarkers = addSetting(new SwitchSetting("Show Friend Markers", true));
    private final ColorSetting ownColor = addSetting(new ColorSetting(
            "Marker Color",
            ColorSetting.ColorValue.fromRgba(0xFF7DD3FC)
    ));
    private final ColorSetting friendColor = addSetting(new ColorSetting(
            "Friend Marker Color",
            ColorSetting.ColorValue.fromRgba(0xFF78DC78)
    ));

    private EventBus.EventSubscription keySubscription;
    private EventBus.EventSubscription mouseSubscription;
    private EventBus.EventSubscription renderSubscription;

    private long lastPlacedAt;
    /**
     * Holds the ids of local markers published to friends; after each placement it is trimmed to
     * the ids MarkerManager still holds.
     */
    private final Set<String> sharedMarkerIds = new HashSet<>();

    public MarkersModule() {
        super(
                "Markers",
                "anomatweaks:icons/module/coordinates_hud",
                "Places short-lived shared location markers for you and your friends.",
                ModuleCategory.CLIENT,
                new KeyBinding(GLFW.GLFW_KEY_UNKNOWN)
        );
        ensureSingleton();
        // Enabling inside the constructor makes the input and render subscriptions active without
        // the user switching the module on.
        setEnabled(true);
    }

    private void ensureSingleton() {
        if (instance != null) {
            throw new IllegalStateException("MarkersModule is already initialized");
        }
        instance = this;
    }

    public static MarkersModule getInstanceIfAvailable() {
        return instance;
    }

    @Override
    public boolean isAvailableForInteraction() {
        return false;
    }

    @Override
    protected void onEnable() {
        // The null checks make onEnable safe to call again without adding duplicate handlers.
        if (keySubscription == null) {
            keySubscription = Events.KEY_INPUT.subscribe(this::handleKeyInput, 1000000);
        }
        if (mouseSubscription == null) {
            mouseSubscription = Events.MOUSE_BUTTON.subscribe(this::handleMouseButton, 1000000);
        }
        if (renderSubscription == null) {
            renderSubscription = Events.RENDER.subscribe(this::handleRender, 1000);
        }
    }

    @Override
    protected void onDisable() {
        // Each field is nulled after unsubscribing, so a later onEnable subscribes afresh.
        if (keySubscription != null) {
            keySubscription.unsubscribe();
            keySubscription = null;
        }
        if (mouseSubscription != null) {
            mouseSubscription.unsubscribe();
            mouseSubscription = null;
        }
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
    }

    private void handleKeyInput(KeyInputEvent event) {
        // Only the press action counts; repeat and release events pass through untouched.
        if (event == null || event.action() != org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            return;
        }

        Integer bind = KeyNameResolver.resolve(placeKey.getValue());
        // An unresolvable name or GLFW_KEY_UNKNOWN is treated as unbound.
        if (bind == null || bind.intValue() == GLFW.GLFW_KEY_UNKNOWN || event.key() != bind.intValue()) {
            return;
        }

        // The event is cancelled whenever no menu or typing screen is open, even when placeMarker
        // then stops on the cooldown or on a miss.
        if (tryPlaceFromBind()) {
            event.cancel();
        }
    }

    private void handleMouseButton(MouseButtonEvent event) {
        if (event == null || event.action() != org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            return;
        }

        // The same resolved value is compared with the mouse button number here.
        Integer bind = KeyNameResolver.resolve(placeKey.getValue());
        if (bind == null || bind.intValue() == GLFW.GLFW_KEY_UNKNOWN || event.button() != bind.intValue()) {
            return;
        }

        if (tryPlaceFromBind()) {
            event.cancel();
        }
    }

    private boolean tryPlaceFromBind() {
        // With a menu or a class_408 screen open, the press is left for that screen.
        if (MenuManager.isMenuOpen() || isTypingScreenOpen()) {
            return false;
        }

        placeMarker();
        return true;
    }

    private void handleRender(RenderEvent event) {
        // A null showFriendMarkers value counts as false.
        MarkerManager.getInstance().render(
                event,
                resolveColor(ownColor),
                resolveColor(friendColor),
                Boolean.TRUE.equals(showFriendMarkers.getValue())
        );
    }

    private void placeMarker() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // lastPlacedAt starts at 0, so the first press passes; after a placement at 10000 a press
        // at 14000 is ignored (4000 < 5000), while one at 15000 is accepted.
        if (now - lastPlacedAt < COOLDOWN_MS) {
            return;
        }

        MarkerTarget target = traceMarkerTarget(client);
        if (target == null) {
            return;
        }
        lastPlacedAt = now;

        String worldId = client.field_1687.method_27983().method_29177().toString();
        String serverFingerprint = ServerFingerprintResolver.stabilizeForActiveSession(
                ServerFingerprintResolver.resolve(client),
                "unknown"
        );
        // For example, 90 seconds becomes 90000 ms.
        long lifetimeMs = Math.round(lifetime.getValue().doubleValue() * 1000.0);

        // This snapshot, taken before adding, lets the loop below find markers that addLocalMarker
        // removed.
        List<MarkerDefinition> before = MarkerManager.getInstance().getLocalMarkers();
        MarkerDefinition marker = MarkerManager.getInstance().addLocalMarker(
                target.x(),
                target.y(),
                target.z(),
                worldId,
                serverFingerprint,
                lifetimeMs
        );
        // A shared marker that the cap dropped is taken back from the friends too.
        List<String> kept = MarkerManager.getInstance().getLocalMarkers().stream().map(MarkerDefinition::id).toList();
        for (MarkerDefinition dropped : before) {
            if (!kept.contains(dropped.id()) && sharedMarkerIds.contains(dropped.id())) {
                FriendSocialClient.getInstance().deleteMarker(dropped.id());
            }
        }
        // Ids no longer held locally are dropped, whether or not they were shared.
        sharedMarkerIds.retainAll(kept);

        if (Boolean.TRUE.equals(shareWithFriends.getValue())) {
            // The id is recorded before publishing, so a later drop of this marker triggers
            // deleteMarker.
            sharedMarkerIds.add(marker.id());
            FriendSocialClient.getInstance().publishMarker(
                    marker.id(),
                    marker.x(),
                    marker.y(),
                    marker.z(),
                    marker.worldId(),
                    marker.serverFingerprint(),
                    marker.expiresAtMillis()
            );
        }
    }

    private static MarkerTarget traceMarkerTarget(class_310 client) {
        class_243 start = client.field_1724.method_5836(1f);
        // The end point is the start plus method_5828 scaled by 250, which gives the segment both
        // searches use.
        class_243 end = start.method_1019(client.field_1724.method_5828(1f).method_1021(MAX_MARKER_DISTANCE));

        class_239 blockHit = client.field_1687.method_17742(new class_3959(
                start,
                end,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                client.field_1724
        ));

        // Entities are searched within the segment's bounding box grown by 1 on each side and
        // filtered through isValidMarkerCollisionEntity.
        class_3966 entityHit = class_1675.method_37226(
                client.field_1687,
                client.field_1724,
                start,
                end,
                new class_238(start, end).method_1014(1.0),
                entity -> isValidMarkerCollisionEntity(entity, client.field_1724),
                0.1f
        );

        class_239 closestHit = pickClosestHit(start, blockHit, entityHit);
        // A null or field_1333 result means there is nothing to mark, and nothing is placed.
        if (closestHit == null || closestHit.method_17783() == class_239.class_240.field_1333) {
            return null;
        }

        class_2338 pos;
        // A block hit uses its own block position; any other hit is turned into a block position
        // from its hit point.
        if (closestHit instanceof class_3965 blockResult && closestHit.method_17783() == class_239.class_240.field_1332) {
            pos = blockResult.method_17777();
        } else {
            pos = class_2338.method_49638(closestHit.method_17784());
        }

        return new MarkerTarget(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    private static boolean isValidMarkerCollisionEntity(class_1297 entity, class_1297 self) {
        // Excludes the player itself and requires method_5805 to be true and method_7325 to be
        // false.
        return entity != null && entity != self && entity.method_5805() && !entity.method_7325();
    }

    private static class_239 pickClosestHit(class_243 origin, class_239 blockHit, class_3966 entityHit) {
        boolean hasBlockHit = blockHit != null && blockHit.method_17783() != class_239.class_240.field_1333;
        boolean hasEntityHit = entityHit != null && entityHit.method_17783() != class_239.class_240.field_1333;

        if (hasBlockHit && hasEntityHit) {
            double blockDistance = origin.method_1025(blockHit.method_17784());
            double entityDistance = origin.method_1025(entityHit.method_17784());
            // Distances come from method_1025 measured from the trace start; on a tie the entity
            // hit wins.
            return entityDistance <= blockDistance ? entityHit : blockHit;
        }
        if (hasEntityHit) {
            return entityHit;
        }
        return hasBlockHit ? blockHit : null;
    }

    private static boolean isTypingScreenOpen() {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return false;
        }
        class_437 screen = client.field_1755;
        return screen instanceof class_408;
    }

    private static int resolveColor(ColorSetting setting) {
        ColorSetting.ColorValue value = setting.getValue();
        if (value == null) {
            value = setting.getDefaultValue();
        }
        // A null value falls back to the default, and a null default falls back to white at 0.92
        // alpha.
        return value == null ? Color.getRGB(0xFFFFFF, 0.92f) : value.toRgba();
    }

    @Environment(EnvType.CLIENT)
    private record MarkerTarget(double x, double y, double z) {
    }
}
