/*
 * On each world render, takes launch values from the main-hand item, or from the off-hand item
 * when the main hand gives none, and returns early when neither would fly. tracePath steps a
 * simulated projectile from just below the eyes and collects the points into a list. It stops at
 * the first block or living-entity hit, at the world's bottom, or after MAX_STEPS. The points are
 * drawn as camera-relative line segments, with a flat cross at the end when something was hit.
 */
package com.vallalor.module.player;

import com.vallalor.event.Events;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.render.world.WorldRenderLayers;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1771;
import net.minecraft.class_1776;
import net.minecraft.class_1779;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1803;
import net.minecraft.class_1823;
import net.minecraft.class_1828;
import net.minecraft.class_1835;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3966;
import net.minecraft.class_4588;
import net.minecraft.class_9239;

import org.joml.Matrix4f;

/**
 * Draws the flight path of the projectile in hand, up to where it would land, the way FTHelper traces throws:
 * drag before gravity each step, with a block raycast and an entity sweep per step. Bows count while drawn,
 * tridents while held back, crossbows while charged.
 */
@Environment(EnvType.CLIENT)
public final class TrajectoryPreviewModule extends com.vallalor.module.Module {
    /**
     * One step is one tick of flight, so the path covers at most 200 ticks and holds at most 201
     * points.
     */
    private static final int MAX_STEPS = 200;
    /**
     * Half the length of each arm of the hit cross, so each arm spans 0.6 blocks.
     */
    private static final float HIT_MARKER_SIZE = 0.3F;

    private final ColorSetting color = addSetting(new ColorSetting("Color", ColorSetting.ColorValue.fromRgba(0xFF78B4FF)));

    private AutoCloseable worldRenderSubscription;

