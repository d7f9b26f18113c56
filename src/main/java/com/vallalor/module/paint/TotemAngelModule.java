/*
 * Draws a short-lived translucent figure made of six boxes, rising from where a player stood, each
 * time a pop is reported while the module is enabled. Reports enter through the static
 * handleTotemPop or handleLocalTotemAnimation, which look up the registered instance and call
 * recordPop. recordPop filters repeats through recentPops and appends a TotemGhost snapshot to
 * ghosts. The tick subscription expires ghosts older than the Duration setting and forgets pop
 * stamps older than a second. The render subscription draws every remaining ghost with a cubic
 * ease-out rise and a quadratic fade, and both subscriptions exist only between onEnable and
 * onDisable.
 */
package com.vallalor.module.paint;

import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.Modules;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.render.world.WorldRenderLayers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_9334;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class TotemAngelModule extends com.vallalor.module.Module {
    /**
     * Cap on live ghosts; recordPop drops the oldest entries once more than this are stored.
     */
    private static final int MAX_GHOSTS = 18;
    private static final class_1921 FILL_LAYER = WorldRenderLayers.getPositionColorQuads(false);
    private static final class_1921 OUTLINE_LAYER = WorldRenderLayers.getLines(1.35F, false);

    private final ColorSetting effectColor = addSetting(new ColorSetting("Color",
            ColorSetting.ColorValue.fromRgba(0xFF83A6E8)));
    private final SliderSetting riseHeight = addSetting(new SliderSetting("Rise Height", 0.2D, 5.0D, 1.6D, 0.1D));
    private final SliderSetting duration = addSetting(new SliderSetting("Duration", 0.2D, 4.0D, 1.7D, 0.1D));
    /**
     * Copy-on-write, so the render loop walks a snapshot and removals made by onTick or recordPop
     * never disturb an iteration already in progress.
     */
    private final List<TotemGhost> ghosts = new CopyOnWriteArrayList<>();
    /**
     * Last reported pop time per player UUID, in wall-clock milliseconds; written by
     * isDuplicatePop and pruned by onTick.
     */
    private final Map<UUID, Long> recentPops = new HashMap<>();
    /**
     * Handles returned by Events subscribe calls; closeSubscriptions closes and nulls both.
     */
    private AutoCloseable renderSubscription;
    private AutoCloseable tickSubscription;

    public TotemAngelModule() {
        super("Totem Pop", "anomatweaks:icons/module/target_hud",
                "Shows a rising player-shaped ghost when a totem pops.", ModuleCategory.PAINT,
                new KeyBinding(-1));
    }

    @Override
    protected void onEnable() {
        // Closing any earlier handles first means a repeated enable cannot leave a second pair of
        // listeners attached.
        closeSubscriptions();
        recentPops.clear();
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
        renderSubscription = Events.WORLD_RENDER.subscribe(this::onWorldRender);
    }

    @Override
    protected void onDisable() {
        closeSubscriptions();
        // onEnable does not clear ghosts, so they are dropped here to keep a later enable from
        // drawing stale ones.
        ghosts.clear();
        recentPops.clear();
    }

    /**
     * Callers need not check state: reports are silently ignored when no instance is registered or
     * it is disabled.
     */
    public static void handleTotemPop(class_1657 player) {
        TotemAngelModule module = Modules.get(TotemAngelModule.class);
        if (module == null || !module.isEnabled()) {
            return;
        }
        module.recordPop(player);
    }

    /*
     * Local totem activation treated as a pop of the local player; the shared dedupe
     * collapses it with any other report of the same pop.
     */
    public static void handleLocalTotemAnimation(class_1799 stack) {
        // Only stacks accepted by isDeathProtector count as a pop of the local player.
        if (!isDeathProtector(stack)) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return;
        }
        handleTotemPop(mc.field_1724);
    }

    private void recordPop(class_1657 player) {
        class_310 mc = class_310.method_1551();
        // isDuplicatePop is evaluated last, so a pop time is stamped only when the player and
        // client state are present.
        if (player == null || mc == null || mc.field_1687 == null || isDuplicatePop(player)) {
            return;
        }

        // Each coordinate blends the player's previous-tick field with its current value by the
        // partial tick progress, so the ghost starts where the player is being drawn this frame.
        float tickProgress = mc.method_61966().method_60637(false);
        class_243 position = new class_243(
                class_3532.method_16436(tickProgress, player.field_6038, player.method_23317()),
                class_3532.method_16436(tickProgress, player.field_5971, player.method_23318()),
                class_3532.method_16436(tickProgress, player.field_5989, player.method_23321()));
        // The wall-clock start time is what both onTick expiry and render progress are measured
        // against.
        ghosts.add(new TotemGhost(position, player.field_6283, player.method_5715(), System.currentTimeMillis()));
        // The oldest ghosts sit at index 0, so adding a 19th removes the first one added.
        while (ghosts.size() > MAX_GHOSTS) {
            ghosts.remove(0);
        }
    }

    private void onTick(ClientTickEvent event) {
        long now = System.currentTimeMillis();
        // Duration is in seconds; the default 1.7 becomes a 1700 ms lifetime.
        long lifetime = (long) (duration.getValue().doubleValue() * 1000.0D);
        ghosts.removeIf(ghost -> now - ghost.startTime > lifetime);
        // Stamps live one second, longer than the 250 ms duplicate window, so pruning never
        // removes one the dedupe check still needs.
        recentPops.entrySet().removeIf(entry -> now - entry.getValue() > 1000L);
    }

    private void onWorldRender(WorldRenderEvent event) {
        if (ghosts.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // The 1 ms floor keeps the progress division finite; the slider minimum of 0.2 s already
        // yields 200 ms.
        float totalTime = Math.max(1.0F, (float) (duration.getValue().doubleValue() * 1000.0D));
        class_243 cameraPos = event.cameraPos();
        class_4587 matrices = event.matrices();
        class_4597.class_4598 consumers = event.consumers();
        class_4588 fillBuffer = consumers.getBuffer(FILL_LAYER);
        class_4588 outlineBuffer = consumers.getBuffer(OUTLINE_LAYER);
        int baseColor = resolveEffectColor();

        for (TotemGhost ghost : ghosts) {
            // Example: 850 ms into a 1700 ms lifetime gives progress 0.5; the clamp holds it at 1
            // for a ghost not yet expired by onTick.
            float progress = class_3532.method_15363((now - ghost.startTime) / totalTime, 0.0F, 1.0F);
            // Cubic ease-out: progress 0.5 gives 1 - 0.125 = 0.875, so with the default height 1.6
            // the ghost has risen 1.4 blocks.
            float eased = 1.0F - (float) Math.pow(1.0D - progress, 3.0D);
            float rise = (float) (riseHeight.getValue().doubleValue() * eased);
            // Quadratic fade: progress 0.5 gives 0.25, so the fill uses 0.065 and the outline
            // 0.205 of the base alpha.
            float alpha = (1.0F - progress) * (1.0F - progress);
            int fillColor = withAlpha(baseColor, alpha * 0.26F);
            int outlineColor = withAlpha(baseColor, alpha * 0.82F);
            renderGhost(matrices, fillBuffer, outlineBuffer, ghost, cameraPos, rise, fillColor, outlineColor);
        }
        // Both layers are passed to method_22994 once, after every ghost has been written into the
        // shared buffers.
        consumers.method_22994(FILL_LAYER);
        consumers.method_22994(OUTLINE_LAYER);
    }

    private void renderGhost(class_4587 matrices, class_4588 fill, class_4588 outline,
                             TotemGhost ghost, class_243 cameraPos, float rise,
                             int fillColor, int outlineColor) {
        // The finally block's method_22909 pairs with this method_22903, so the matrix stack is
        // restored even if drawing throws.
        matrices.method_22903();
        try {
            // Translation is relative to the camera position, with the eased rise added on the
            // vertical axis.
            matrices.method_22904(
                    ghost.position.field_1352 - cameraPos.field_1352,
                    ghost.position.field_1351 - cameraPos.field_1351 + rise,
                    ghost.position.field_1350 - cameraPos.field_1350);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-ghost.bodyYaw));
            // A sneaking ghost is lowered by 0.1 and tilted 7 degrees.
            if (ghost.sneaking) {
                matrices.method_46416(0.0F, -0.1F, 0.0F);
                matrices.method_22907(class_7833.field_40714.rotationDegrees(7.0F));
            }

            // In local units: torso 0.75 to 1.42, head 1.42 to 1.86, arms 0.25 to 0.44 out on each
            // side, legs 0.02 to 0.75, giving a figure about 1.86 tall.
            drawBodyPart(matrices, fill, outline, -0.24F, 0.75F, -0.13F, 0.24F, 1.42F, 0.13F, fillColor, outlineColor);
            drawBodyPart(matrices, fill, outline, -0.23F, 1.42F, -0.23F, 0.23F, 1.86F, 0.23F, fillColor, outlineColor);
            drawBodyPart(matrices, fill, outline, -0.44F, 0.76F, -0.12F, -0.25F, 1.40F, 0.12F, fillColor, outlineColor);
            drawBodyPart(matrices, fill, outline, 0.25F, 0.76F, -0.12F, 0.44F, 1.40F, 0.12F, fillColor, outlineColor);
            drawBodyPart(matrices, fill, outline, -0.23F, 0.02F, -0.11F, -0.03F, 0.75F, 0.11F, fillColor, outlineColor);
            drawBodyPart(matrices, fill, outline, 0.03F, 0.02F, -0.11F, 0.23F, 0.75F, 0.11F, fillColor, outlineColor);
        } finally {
            matrices.method_22909();
        }
    }

    private static void drawBodyPart(class_4587 matrices, class_4588 fill, class_4588 outline,
                                     float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                                     int fillColor, int outlineColor) {
        // The matrix is read once, so the fill and the outline of a box share the same transform.
        Matrix4f matrix = matrices.method_23760().method_23761();
        emitBox(fill, matrix, minX, minY, minZ, maxX, maxY, maxZ, fillColor);
        emitOutline(outline, matrix, minX, minY, minZ, maxX, maxY, maxZ, outlineColor);
    }

    private static void emitBox(class_4588 buffer, Matrix4f matrix,
                                float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                                int color) {
        // Six faces of four corners each, in the order minZ, maxZ, minX, maxX, top, bottom, giving
        // 24 fill vertices per box.
        emitQuad(buffer, matrix, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, color);
        emitQuad(buffer, matrix, maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, color);
        emitQuad(buffer, matrix, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, color);
        emitQuad(buffer, matrix, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, color);
        emitQuad(buffer, matrix, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ, color);
        emitQuad(buffer, matrix, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ, color);
    }

    private static void emitOutline(class_4588 buffer, Matrix4f matrix,
                                    float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                                    int color) {
        // Twelve edges: four around minY, four around maxY, then the four verticals.
        emitLine(buffer, matrix, minX, minY, minZ, maxX, minY, minZ, color);
        emitLine(buffer, matrix, maxX, minY, minZ, maxX, minY, maxZ, color);
        emitLine(buffer, matrix, maxX, minY, maxZ, minX, minY, maxZ, color);
        emitLine(buffer, matrix, minX, minY, maxZ, minX, minY, minZ, color);
        emitLine(buffer, matrix, minX, maxY, minZ, maxX, maxY, minZ, color);
        emitLine(buffer, matrix, maxX, maxY, minZ, maxX, maxY, maxZ, color);
        emitLine(buffer, matrix, maxX, maxY, maxZ, minX, maxY, maxZ, color);
        emitLine(buffer, matrix, minX, maxY, maxZ, minX, maxY, minZ, color);
        emitLine(buffer, matrix, minX, minY, minZ, minX, maxY, minZ, color);
        emitLine(buffer, matrix, maxX, minY, minZ, maxX, maxY, minZ, color);
        emitLine(buffer, matrix, maxX, minY, maxZ, maxX, maxY, maxZ, color);
        emitLine(buffer, matrix, minX, minY, maxZ, minX, maxY, maxZ, color);
    }

    private static void emitQuad(class_4588 buffer, Matrix4f matrix,
                                 float x1, float y1, float z1, float x2, float y2, float z2,
                                 float x3, float y3, float z3, float x4, float y4, float z4, int color) {
        // The color is packed as ARGB; the unsigned shift reads alpha from the top byte.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int a = (color >>> 24) & 0xFF;
        buffer.method_22918(matrix, x1, y1, z1).method_1336(r, g, b, a);
        buffer.method_22918(matrix, x2, y2, z2).method_1336(r, g, b, a);
        buffer.method_22918(matrix, x3, y3, z3).method_1336(r, g, b, a);
        buffer.method_22918(matrix, x4, y4, z4).method_1336(r, g, b, a);
    }

    private static void emitLine(class_4588 buffer, Matrix4f matrix,
                                 float x1, float y1, float z1, float x2, float y2, float z2, int color) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        // The 0.0001 floor prevents division by zero on a zero-length edge; both vertices receive
        // the same unit direction through method_22914.
        float length = Math.max(0.0001F, class_3532.method_15355(dx * dx + dy * dy + dz * dz));
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int a = (color >>> 24) & 0xFF;
        buffer.method_22918(matrix, x1, y1, z1).method_1336(r, g, b, a)
                .method_22914(dx / length, dy / length, dz / length);
        buffer.method_22918(matrix, x2, y2, z2).method_1336(r, g, b, a)
                .method_22914(dx / length, dy / length, dz / length);
    }

    /**
     * Nulling the handles makes a second call a no-op for subscriptions already closed.
     */
    private void closeSubscriptions() {
        closeQuietly(renderSubscription);
        closeQuietly(tickSubscription);
        renderSubscription = null;
        tickSubscription = null;
    }

    /**
     * Exceptions from close are swallowed, so a failing render handle still lets the tick handle
     * be closed.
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

    // Records the pop time per player; a second pop within 250 ms counts as the same one.
    private boolean isDuplicatePop(class_1657 player) {
        UUID uuid = player.method_5667();
        long now = System.currentTimeMillis();
        Long previous = recentPops.put(uuid, now);
        // The stamp is overwritten even for duplicates, so a chain of reports each under 250 ms
        // apart keeps collapsing into the first.
        return previous != null && now - previous < 250L;
    }

    private int resolveEffectColor() {
        ColorSetting.ColorValue value = effectColor.getValue();
        // A null setting value falls back to the setting's default color.
        return value == null ? effectColor.getDefaultValue().toRgba() : value.toRgba();
    }

    private static int withAlpha(int color, float alpha) {
        // Scales the existing alpha rather than replacing it: withAlpha(0xFF83A6E8, 0.5) rounds
        // 127.5 to 128 and returns 0x8083A6E8.
        int a = class_3532.method_15340(Math.round(((color >>> 24) & 0xFF) * class_3532.method_15363(alpha, 0.0F, 1.0F)),
                0, 255);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    private static boolean isDeathProtector(class_1799 stack) {
        // Empty stacks are rejected; otherwise the stack must match item field_8288 or carry
        // component field_54274.
        return stack != null && !stack.method_7960()
                && (stack.method_31574(class_1802.field_8288) || stack.method_57826(class_9334.field_54274));
    }

    @Environment(EnvType.CLIENT)
    private static final class TotemGhost {
        final class_243 position;
        final float bodyYaw;
        final boolean sneaking;
        final long startTime;

        private TotemGhost(class_243 position, float bodyYaw, boolean sneaking, long startTime) {
            this.position = position;
            this.bodyYaw = bodyYaw;
            this.sneaking = sneaking;
            this.startTime = startTime;
        }
    }
}
