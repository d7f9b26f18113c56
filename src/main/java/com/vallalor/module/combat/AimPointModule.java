/*
 * While the module is enabled, each world render draws a small three-axis cross where the local
 * player's look ray meets the tracked target's bounding box. onEnable starts TargetTracking and
 * subscribes to world renders; onDisable closes the subscription and stops tracking only if a
 * subscription existed. findAimPoint finds the point in world coordinates, the handler shifts it
 * relative to the camera, and emitLine writes each axis as a two-vertex line.
 */
package com.vallalor.module.combat;

import com.vallalor.event.Events;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.combat.targetesp.TargetTracking;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.render.world.WorldRenderLayers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_746;

import org.joml.Matrix4f;

/**
 * Marks where your aim meets the current target: the point of its hitbox your look ray enters, or, when the ray
 * misses, the point of the hitbox nearest to it.
 */
@Environment(EnvType.CLIENT)
public final class AimPointModule extends com.vallalor.module.Module {
    private final ColorSetting color = addSetting(new ColorSetting("Color", ColorSetting.ColorValue.fromRgba(0xFFFF5A5A)));
    /**
     * Full length of each cross arm, from 0.05 to 0.5 in steps of 0.01.
     */
    private final SliderSetting size = addSetting(new SliderSetting("Size", 0.05D, 0.5D, 0.15D, 0.01D));

    private AutoCloseable worldRenderSubscription;

    public AimPointModule() {
        super(
                "Aim Point",
                "anomatweaks:icons/module/crosshair",
                "Marks the point of your target's hitbox that your aim meets.",
                ModuleCategory.PLAYER,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        // Tears down any earlier subscription and its tracking before starting new ones, keeping
        // starts and stops paired.
        onDisable();
        TargetTracking.getInstance().start();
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
        TargetTracking.getInstance().stop();
    }

    private void handleWorldRender(WorldRenderEvent event) {
        class_310 client = event.client();
        class_746 player = client.field_1724;
        class_1309 target = TargetTracking.getCurrentTarget();
        // No player, no world or no valid target means nothing is drawn this frame.
        if (player == null || client.field_1687 == null || !TargetTracking.isValidTarget(target, player)) {
            return;
        }
        // Eye position and look direction are taken at the frame's tickDelta, so the marker
        // follows the camera between ticks.
        class_243 point = findAimPoint(player.method_5836(event.tickDelta()), player.method_5828(event.tickDelta()), target.method_5829());
        class_243 camera = event.cameraPos();
        // The render matrices are camera-relative, so the world point is shifted by the camera
        // position before it is narrowed to float.
        float x = (float) (point.field_1352 - camera.field_1352);
        float y = (float) (point.field_1351 - camera.field_1351);
        float z = (float) (point.field_1350 - camera.field_1350);
        // A size of 0.15 gives arms from -0.075 to +0.075 around the point.
        float half = size.getValue().floatValue() * 0.5F;
        int argb = color.getValue().toRgba();
        // A two-wide lines layer; the same buffer takes all three arms.
        class_4588 buffer = event.consumers().getBuffer(WorldRenderLayers.getLines(2.0F, true));
        Matrix4f matrix = event.matrices().method_23760().method_23761();
        emitLine(buffer, matrix, x - half, y, z, x + half, y, z, argb);
        emitLine(buffer, matrix, x, y - half, z, x, y + half, z, argb);
        emitLine(buffer, matrix, x, y, z - half, x, y, z + half, argb);
    }

    /** Where the look ray enters the box; if it misses, the box point nearest to the ray's closest approach. */
    static class_243 findAimPoint(class_243 eye, class_243 look, class_238 box) {
        class_243 center = box.method_1005();
        // The distance along the look ray to its closest approach to the box centre; it is clamped
        // at zero, so a centre behind the eye uses the eye itself. A centre 3 blocks ahead gives
        // 3.
        double along = Math.max(0.0D, center.method_1020(eye).method_1026(look));
        // The ray runs well past the box, so an entry point is found wherever the box lies along it.
        class_243 far = eye.method_1019(look.method_1021(along + 16.0D));
        // The box's clip gives the first point where the segment from eye to far point enters the
        // box; it is empty when the segment misses.
        return box.method_992(eye, far).orElseGet(() -> {
            class_243 closest = eye.method_1019(look.method_1021(along));
            // Clamps the closest-approach point into the box on each axis: with the box spanning x
            // 0 to 1 and the point at x 1.4, x becomes 1.
            return new class_243(
                    Math.max(box.field_1323, Math.min(box.field_1320, closest.field_1352)),
                    Math.max(box.field_1322, Math.min(box.field_1325, closest.field_1351)),
                    Math.max(box.field_1321, Math.min(box.field_1324, closest.field_1350)));
        });
    }

    private static void emitLine(class_4588 buffer, Matrix4f matrix, float x1, float y1, float z1, float x2, float y2, float z2, int argb) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        // The floor keeps the normal finite for a zero-length line.
        float length = Math.max(0.0001F, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        // Unpacks the ARGB int; the unsigned shift keeps alpha in 0 to 255.
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int a = (argb >>> 24) & 0xFF;
        // Both vertices carry the unit direction as their normal, which the lines layer uses to
        // orient the line.
        buffer.method_22918(matrix, x1, y1, z1).method_1336(r, g, b, a).method_22914(dx / length, dy / length, dz / length);
        buffer.method_22918(matrix, x2, y2, z2).method_1336(r, g, b, a).method_22914(dx / length, dy / length, dz / length);
    }
}