    public TrajectoryPreviewModule() {
        super(
                "Trajectory Preview",
                "anomatweaks:icons/module/crosshair",
                "Shows where the bow, trident or throwable in your hand would land.",
                ModuleCategory.PLAYER,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        onDisable();
        worldRenderSubscription = Events.WORLD_RENDER.subscribe(this::handleWorldRender);
    }

    @Override
    protected void onDisable() {
        if (worldRenderSubscription == null) {
            return;
        }
        try {
            worldRenderSubscription.close();
        } catch (Exception ignored) {
        }
        worldRenderSubscription = null;
    }

    private void handleWorldRender(WorldRenderEvent event) {
        class_310 client = event.client();
        class_1657 player = client.field_1724;
        if (player == null || client.field_1687 == null) {
            return;
        }
        Launch launch = resolveLaunch(player, player.method_6047());
        if (launch == null) {
            launch = resolveLaunch(player, player.method_6079());
        }
        if (launch == null) {
            return;
        }
        List<class_243> path = new ArrayList<>();
        class_239 hit = tracePath(player, event.tickDelta(), launch, path);

        class_243 camera = event.cameraPos();
        int argb = color.getValue().toRgba();
        class_4588 buffer = event.consumers().getBuffer(WorldRenderLayers.getLines(2.0F, true));
        Matrix4f matrix = event.matrices().method_23760().method_23761();
        // Starts at 1 so each segment joins a point to the one before it. Subtracting the camera
        // position gives the camera-relative coordinates the vertices are written in.
        for (int i = 1; i < path.size(); i++) {
            emitLine(buffer, matrix, path.get(i - 1).method_1020(camera), path.get(i).method_1020(camera), argb);
        }
        if (hit != null) {
            // On a hit the last point is the hit position, and the two lines along x and z make a
            // horizontal cross there.
            class_243 end = path.get(path.size() - 1).method_1020(camera);
            emitLine(buffer, matrix, end.method_1031(-HIT_MARKER_SIZE, 0.0, 0.0), end.method_1031(HIT_MARKER_SIZE, 0.0, 0.0), argb);
            emitLine(buffer, matrix, end.method_1031(0.0, 0.0, -HIT_MARKER_SIZE), end.method_1031(0.0, 0.0, HIT_MARKER_SIZE), argb);
        }
    }

    /** Launch values of the item in this hand, or null when it would not fly now. */
    static Launch resolveLaunch(class_1657 player, class_1799 stack) {
        if (stack.method_7960()) {
            return null;
        }
        class_1792 item = stack.method_7909();
        // Counts as drawn only while the player is using an item and that item is this very stack,
        // so the other hand's stack never reads as drawn.
        boolean drawn = player.method_6115() && player.method_6030() == stack;
        if (item instanceof class_1753) {
            // Pull is 0 when not drawn, and below 0.1 nothing flies. Speed scales with pull, so a
            // draw of 0.5 gives 1.5 blocks a tick and a full draw gives 3.0.
            float pull = drawn ? class_1753.method_7722(player.method_6048()) : 0.0F;
            return pull < 0.1F ? null : new Launch(0.0F, pull * 3.0F, 0.05F);
        }
        if (item instanceof class_1764) {
            return class_1764.method_7781(stack) ? new Launch(0.0F, 3.15F, 0.05F) : null;
        }
        if (item instanceof class_1835) {
            return drawn ? new Launch(0.0F, 2.5F, 0.05F) : null;
        }
        if (item instanceof class_1823 || item instanceof class_1771 || item instanceof class_1776) {
            return new Launch(0.0F, 1.5F, 0.03F);
        }
        if (item instanceof class_1828 || item instanceof class_1803) {
            // A pitch offset of −20 raises the throw by 20 degrees: looking level, launchVelocity
            // gets y = −sin(−20°) ≈ 0.34 before normalising.
            return new Launch(-20.0F, 0.5F, 0.05F);
        }
        if (item instanceof class_1779) {
            return new Launch(-20.0F, 0.7F, 0.07F);
        }
        if (item instanceof class_9239) {
            return new Launch(0.0F, 1.5F, 0.0F);
        }
        return null;
    }

    /** Adds each step's position to path; returns the hit, or null when nothing was hit within range. */
    private static class_239 tracePath(class_1657 player, float tickDelta, Launch launch, List<class_243> path) {
        class_1937 world = player.method_73183();
        class_243 position = new class_243(player.method_23317(), player.method_23320() - 0.1F, player.method_23321());
        class_243 velocity = launchVelocity(player, tickDelta, launch);
        path.add(position);
        for (int i = 0; i < MAX_STEPS; i++) {
            class_243 next = position.method_1019(velocity);
            // Tests blocks by their collision shapes, ignoring fluids, along the segment from this
            // point to the next.
            class_239 hit = world.method_17742(new class_3959(position, next,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
            // The raycast returns a miss result rather than null, so a miss is turned into null to
            // mean nothing was hit.
            if (hit.method_17783() == class_239.class_240.field_1333) {
                hit = null;
            }
            // Sweeps living, alive entities in the step's box grown by 1 block, with a 0.3 margin.
            class_3966 entityHit = class_1675.method_37226(world, player, position, next,
                    new class_238(position, position).method_18804(velocity).method_1014(1.0),
                    entity -> entity instanceof class_1309 living && living.method_5805(), 0.3F);
            // The entity hit wins when it is no farther than the block hit from the step's start,
            // by squared distance, ties included.
            if (entityHit != null && (hit == null || position.method_1025(entityHit.method_17784()) <= position.method_1025(hit.method_17784()))) {
                hit = entityHit;
            }
            if (hit != null) {
                path.add(hit.method_17784());
                return hit;
            }
            path.add(next);
            position = next;
            // With gravity 0.05 and a vertical speed of 0, the next two steps move by −0.05 and
            // then −0.0995, because drag shrinks the earlier −0.05 to −0.0495.
            velocity = velocity.method_1021(0.99F).method_1023(0.0, launch.gravity(), 0.0);
            // Below the world's lowest y the trace stops and returns no hit.
            if (position.field_1351 < world.method_31607()) {
                break;
            }
        }
        return null;
    }

    private static class_243 launchVelocity(class_1657 player, float tickDelta, Launch launch) {
        float pitch = player.method_5695(tickDelta);
        float yaw = player.method_5705(tickDelta);
        // Converts the interpolated angles (degrees times π/180) to a direction: yaw 0 and pitch 0
        // give (0, 0, 1).
        float x = -class_3532.method_15374(yaw * 0.017453292F) * class_3532.method_15362(pitch * 0.017453292F);
        // The offset enters only y, so an offset throw gives a vector that is not unit length,
        // which is why it is normalised below.
        float y = -class_3532.method_15374((pitch + launch.pitchOffset()) * 0.017453292F);
        float z = class_3532.method_15362(yaw * 0.017453292F) * class_3532.method_15362(pitch * 0.017453292F);
        class_243 movement = player.method_60478();
        // Adds the player's own movement, leaving out the vertical part while the player is on the
        // ground.
        return new class_243(x, y, z).method_1029().method_1021(launch.speed())
                .method_1031(movement.field_1352, player.method_24828() ? 0.0 : movement.field_1351, movement.field_1350);
    }

    private static void emitLine(class_4588 buffer, Matrix4f matrix, class_243 from, class_243 to, int argb) {
        class_243 normal = to.method_1020(from).method_1029();
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int a = (argb >>> 24) & 0xFF;
        buffer.method_22918(matrix, (float) from.field_1352, (float) from.field_1351, (float) from.field_1350)
                .method_1336(r, g, b, a).method_22914((float) normal.field_1352, (float) normal.field_1351, (float) normal.field_1350);
        buffer.method_22918(matrix, (float) to.field_1352, (float) to.field_1351, (float) to.field_1350)
                .method_1336(r, g, b, a).method_22914((float) normal.field_1352, (float) normal.field_1351, (float) normal.field_1350);
    }

    /** Pitch offset in degrees, launch speed in blocks a tick and gravity in blocks a tick squared. */
    @Environment(EnvType.CLIENT)
    record Launch(float pitchOffset, float speed, float gravity) {
    }
}
