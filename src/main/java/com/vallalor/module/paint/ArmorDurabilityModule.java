/*
 * Draws a stack of durability bars above nearby players while the module is on. onEnable
 * subscribes onWorldRender to world rendering and onDisable drops that subscription. Each frame,
 * every player in the world is visited, skipping the local player unless Show Self is on. For each
 * player the pose stack is moved to a point above the head and turned to face the camera. Then
 * each armour slot in SLOTS with a damageable item adds one bar: a dark backing quad, and over it
 * a coloured quad whose width and hue come from remainingFraction.
 */
package com.vallalor.module.paint;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.world.WorldRenderLayers;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_742;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Shows the armour durability of the players around you: above each one, one bar per damageable armour piece
 * (helmet at the top), as long as the piece's remaining durability, from green (full) to red (broken).
 */
@Environment(EnvType.CLIENT)
public final class ArmorDurabilityModule extends com.vallalor.module.Module {
    /**
     * Bars are stacked in this order from the top down, because the loop lowers the next bar's top
     * only after drawing one.
     */
    private static final List<class_1304> SLOTS = List.of(class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166);
    private static final float BAR_WIDTH = 0.8F;
    private static final float BAR_HEIGHT = 0.06F;
    /**
     * Each drawn bar moves the next one down by BAR_HEIGHT + BAR_GAP = 0.09. The first bar spans y
     * 0 to -0.06 and the second spans -0.09 to -0.15.
     */
    private static final float BAR_GAP = 0.03F;

    private final SwitchSetting showSelf = addSetting(new SwitchSetting("Show Self", false));

    /**
     * Holds a value only while the module is enabled. onDisable checks it for null and clears it,
     * so a second disable does nothing.
     */
    private EventBus.EventSubscription renderSubscription;

    public ArmorDurabilityModule() {
        super("Armor Durability", "anomatweaks:icons/module/target_hud",
                "Shows the armour durability of nearby players above their heads.", ModuleCategory.PAINT,
                new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }

    @Override
    protected void onEnable() {
        renderSubscription = Events.WORLD_RENDER.subscribe(this::onWorldRender);
    }

    @Override
    protected void onDisable() {
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
    }

    /** The remaining durability of a damageable stack, 0..1; -1 for an empty or undamageable one. */
    static float remainingFraction(class_1799 stack) {
        // The max-damage check is what keeps the division below from dividing by zero.
        if (stack == null || stack.method_7960() || !stack.method_7963() || stack.method_7936() <= 0) {
            return -1.0F;
        }
        // For example, max 400 and damage 100 give 1 - 0.25 = 0.75. If damage ever exceeds max,
        // the result is clamped to 0 rather than going negative.
        return Math.max(0.0F, 1.0F - stack.method_7919() / (float) stack.method_7936());
    }

    private void onWorldRender(WorldRenderEvent event) {
        class_310 client = event.client();
        // Without a world or a local player there is nothing to draw, and the local-player
        // comparison below needs field_1724.
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        // All bars of all players go into this one position-colour quad buffer.
        class_4588 buffer = event.consumers().method_73477(WorldRenderLayers.getPositionColorQuads(false));
        class_4587 matrices = event.matrices();
        class_243 camera = event.cameraPos();
        for (class_742 player : client.field_1687.method_18456()) {
            if (player == client.field_1724 && !showSelf.getValue()) {
                continue;
            }
            class_243 pos = player.method_30950(event.tickDelta());
            matrices.method_22903();
            // The offset is taken relative to the camera position and lifted 0.6 above the
            // player's height, so y 0 of the bar stack sits above the head.
            matrices.method_22904(pos.field_1352 - camera.field_1352, pos.field_1351 + player.method_17682() + 0.6D - camera.field_1351,
                    pos.field_1350 - camera.field_1350);
            // Applying the camera rotation makes the bars face the viewer, whatever the angle.
            matrices.method_22907(client.field_1773.method_19418().method_23767());
            Matrix4f matrix = matrices.method_23760().method_23761();
            float top = 0.0F;
            for (class_1304 slot : SLOTS) {
                float fraction = remainingFraction(player.method_6118(slot));
                // Skipping leaves top unchanged, so an empty slot leaves no blank row.
                if (fraction < 0.0F) {
                    continue;
                }
                // Red and green trade off linearly. At fraction 0.75, red is round(63.75) = 64 and
                // green is round(191.25) = 191; at 1 the bar is pure green, at 0 pure red.
                int red = Math.round(255 * (1.0F - fraction));
                int green = Math.round(255 * fraction);
                // The full-width translucent black backing marks how much durability is missing.
                quad(buffer, matrix, -BAR_WIDTH / 2, top - BAR_HEIGHT, BAR_WIDTH / 2, top, 0x99000000);
                quad(buffer, matrix, -BAR_WIDTH / 2, top - BAR_HEIGHT, -BAR_WIDTH / 2 + BAR_WIDTH * fraction, top,
                        0xFF000000 | red << 16 | green << 8);
                top -= BAR_HEIGHT + BAR_GAP;
            }
            // Pops the push made for this player, so each player starts again from the event's
            // matrix.
            matrices.method_22909();
        }
    }

    /**
     * Emits the four corners in the order (x1,y1), (x2,y1), (x2,y2), (x1,y2) at z 0, in the space
     * of the given matrix, all in one colour.
     */
    private static void quad(class_4588 buffer, Matrix4f matrix, float x1, float y1, float x2, float y2, int argb) {
        buffer.method_22918(matrix, x1, y1, 0.0F).method_39415(argb);
        buffer.method_22918(matrix, x2, y1, 0.0F).method_39415(argb);
        buffer.method_22918(matrix, x2, y2, 0.0F).method_39415(argb);
        buffer.method_22918(matrix, x1, y2, 0.0F).method_39415(argb);
    }
}
