/*
 * Draws markers in the world while the local player holds one of seven recognised items, and
 * recolors them when other players fall inside. Enabling subscribes handleWorldRender to world
 * render events, and disabling closes that subscription. On each frame the handler picks the held
 * item, with the main hand checked first, and runs exactly one branch chosen by the settings. That
 * branch either simulates a throw step by step to find an impact point or centers on the player,
 * then draws a 90-segment circle or a cube. Player classification into none, friend and enemy is
 * merged with enemy ranking highest, and enemy turns the marker opaque red.
 */
package com.vallalor.module.player;

import com.vallalor.event.Events;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.client.FriendsModule;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.world.WorldRenderContext;
import com.vallalor.render.world.WorldRenderLayers;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_12247;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class FTHelperModule extends com.vallalor.module.Module {
    /**
     * Byte size handed to the layer builder below for the circle line buffer.
     */
    private static final int LINE_BUFFER_SIZE_BYTES = 1024;
    /**
     * Line pipeline with culling, depth testing and depth writes all off, so circle lines are
     * drawn regardless of terrain in front of them, and blended with the LIGHTNING function.
     */
    private static final com.mojang.blaze3d.pipeline.RenderPipeline LINE_PIPELINE = class_10799.method_67887(
            RenderPipeline.builder(class_10799.field_56860)
                    .withLocation(class_2960.method_60655("anomatweaks", "fthelper_lines"))
                    .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_29344)
                    .withCull(false)
                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                    .withDepthWrite(false)
                    .withBlend(BlendFunction.LIGHTNING)
                    .build()
    );
    /**
     * Layer over LINE_PIPELINE; handleWorldRender asks the event's consumers for this layer to get
     * the vertex buffer that drawCircle writes into.
     */
    private static final class_1921 LINE_LAYER = class_1921.method_75940(
            "fthelper_lines",
            class_12247.method_75927(LINE_PIPELINE).method_75929(LINE_BUFFER_SIZE_BYTES).method_75937().method_75938()
    );

    /**
     * Each projection switch gates one branch of handleWorldRender, and the paired color supplies
     * that marker's RGB; withAlpha later replaces its alpha byte.
     */
    private final SwitchSetting potionProjection;
    private final ColorSetting potionColor;
    private final SwitchSetting snowballProjection;
    private final ColorSetting snowballColor;
    private final SwitchSetting enderEyeProjection;
    private final ColorSetting enderEyeColor;
    private final SwitchSetting sugarProjection;
    private final ColorSetting sugarColor;
    private final SwitchSetting fireChargeProjection;
    private final ColorSetting fireChargeColor;
    private final SwitchSetting trapkaProjection;
    private final ColorSetting trapkaColor;
    /**
     * Only the Trapka cube reads this switch; circles are always outlines.
     */
    private final SwitchSetting fill;

    /**
     * Handle returned by Events.WORLD_RENDER.subscribe; null whenever no subscription is held.
     */
    private AutoCloseable worldRenderSubscription;

    public FTHelperModule() {
        super(
                "FTHelper",
                "anomatweaks:icons/module/quick_respawn",
                "Shows landing circles for throwable and radius-based utility items.",
                ModuleCategory.PLAYER,
                new KeyBinding()
        );
        // Default colors are packed with alpha in the top byte, which withAlpha overwrites before
        // drawing.
        this.potionProjection = addSetting(new SwitchSetting("Potion Projection", true));
        this.potionColor = addSetting(new ColorSetting("Potion Color", ColorSetting.ColorValue.fromRgba(0xFF78DC78)));
        this.snowballProjection = addSetting(new SwitchSetting("Snowball Projection", true));
        this.snowballColor = addSetting(new ColorSetting("Snowball Color", ColorSetting.ColorValue.fromRgba(0xFF78B4FF)));
        this.enderEyeProjection = addSetting(new SwitchSetting("Ender Eye Projection", true));
        this.enderEyeColor = addSetting(new ColorSetting("Ender Eye Color", ColorSetting.ColorValue.fromRgba(0xFFD278FF)));
        this.sugarProjection = addSetting(new SwitchSetting("Sugar Projection", true));
        this.sugarColor = addSetting(new ColorSetting("Sugar Color", ColorSetting.ColorValue.fromRgba(0xFFFFC878)));
        this.fireChargeProjection = addSetting(new SwitchSetting("Fire Charge Projection", true));
        this.fireChargeColor = addSetting(new ColorSetting("Fire Charge Color", ColorSetting.ColorValue.fromRgba(0xFFFF8C50)));
        this.trapkaProjection = addSetting(new SwitchSetting("Trapka Projection", true));
        this.trapkaColor = addSetting(new ColorSetting("Trapka Color", ColorSetting.ColorValue.fromRgba(0xFF8B4513)));
        this.fill = addSetting(new SwitchSetting("Fill", true));
    }

    @Override
    protected void onEnable() {
        // Dropping any earlier handle first keeps a repeated enable from leaving two render
        // subscriptions active.
        unsubscribe();
        worldRenderSubscription = Events.WORLD_RENDER.subscribe(this::handleWorldRender);
    }

    @Override
    protected void onDisable() {
        unsubscribe();
    }

    /**
     * Exceptions from close are swallowed and the field is cleared anyway, so calling this twice
     * or while unsubscribed is a no-op.
     */
    private void unsubscribe() {
        if (worldRenderSubscription == null) {
            return;
        }

        try {
            worldRenderSubscription.close();
        } catch (Exception ignored) {
        }

        worldRenderSubscription = null;
    }

    /**
     * Per-frame entry point: checks client state, resolves the held item, then runs the first
     * matching enabled branch and returns, so at most one marker is drawn per frame.
     */
    private void handleWorldRender(WorldRenderEvent event) {
        class_310 client = event.client();
        // The frame is skipped unless the world, the player and field_1773 are all present; later
        // helpers read the world and player without null checks.
        if (client.field_1687 == null || client.field_1724 == null || client.field_1773 == null) {
            return;
        }

        // Null means neither hand holds a supported item, so nothing is drawn.
        net.minecraft.class_1792 item = resolveActiveItem(client.field_1724);
        if (item == null) {
            return;
        }

        class_243 cameraPos = event.cameraPos();
        Matrix4f positionMatrix = event.positionMatrix();
        // These buffers and layers are fetched on every frame before any branch is chosen; the two
        // box layers are only used by the Trapka branch.
        class_4588 lineBuffer = event.consumers().method_73477(LINE_LAYER);
        WorldRenderContext context = WorldRenderContext.from(event);
        class_1921 fillLayer = WorldRenderLayers.getPositionColorQuads(true);
        class_1921 outlineLayer = WorldRenderLayers.getLines(3.0f, true);

        // Potion branch: pitch raised by 20 degrees, launch speed 0.5 and gravity 0.05 per step,
        // radius-4 circle. With the switch off, a held potion matches no later branch and nothing
        // is drawn.
        if (potionProjection.getValue() && isThrowablePotion(item)) {
            class_239 hit = traceProjectile(client.field_1724, event.tickDelta(), -20.0f, 0.5f, 0.05f, true);
            class_243 center = getImpactPosition(hit);
            if (center != null) {
                drawCircle(lineBuffer, positionMatrix, cameraPos, center, 4.0f, markPotionDanger(hit, withAlpha(potionColor.getValue().toRgba(), 200), client));
            }
            return;
        }

        // Same tracing with speed 1.5 and gravity 0.03; the circle has radius 7, and the same
        // radius is used to look for players around the impact point.
        if (snowballProjection.getValue() && item == class_1802.field_8543) {
            class_239 hit = traceProjectile(client.field_1724, event.tickDelta(), 0.0f, 1.5f, 0.03f, true);
            class_243 center = getImpactPosition(hit);
            if (center != null) {
                drawCircle(lineBuffer, positionMatrix, cameraPos, center, 7.0f, markRedIfEntity(center, 7.0f, withAlpha(snowballColor.getValue().toRgba(), 200), client));
            }
            return;
        }

        // The ender eye, sugar and fire charge branches need no trace; each draws a radius-10
        // circle at the player's floored feet level.
        if (item == class_1802.field_8449 && enderEyeProjection.getValue()) {
            class_243 center = getPlayerCenter(client.field_1724);
            if (center != null) {
                drawCircle(lineBuffer, positionMatrix, cameraPos, center, 10.0f, markRedIfEntity(center, 10.0f, withAlpha(enderEyeColor.getValue().toRgba(), 200), client));
            }
            return;
        }

        if (item == class_1802.field_8479 && sugarProjection.getValue()) {
            class_243 center = getPlayerCenter(client.field_1724);
            if (center != null) {
                drawCircle(lineBuffer, positionMatrix, cameraPos, center, 10.0f, markRedIfEntity(center, 10.0f, withAlpha(sugarColor.getValue().toRgba(), 200), client));
            }
            return;
        }

        if (item == class_1802.field_8814 && fireChargeProjection.getValue()) {
            class_243 center = getPlayerCenter(client.field_1724);
            if (center != null) {
                drawCircle(lineBuffer, positionMatrix, cameraPos, center, 10.0f, markRedIfEntity(center, 10.0f, withAlpha(fireChargeColor.getValue().toRgba(), 200), client));
            }
            return;
        }

        // The cube counts only players that canSeeTarget reports visible; the outline uses alpha
        // 200 and the fill alpha 85, both recolored by the same kind.
        if (item == class_1802.field_22021 && trapkaProjection.getValue()) {
            class_238 box = getTrapkaBox(client.field_1724, event.tickDelta());
            TargetPlayerKind kind = strongestKindInsideBox(client.field_1724, box, client);
            int outlineColor = applyTargetKindColor(withAlpha(trapkaColor.getValue().toRgba(), 200), kind);
            int fillColor = applyTargetKindColor(withAlpha(trapkaColor.getValue().toRgba(), 85), kind);

            // The fill is drawn before the outline so the edges sit over the translucent faces.
            if (fill.getValue()) {
                context.drawFilledBox(
                        event.matrices(),
                        fillLayer,
                        box,
                        fillColor
                );
            }

            context.drawBoxOutline(
                    event.matrices(),
                    outlineLayer,
                    box,
                    outlineColor
            );
        }
    }

    /**
     * The main hand wins: if it holds any supported item, the off hand is never inspected, even
     * when the main hand's switch is off.
     */
    private static net.minecraft.class_1792 resolveActiveItem(class_1657 player) {
        if (player == null) {
            return null;
        }

        class_1799 mainHand = player.method_6047();
        if (!mainHand.method_7960() && isSupportedHelperItem(mainHand.method_7909())) {
            return mainHand.method_7909();
        }

        class_1799 offHand = player.method_6079();
        if (!offHand.method_7960() && isSupportedHelperItem(offHand.method_7909())) {
            return offHand.method_7909();
        }

        return null;
    }

    /**
     * Seven items are recognised; the first two are the ones isThrowablePotion accepts.
     */
    private static boolean isSupportedHelperItem(net.minecraft.class_1792 item) {
        return item == class_1802.field_8436
                || item == class_1802.field_8150
                || item == class_1802.field_8543
                || item == class_1802.field_8449
                || item == class_1802.field_8479
                || item == class_1802.field_8814
                || item == class_1802.field_22021;
    }

    private static boolean isThrowablePotion(net.minecraft.class_1792 item) {
        return item == class_1802.field_8436 || item == class_1802.field_8150;
    }

    /**
     * Simulates a throw for at most 200 steps. Each step ray-traces blocks from the current to the
     * next position and, if requested, players whose kind is not NONE, with a 0.3 margin. Velocity
     * is then scaled by 0.99 and reduced by gravity; for the potion's first step a vertical speed
     * v becomes v*0.99-0.05. Returns the first non-miss hit, or null after 200 steps or once the
     * position drops below method_31607 of the player's level.
     */
    private static class_239 traceProjectile(
            class_1657 player,
            float tickDelta,
            float pitchOffset,
            float speed,
            float gravity,
            boolean includeEntityCollision
    ) {
        class_243 position = getThrowStartPosition(player);
        class_243 velocity = getThrowVelocity(player, tickDelta, pitchOffset, speed);

        for (int i = 0; i < 200; i++) {
            class_243 nextPosition = position.method_1019(velocity);
            class_239 blockHit = player.method_73183().method_17742(new class_3959(
                    position,
                    nextPosition,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348,
                    player
            ));

            class_3966 entityHit = includeEntityCollision
                    ? class_1675.method_37226(
                    player.method_73183(),
                    player,
                    position,
                    nextPosition,
                    createSearchBox(position, velocity),
                    entity -> entity instanceof class_1657 target && classifyTargetPlayer(target, player) != TargetPlayerKind.NONE,
                    0.3f
            )
                    : null;

            class_239 closestHit = pickClosestHit(position, blockHit, entityHit);
            // A non-null result can still be a miss, so the miss type is filtered before
            // returning.
            if (closestHit != null && closestHit.method_17783() != class_239.class_240.field_1333) {
                return closestHit;
            }

            position = nextPosition;
            velocity = velocity.method_1021(0.99f).method_1023(0.0, gravity, 0.0);

            // Checked after moving, so the step that crosses the lower bound has already been
            // traced once.
            if (position.field_1351 < player.method_73183().method_31607()) {
                break;
            }
        }

        return null;
    }

    /**
     * The start is the player's x and z with the y value from method_23320 lowered by 0.1.
     */
    private static class_243 getThrowStartPosition(class_1657 player) {
        return new class_243(
                player.method_23317(),
                player.method_23320() - 0.1f,
                player.method_23321()
        );
    }

    /**
     * Converts pitch and yaw from degrees to radians with 0.017453292. The pitch offset only
     * enters the vertical component, while x and z use the unmodified pitch. The vector is
     * normalised, scaled by speed, and the player's movement is added, with vertical movement
     * dropped when method_24828 is true.
     */
    private static class_243 getThrowVelocity(class_1657 player, float tickDelta, float pitchOffset, float speed) {
        float pitch = player.method_5695(tickDelta);
        float yaw = player.method_5705(tickDelta);
        float x = -class_3532.method_15374(yaw * 0.017453292f) * class_3532.method_15362(pitch * 0.017453292f);
        float y = -class_3532.method_15374((pitch + pitchOffset) * 0.017453292f);
        float z = class_3532.method_15362(yaw * 0.017453292f) * class_3532.method_15362(pitch * 0.017453292f);
        class_243 velocity = new class_243(x, y, z).method_1029().method_1021(speed);
        class_243 movement = player.method_60478();
        return velocity.method_1031(
                movement.field_1352,
                player.method_24828() ? 0.0 : movement.field_1351,
                movement.field_1350
        );
    }

    /**
     * Entity search area: the box covering this step's travel, padded by 1.0. For position
     * (0,64,0) and velocity (0.5,0,0) this gives (-1,63,-1) to (1.5,65,1).
     */
    private static class_238 createSearchBox(class_243 position, class_243 velocity) {
        return new class_238(position, position).method_18804(velocity).method_1014(1.0);
    }

    /**
     * Compares squared distances from the step origin; on a tie the entity hit is preferred.
     */
    private static class_239 pickClosestHit(class_243 origin, class_239 blockHit, class_3966 entityHit) {
        boolean hasBlockHit = blockHit != null && blockHit.method_17783() != class_239.class_240.field_1333;
        boolean hasEntityHit = entityHit != null && entityHit.method_17783() != class_239.class_240.field_1333;

        if (hasBlockHit && hasEntityHit) {
            double blockDistance = origin.method_1025(blockHit.method_17784());
            double entityDistance = origin.method_1025(entityHit.method_17784());
            return entityDistance <= blockDistance ? entityHit : blockHit;
        }

        if (hasEntityHit) {
            return entityHit;
        }

        if (hasBlockHit) {
            return blockHit;
        }

        return null;
    }

    /**
     * An entity hit keeps the hit's x and z but drops y to the bottom of the struck entity's box.
     * A block hit keeps the hit point. Both are lifted by 0.01.
     */
    private static class_243 getImpactPosition(class_239 hit) {
        if (hit == null) {
            return null;
        }

        if (hit instanceof class_3966 entityHit) {
            class_238 box = entityHit.method_17782().method_5829();
            return new class_243(entityHit.method_17784().field_1352, box.field_1322 + 0.01, entityHit.method_17784().field_1350);
        }

        class_243 pos = hit.method_17784();
        return new class_243(pos.field_1352, pos.field_1351 + 0.01, pos.field_1350);
    }

    /**
     * The y value is floored to the block level and lifted 0.01; a y of 64.7 gives 64.01.
     */
    private static class_243 getPlayerCenter(class_1657 player) {
        class_243 pos = player.method_73189();
        return new class_243(pos.field_1352, Math.floor(pos.field_1351) + 0.01, pos.field_1350);
    }

    /**
     * Cube 4 blocks wide centred on the player's block column. A position of (10.7, 64.3, -3.2)
     * gives center (10.5, 66.125, -3.5), spanning x 8.5 to 12.5, y 64.125 to 68.125 and z -5.5 to
     * -1.5.
     */
    private class_238 getTrapkaBox(class_1657 player, float tickDelta) {
        class_243 position = getInterpolatedPosition(player, tickDelta);
        double centerX = Math.floor(position.field_1352) + 0.5;
        double centerY = Math.floor(position.field_1351) + 0.5 + 1.625;
        double centerZ = Math.floor(position.field_1350) + 0.5;
        double halfSize = 2.0;

        return new class_238(
                centerX - halfSize,
                centerY - halfSize,
                centerZ - halfSize,
                centerX + halfSize,
                centerY + halfSize,
                centerZ + halfSize
        );
    }

    /**
     * Flat ring at the center's height, built from 90 chords of 4 degrees each. Coordinates are
     * taken relative to the camera before being transformed by the matrix.
     */
    private static void drawCircle(class_4588 buffer, Matrix4f matrix, class_243 cameraPos, class_243 center, float radius, int color) {
        int segments = 90;
        double step = (Math.PI * 2.0) / segments;
        double baseX = center.field_1352 - cameraPos.field_1352;
        double baseY = center.field_1351 - cameraPos.field_1351;
        double baseZ = center.field_1350 - cameraPos.field_1350;

        for (int i = 0; i < segments; i++) {
            double angleA = i * step;
            double angleB = (i + 1) * step;
            double x1 = baseX + Math.cos(angleA) * radius;
            double z1 = baseZ + Math.sin(angleA) * radius;
            double x2 = baseX + Math.cos(angleB) * radius;
            double z2 = baseZ + Math.sin(angleB) * radius;

            drawLine(buffer, matrix, x1, baseY, z1, x2, baseY, z2, color);
        }
    }

    /**
     * Twelve cube edges relative to the camera: the four bottom edges, then the four top edges,
     * then the four verticals.
     */
    private static void drawBoxOutline(class_4588 buffer, Matrix4f matrix, class_243 cameraPos, class_238 box, int color) {
        double minX = box.field_1323 - cameraPos.field_1352;
        double minY = box.field_1322 - cameraPos.field_1351;
        double minZ = box.field_1321 - cameraPos.field_1350;
        double maxX = box.field_1320 - cameraPos.field_1352;
        double maxY = box.field_1325 - cameraPos.field_1351;
        double maxZ = box.field_1324 - cameraPos.field_1350;

        drawLine(buffer, matrix, minX, minY, minZ, maxX, minY, minZ, color);
        drawLine(buffer, matrix, maxX, minY, minZ, maxX, minY, maxZ, color);
        drawLine(buffer, matrix, maxX, minY, maxZ, minX, minY, maxZ, color);
        drawLine(buffer, matrix, minX, minY, maxZ, minX, minY, minZ, color);

        drawLine(buffer, matrix, minX, maxY, minZ, maxX, maxY, minZ, color);
        drawLine(buffer, matrix, maxX, maxY, minZ, maxX, maxY, maxZ, color);
        drawLine(buffer, matrix, maxX, maxY, maxZ, minX, maxY, maxZ, color);
        drawLine(buffer, matrix, minX, maxY, maxZ, minX, maxY, minZ, color);

        drawLine(buffer, matrix, minX, minY, minZ, minX, maxY, minZ, color);
        drawLine(buffer, matrix, maxX, minY, minZ, maxX, maxY, minZ, color);
        drawLine(buffer, matrix, maxX, minY, maxZ, maxX, maxY, maxZ, color);
        drawLine(buffer, matrix, minX, minY, maxZ, minX, maxY, maxZ, color);
    }

    /**
     * Unpacks the color as alpha in bits 24-31 and red, green and blue below it, and writes one
     * vertex for each end of the segment.
     */
    private static void drawLine(class_4588 buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, int color) {
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        int a = (color >> 24) & 255;

        buffer.method_22918(matrix, (float) x1, (float) y1, (float) z1).method_1336(r, g, b, a);
        buffer.method_22918(matrix, (float) x2, (float) y2, (float) z2).method_1336(r, g, b, a);
    }

    /**
     * Returns opaque red for an enemy within the radius, the friend color for friends only, and
     * otherwise the unchanged color.
     */
    private static int markRedIfEntity(class_243 center, float radius, int color, class_310 client) {
        return applyTargetKindColor(color, strongestKindInsideRadius(center, radius, client));
    }

    /**
     * A direct hit on a player decides at once: enemy gives red, friend gives the friend color.
     * Otherwise players near the impact are checked. The query covers a 0.25 cube inflated by 4
     * horizontally and 2 vertically, and a player counts when method_6086 is true and its box
     * padded by 0.3 lies within squared distance 16, meaning 4 blocks, of the cube.
     */
    private static int markPotionDanger(class_239 hit, int color, class_310 client) {
        if (hit == null) {
            return color;
        }

        if (hit instanceof class_3966 entityHit && entityHit.method_17782() instanceof class_1657 target) {
            TargetPlayerKind directKind = classifyTargetPlayer(target, client.field_1724);
            if (directKind == TargetPlayerKind.ENEMY) {
                return 0xFFFF0000;
            }
            if (directKind == TargetPlayerKind.FRIEND) {
                return applyTargetKindColor(color, directKind);
            }
        }

        class_243 impactPos = hit.method_17784();
        class_238 impactBox = new class_238(
                impactPos.field_1352 - 0.125,
                impactPos.field_1351 - 0.125,
                impactPos.field_1350 - 0.125,
                impactPos.field_1352 + 0.125,
                impactPos.field_1351 + 0.125,
                impactPos.field_1350 + 0.125
        );

        TargetPlayerKind strongestKind = TargetPlayerKind.NONE;
        for (class_1657 entity : client.field_1687.method_18467(class_1657.class, impactBox.method_1009(4.0, 2.0, 4.0))) {
            TargetPlayerKind kind = classifyTargetPlayer(entity, client.field_1724);
            if (kind == TargetPlayerKind.NONE) {
                continue;
            }

            if (!entity.method_6086()) {
                continue;
            }

            // Strictly less than 16, so a player exactly 4 blocks away is not counted.
            double squaredDistance = impactBox.method_71490(entity.method_5829().method_1014(0.3));
            if (squaredDistance < 16.0) {
                strongestKind = mergeKinds(strongestKind, kind);
                if (strongestKind == TargetPlayerKind.ENEMY) {
                    return 0xFFFF0000;
                }
            }
        }

        return applyTargetKindColor(color, strongestKind);
    }

    /**
     * Merges the kinds of every classified player whose box intersects the given box, returning
     * red at the first enemy.
     */
    private static int markRedIfPlayerIntersects(class_238 box, int color, class_310 client) {
        TargetPlayerKind strongestKind = TargetPlayerKind.NONE;
        for (class_1657 entity : client.field_1687.method_18456()) {
            TargetPlayerKind kind = classifyTargetPlayer(entity, client.field_1724);
            if (kind == TargetPlayerKind.NONE || !entity.method_5829().method_994(box)) {
                continue;
            }

            strongestKind = mergeKinds(strongestKind, kind);
            if (strongestKind == TargetPlayerKind.ENEMY) {
                return 0xFFFF0000;
            }
        }

        return applyTargetKindColor(color, strongestKind);
    }

    /**
     * Only players that are both classified and visible from self are considered; the search stops
     * at the first enemy because no kind can outrank it.
     */
    private static TargetPlayerKind strongestKindInsideBox(class_1657 self, class_238 box, class_310 client) {
        TargetPlayerKind strongestKind = TargetPlayerKind.NONE;
        for (class_1657 entity : client.field_1687.method_18456()) {
            TargetPlayerKind kind = classifyTargetPlayer(entity, self);
            if (kind == TargetPlayerKind.NONE || !canSeeTarget(self, entity)) {
                continue;
            }

            if (entity.method_5829().method_994(box)) {
                strongestKind = mergeKinds(strongestKind, kind);
                if (strongestKind == TargetPlayerKind.ENEMY) {
                    return strongestKind;
                }
            }
        }

        return strongestKind;
    }

    /**
     * Casts up to four rays from self's method_33571 point: to the target's method_33571 point, to
     * its box center, and to two opposite box corners at center height. The first ray reporting a
     * miss means visible. This method reads the world from the static client instance, not from
     * the caller's client.
     */
    private static boolean canSeeTarget(class_1657 self, class_1657 target) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || self == null || target == null) {
            return false;
        }

        class_243 from = self.method_33571();
        class_238 box = target.method_5829();
        class_243[] checks = new class_243[] {
                target.method_33571(),
                box.method_1005(),
                new class_243(box.field_1323, box.method_1005().field_1351, box.field_1321),
                new class_243(box.field_1320, box.method_1005().field_1351, box.field_1324)
        };

        for (class_243 to : checks) {
            class_3965 hit = client.field_1687.method_17742(new class_3959(
                    from,
                    to,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348,
                    self
            ));

            if (hit.method_17783() == class_239.class_240.field_1333) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each classified player, finds the point of its box, padded by 0.1, nearest to center and
     * compares squared distances. With radius 10 the limit is 100, so a box whose nearest point is
     * 3 blocks away gives 9 and counts.
     */
    private static TargetPlayerKind strongestKindInsideRadius(class_243 center, float radius, class_310 client) {
        double radiusSquared = radius * radius;
        TargetPlayerKind strongestKind = TargetPlayerKind.NONE;

        for (class_1657 entity : client.field_1687.method_18456()) {
            TargetPlayerKind kind = classifyTargetPlayer(entity, client.field_1724);
            if (kind == TargetPlayerKind.NONE) {
                continue;
            }

            class_238 box = entity.method_5829().method_1014(0.1);
            class_243 closestPoint = new class_243(
                    clamp(center.field_1352, box.field_1323, box.field_1320),
                    clamp(center.field_1351, box.field_1322, box.field_1325),
                    clamp(center.field_1350, box.field_1321, box.field_1324)
            );

            if (closestPoint.method_1025(center) <= radiusSquared) {
                strongestKind = mergeKinds(strongestKind, kind);
                if (strongestKind == TargetPlayerKind.ENEMY) {
                    return strongestKind;
                }
            }
        }

        return strongestKind;
    }

    /**
     * Self, players failing method_5805, and players for which method_7325 or method_5767 is true
     * are NONE. FriendsModule may also exclude a player from visuals; every remaining player is
     * FRIEND or ENEMY.
     */
    private static TargetPlayerKind classifyTargetPlayer(class_1657 entity, class_1657 self) {
        if (entity == null
                || entity == self
                || !entity.method_5805()
                || entity.method_7325()
                || entity.method_5767()) {
            return TargetPlayerKind.NONE;
        }
        if (FriendsModule.shouldIgnoreFriendForVisuals(entity)) {
            return TargetPlayerKind.NONE;
        }
        if (FriendsModule.isFriend(entity)) {
            return TargetPlayerKind.FRIEND;
        }
        return TargetPlayerKind.ENEMY;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Replaces only the top byte: 0xFF78DC78 with alpha 200 becomes 0xC878DC78.
     */
    private static int withAlpha(int rgba, int alpha) {
        return ((alpha & 255) << 24) | (rgba & 0x00FFFFFF);
    }

    /**
     * Listed from weakest to strongest, matching the precedence used by mergeKinds.
     */
    @Environment(EnvType.CLIENT)
    private enum TargetPlayerKind {
        NONE,
        FRIEND,
        ENEMY
    }

    /**
     * Order of arguments does not matter: ENEMY beats FRIEND, which beats NONE.
     */
    private static TargetPlayerKind mergeKinds(TargetPlayerKind current, TargetPlayerKind next) {
        if (current == TargetPlayerKind.ENEMY || next == TargetPlayerKind.ENEMY) {
            return TargetPlayerKind.ENEMY;
        }
        if (current == TargetPlayerKind.FRIEND || next == TargetPlayerKind.FRIEND) {
            return TargetPlayerKind.FRIEND;
        }
        return TargetPlayerKind.NONE;
    }

    /**
     * Enemy ignores the base alpha and returns fully opaque red. Friend keeps the base alpha but
     * takes its RGB from FriendsModule.
     */
    private static int applyTargetKindColor(int baseColor, TargetPlayerKind kind) {
        if (kind == TargetPlayerKind.ENEMY) {
            return 0xFFFF0000;
        }
        if (kind == TargetPlayerKind.FRIEND) {
            return withAlpha(FriendsModule.resolveFriendColor(), (baseColor >>> 24) & 255);
        }
        return baseColor;
    }

    /**
     * Blends each previous-tick coordinate field toward the current coordinate by tickDelta, so 0
     * yields the previous position and 1 the current.
     */
    private static class_243 getInterpolatedPosition(class_1297 entity, float tickDelta) {
        double x = class_3532.method_16436(tickDelta, entity.field_6038, entity.method_23317());
        double y = class_3532.method_16436(tickDelta, entity.field_5971, entity.method_23318());
        double z = class_3532.method_16436(tickDelta, entity.field_5989, entity.method_23321());
        return new class_243(x, y, z);
    }

    /**
     * Adds method_18381 for the player's method_18376 to the interpolated y coordinate.
     */
    private static class_243 getInterpolatedEyePos(class_1657 player, float tickDelta) {
        class_243 pos = getInterpolatedPosition(player, tickDelta);
        return pos.method_1031(0.0, player.method_18381(player.method_18376()), 0.0);
    }
}
