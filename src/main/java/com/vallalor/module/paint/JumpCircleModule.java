/*
 * Draws an expanding, fading textured circle on the ground each time the player leaves the ground.
 * A client-tick handler compares the on-ground flag with the previous tick and records a
 * JumpCircle at the takeoff point. It caps the list at 24 by dropping the oldest entries and
 * prunes circles older than Duration. A world-render handler reads the same copy-on-write list and
 * emits one flat horizontal additive quad per circle, sized and faded by its 0..1 age progress.
 * Both handlers are subscribed in onEnable and closed in onDisable.
 */
package com.vallalor.module.paint;

import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.Module;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.render.world.WorldTexturedRenderLayers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class JumpCircleModule extends Module {
    private static final class_2960 CIRCLE_TEXTURE = class_2960.method_60655("anomatweaks", "textures/world/circle.png");
    private static final int MAX_CIRCLES = 24;

    private final ColorSetting color;
    private final SliderSetting size;
    private final SliderSetting duration;
    /**
     * Shared by the tick and render handlers; rendering iterates a snapshot while ticks add and
     * remove entries.
     */
    private final List<JumpCircle> circles = new CopyOnWriteArrayList<JumpCircle>();

    private AutoCloseable tickSubscription;
    private AutoCloseable worldRenderSubscription;
    /**
     * Previous tick's on-ground flag; starting at true means a player already airborne on the
     * first tick after enable counts as a takeoff.
     */
    private boolean wasOnGround = true;

    public JumpCircleModule() {
        super(
            "Jump Circle",
            "anomatweaks:icons/module/effects",
            "Draws a fading circle where you jump.",
            ModuleCategory.PAINT,
            new KeyBinding(GLFW.GLFW_KEY_UNKNOWN)
        );
        this.color = addSetting(new ColorSetting(
            "Color",
            ColorSetting.ColorValue.fromRgba(0xFFE9F7FF)
        ));
        this.size = addSetting(new SliderSetting("Size", 0.25, 5.0, 2.4, 0.05));
        this.duration = addSetting(new SliderSetting("Duration", 0.25, 5.0, 3.0, 0.05));
    }

    @Override
    protected void onEnable() {
        closeSubscriptions();
        circles.clear();
        wasOnGround = true;
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
        worldRenderSubscription = Events.WORLD_RENDER.subscribe(this::onWorldRender);
    }

    @Override
    protected void onDisable() {
        closeSubscriptions();
        circles.clear();
        wasOnGround = true;
    }

    private void onTick(ClientTickEvent event) {
        class_310 client = event.client();
        // Without a player or world, state resets so no stale circles linger.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            circles.clear();
            wasOnGround = true;
            return;
        }

        boolean onGround = client.field_1724.method_24828();
        // Leaving the ground marks a jump; place the circle just above the block surface
        if (wasOnGround && !onGround) {
            // Any change from grounded to airborne triggers, including walking off an edge; feet
            // at y 64.0 give 64.015, and so do feet at 64.5.
            circles.add(new JumpCircle(
                new class_243(
                    client.field_1724.method_23317(),
                    Math.floor(client.field_1724.method_23318()) + 0.015,
                    client.field_1724.method_23321()
                ),
                System.currentTimeMillis()
            ));
            // Drops the oldest circles first, by insertion order.
            while (circles.size() > MAX_CIRCLES) {
                circles.remove(0);
            }
        }

        wasOnGround = onGround;
        long now = System.currentTimeMillis();
        long maxAge = durationMillis();
        // Measured against the current Duration, so changing the setting takes effect on the next
        // tick.
        circles.removeIf(circle -> now - circle.startedAtMillis >= maxAge);
    }

    private void onWorldRender(WorldRenderEvent event) {
        if (circles.isEmpty()) {
            return;
        }

        class_1921 layer = WorldTexturedRenderLayers.getAdditiveTexturedQuads(CIRCLE_TEXTURE, false);
        class_4597.class_4598 consumers = event.consumers();
        class_4588 buffer = consumers.getBuffer(layer);
        class_4587 matrices = event.matrices();
        // Read once for the whole frame; the camera offset is folded into each vertex, so no
        // per-circle push or pop is needed.
        Matrix4f matrix = matrices.method_23760().method_23761();
        class_243 cameraPos = event.cameraPos();
        int baseColor = resolveColor();
        long now = System.currentTimeMillis();
        float maxAge = Math.max(1.0f, durationMillis());
        boolean drew = false;

        for (JumpCircle circle : circles) {
            float age = (now - circle.startedAtMillis) / maxAge;
            float progress = class_3532.method_15363(age, 0.0f, 1.0f);
            // Pruning runs only on ticks, so expired circles can still be in the list during a
            // frame.
            if (progress >= 1.0f) {
                continue;
            }

            // Grows linearly from zero: Size 2.4 gives an edge of 1.2 at progress 0.5.
            float scale = size.getValue().floatValue() * progress;
            // Quadratic fade that stays bright early: progress 0.5 gives 0.75 and 0.9 gives 0.19.
            float alpha = 1.0f - progress * progress;
            emitGroundQuad(buffer, matrix, cameraPos, circle.position, scale, withAlpha(baseColor, alpha));
            drew = true;
        }

        if (drew) {
            // Flushes the layer only when at least one quad was written.
            consumers.method_22994(layer);
        }
    }

    private int resolveColor() {
        ColorSetting.ColorValue value = color.getValue();
        return value == null ? color.getDefaultValue().toRgba() : value.toRgba();
    }

    private long durationMillis() {
        return Math.max(1L, Math.round(duration.getValue().doubleValue() * 1000.0));
    }

    private static void emitGroundQuad(
        class_4588 buffer,
        Matrix4f matrix,
        class_243 cameraPos,
        class_243 position,
        float size,
        int rgba
    ) {
        float half = size * 0.5f;
        // Subtracts in double before casting, so the float offsets stay small near the camera.
        float x = (float) (position.field_1352 - cameraPos.field_1352);
        float y = (float) (position.field_1351 - cameraPos.field_1351);
        float z = (float) (position.field_1350 - cameraPos.field_1350);
        // Four corners on a horizontal plane at constant y around the centre, with UVs covering
        // the whole texture.
        vertex(buffer, matrix, x - half, y, z - half, 0.0f, 0.0f, rgba);
        vertex(buffer, matrix, x - half, y, z + half, 0.0f, 1.0f, rgba);
        vertex(buffer, matrix, x + half, y, z + half, 1.0f, 1.0f, rgba);
        vertex(buffer, matrix, x + half, y, z - half, 1.0f, 0.0f, rgba);
    }

    /**
     * Unpacks alpha from the top byte, then red, green and blue.
     */
    private static void vertex(class_4588 buffer, Matrix4f matrix, float x, float y, float z, float u, float v, int rgba) {
        buffer.method_22918(matrix, x, y, z)
            .method_22913(u, v)
            .method_1336((rgba >> 16) & 0xFF, (rgba >> 8) & 0xFF, rgba & 0xFF, (rgba >>> 24) & 0xFF);
    }

    /**
     * Multiplies the color's existing alpha by the clamped factor, keeping the RGB bits unchanged.
     */
    private static int withAlpha(int color, float alpha) {
        int baseAlpha = (color >>> 24) & 0xFF;
        int alphaValue = class_3532.method_15340(Math.round(baseAlpha * class_3532.method_15363(alpha, 0.0f, 1.0f)), 0, 255);
        return (alphaValue << 24) | (color & 0x00FFFFFF);
    }

    private void closeSubscriptions() {
        closeQuietly(tickSubscription);
        closeQuietly(worldRenderSubscription);
        tickSubscription = null;
        worldRenderSubscription = null;
    }

    /**
     * Ignores close failures so both subscriptions are still released and the fields reset.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Takeoff point and time of a circle; its age is always derived from startedAtMillis.
     */
    @Environment(EnvType.CLIENT)
    private record JumpCircle(class_243 position, long startedAtMillis) {
    }
}
