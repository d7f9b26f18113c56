/*
 * Spawns short-lived glowing billboards at the point where the player starts an attack on a living
 * entity under the crosshair. A client-tick handler spots each new press of the attack key and
 * records a HitBubble with its position and timestamp. It caps the list at 32 by dropping the
 * oldest entries and prunes bubbles older than the Duration setting. A world-render handler,
 * subscribed alongside it in onEnable, reads the same list and turns each bubble's age into a 0..1
 * progress that drives growth, fade and spin, emitting one camera-facing additive quad per bubble.
 * onDisable closes both subscriptions and clears the list.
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
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class HitBubblesModule extends Module {
    private static final class_2960 BUBBLE_TEXTURE = class_2960.method_60655("anomatweaks", "textures/world/bubble.png");
    /**
     * Cap on live bubbles; on overflow the entries added earliest, at index 0, are dropped first.
     */
    private static final int MAX_BUBBLES = 32;

    private final ColorSetting color;
    private final SliderSetting size;
    private final SliderSetting duration;
    /**
     * Copy-on-write, so the render loop iterates a snapshot while the tick handler adds, trims and
     * prunes entries.
     */
    private final List<HitBubble> bubbles = new CopyOnWriteArrayList<HitBubble>();

    private AutoCloseable tickSubscription;
    private AutoCloseable worldRenderSubscription;
    /**
     * Attack-key state from the previous tick, so holding the key spawns one bubble per press
     * rather than one per tick.
     */
    private boolean lastAttackKeyPressed;

    public HitBubblesModule() {
        super(
            "Hit Bubbles",
            "anomatweaks:icons/module/effects",
            "Spawns a glowing bubble where you click a living target.",
            ModuleCategory.PAINT,
            new KeyBinding(GLFW.GLFW_KEY_UNKNOWN)
        );
        this.color = addSetting(new ColorSetting(
            "Color",
            ColorSetting.ColorValue.fromRgba(0xFFE9F7FF)
        ));
        this.size = addSetting(new SliderSetting("Size", 0.25, 4.0, 2.0, 0.05));
        this.duration = addSetting(new SliderSetting("Duration", 0.25, 5.0, 3.0, 0.05));
    }

    @Override
    protected void onEnable() {
        // Closing first keeps a repeated enable from leaving two live subscriptions per event.
        closeSubscriptions();
        bubbles.clear();
        lastAttackKeyPressed = false;
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
        worldRenderSubscription = Events.WORLD_RENDER.subscribe(this::onWorldRender);
    }

    @Override
    protected void onDisable() {
        closeSubscriptions();
        bubbles.clear();
        lastAttackKeyPressed = false;
    }

    private void onTick(ClientTickEvent event) {
        class_310 client = event.client();
        // With no player, world or options there is nothing to hit, so state is reset and the
        // first press after they return counts as a fresh one.
        if (client == null || client.field_1724 == null || client.field_1687 == null || client.field_1690 == null) {
            bubbles.clear();
            lastAttackKeyPressed = false;
            return;
        }

        boolean attackKeyPressed = client.field_1690.field_1886.method_1434();
        // Rising edge only: pressed this tick and not pressed last tick.
        if (attackKeyPressed && !lastAttackKeyPressed) {
            class_1309 target = getTarget(client);
            if (target != null) {
                bubbles.add(new HitBubble(getHitPosition(client, target), System.currentTimeMillis()));
                while (bubbles.size() > MAX_BUBBLES) {
                    bubbles.remove(0);
                }
            }
        }

        lastAttackKeyPressed = attackKeyPressed;
        long now = System.currentTimeMillis();
        long maxAge = durationMillis();
        // Ages are checked against the current setting, so shortening Duration removes older
        // bubbles on the next tick; at 3.0 seconds a bubble lives 3000 ms.
        bubbles.removeIf(bubble -> now - bubble.startedAtMillis >= maxAge);
    }

    private class_1309 getTarget(class_310 client) {
        class_239 result = client.field_1765;
        // Only an entity hit in the current crosshair result qualifies; block hits and misses give
        // null.
        if (!(result instanceof class_3966 entityHitResult) || result.method_17783() != class_239.class_240.field_1331) {
            return null;
        }

        class_1297 entity = entityHitResult.method_17782();
        // Excludes the player itself and entities that are no longer alive.
        if (entity instanceof class_1309 livingEntity && entity != client.field_1724 && entity.method_5805()) {
            return livingEntity;
        }
        return null;
    }

    private class_243 getHitPosition(class_310 client, class_1309 target) {
        class_239 result = client.field_1765;
        if (result instanceof class_3966 entityHitResult && result.method_17783() == class_239.class_240.field_1331) {
            return entityHitResult.method_17784();
        }
        // Fallback when the crosshair result is no longer an entity hit: the target's horizontal
        // centre at half its height.
        return new class_243(target.method_23317(), target.method_23318() + target.method_17682() * 0.5, target.method_23321());
    }

    private void onWorldRender(WorldRenderEvent event) {
        if (bubbles.isEmpty()) {
            return;
        }

        class_310 client = event.client();
        if (client == null || client.field_1773 == null || client.field_1773.method_19418() == null) {
            return;
        }

        class_1921 layer = WorldTexturedRenderLayers.getAdditiveTexturedQuads(BUBBLE_TEXTURE, false);
        class_4597.class_4598 consumers = event.consumers();
        class_4588 buffer = consumers.getBuffer(layer);
        class_4184 camera = client.field_1773.method_19418();
        class_243 cameraPos = event.cameraPos();
        class_4587 matrices = event.matrices();
        int baseColor = resolveColor();
        long now = System.currentTimeMillis();
        float maxAge = Math.max(1.0f, durationMillis());
        boolean drew = false;

        for (HitBubble bubble : bubbles) {
            float age = (now - bubble.startedAtMillis) / maxAge;
            float progress = class_3532.method_15363(age, 0.0f, 1.0f);
            // Pruning runs only on ticks, so a bubble past its duration can still be in the list
            // during a frame.
            if (progress >= 1.0f) {
                continue;
            }

            // Grows from 18% to 100% of Size: with Size 2.0, progress 0 gives 0.36 and progress
            // 0.5 gives 2.0 × 0.59 = 1.18.
            float scale = size.getValue().floatValue() * (0.18f + progress * 0.82f);
            // Fades faster than linearly: progress 0.5 gives 0.5 × 0.875 = 0.4375 of the base
            // alpha.
            float alpha = (1.0f - progress) * (1.0f - progress * 0.25f);
            // 0.1 degrees per millisecond, or 100 degrees a second, whatever the Duration.
            float rotation = (now - bubble.startedAtMillis) * 0.1f;
            renderBubble(matrices, buffer, camera, cameraPos, bubble.position, scale, rotation, withAlpha(baseColor, alpha));
            drew = true;
        }

        // Flushes the additive layer at once, and only when at least one quad was written.
        if (drew) {
            consumers.method_22994(layer);
        }
    }

    private void renderBubble(
        class_4587 matrices,
        class_4588 buffer,
        class_4184 camera,
        class_243 cameraPos,
        class_243 position,
        float scale,
        float rotation,
        int color
    ) {
        // Push and pop in try/finally keep the shared matrix stack balanced even if emitting
        // throws.
        matrices.method_22903();
        try {
            // Offsets by the camera position so the quad is placed relative to the camera rather
            // than in absolute world coordinates.
            matrices.method_22904(position.field_1352 - cameraPos.field_1352, position.field_1351 - cameraPos.field_1351, position.field_1350 - cameraPos.field_1350);
            // Face the camera, then spin the quad in its own plane
            matrices.method_22907(camera.method_23767());
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rotation));
            emitQuad(buffer, matrices.method_23760().method_23761(), scale, color);
        } finally {
            matrices.method_22909();
        }
    }

    private int resolveColor() {
        ColorSetting.ColorValue value = color.getValue();
        // Falls back to the setting's default when no value is set.
        return value == null ? color.getDefaultValue().toRgba() : value.toRgba();
    }

    private long durationMillis() {
        // Converts seconds to milliseconds, with a floor of 1 ms so age divisions never divide by
        // zero.
        return Math.max(1L, Math.round(duration.getValue().doubleValue() * 1000.0));
    }

    /**
     * Square with edge length size, centred on the local origin in the XY plane, with corners
     * mapped to the full texture.
     */
    private static void emitQuad(class_4588 buffer, Matrix4f matrix, float size, int rgba) {
        float half = size * 0.5f;
        vertex(buffer, matrix, -half, half, 0.0f, 0.0f, rgba);
        vertex(buffer, matrix, -half, -half, 0.0f, 1.0f, rgba);
        vertex(buffer, matrix, half, -half, 1.0f, 1.0f, rgba);
        vertex(buffer, matrix, half, half, 1.0f, 0.0f, rgba);
    }

    private static void vertex(class_4588 buffer, Matrix4f matrix, float x, float y, float u, float v, int rgba) {
        // Unpacks the int with alpha in the top byte, followed by red, green and blue.
        buffer.method_22918(matrix, x, y, 0.0f)
            .method_22913(u, v)
            .method_1336((rgba >> 16) & 0xFF, (rgba >> 8) & 0xFF, rgba & 0xFF, (rgba >>> 24) & 0xFF);
    }

    /**
     * Scales the color's own alpha instead of replacing it: an alpha byte of 255 at factor 0.4375
     * gives round(111.56) = 112.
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
     * Swallows close failures so one failing subscription can't stop the other from being closed
     * or the fields from being reset.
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
     * Spawn point and spawn time of a bubble; its age is always derived from startedAtMillis.
     */
    @Environment(EnvType.CLIENT)
    private record HitBubble(class_243 position, long startedAtMillis) {
    }
}
