// Part of the stand-in host: stands in for Minecraft WorldRenderer: a world frame draws nothing of the world itself; entity vertices are collected, then drawn.
package net.minecraft;

import org.joml.Matrix4f;

public class class_761 {
    private final class_310 client;

    private class_1007 playerRenderer;
    private class_11659.StandIn entityQueue;

    public class_761(class_310 client) { this.client = client; }

    /** The queue the last frame's players were submitted to (its labels are that frame's name tags). */
    public class_11659.StandIn entityCommandQueue() { return entityQueue; }

    /** Each player of the world (the local one only in a third-person view), camera-relative, into the entity consumers (renderers are made on first use, as the game's are on resource load). */
    private void renderPlayers(class_9779 tickCounter, class_4184 camera, class_4597 consumers) {
        if (playerRenderer == null) playerRenderer = new class_1007(new class_5617.class_5618(), false);
        entityQueue = new class_11659.StandIn(consumers);
        class_243 cameraPos = camera.method_19326();
        for (class_742 player : client.field_1687.method_18456()) {
            if (player == client.field_1724 && client.field_1690.method_31044() == class_5498.field_26664) continue;
            class_4587 matrices = new class_4587();
            class_243 pos = player.method_73189();
            matrices.method_22904(pos.field_1352 - cameraPos.field_1352, pos.field_1351 - cameraPos.field_1351, pos.field_1350 - cameraPos.field_1350);
            playerRenderer.render(player, tickCounter.method_60637(false), matrices, entityQueue, new class_12075());
        }
    }

    /** One world frame: entities go to the frame's entity consumers, which are then drawn. */
    public void method_22710(class_9779 tickCounter, class_4184 camera, Matrix4f positionMatrix, Matrix4f projectionMatrix) {
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        class_9909 frameGraph = new class_9909();
        field_53081.field_53091 = client::method_1522;
        method_62200(frameGraph, camera, tickCounter.method_60637(false), new com.mojang.blaze3d.buffers.GpuBuffer(64).slice());
        frameGraph.method_61909(class_9922.field_52741);
        lastFramePasses = frameGraph.passNames();
        if (client.field_1687 != null) renderPlayers(tickCounter, camera, consumers);
        if (client.field_1687 != null) renderItemEntities(tickCounter, camera, consumers);
        consumers.method_22993();
    }

    private final class_9960 field_53081 = new class_9960();
    private final class_916 itemEntityRenderer = new class_916();
    private java.util.List<String> lastFramePasses = java.util.List.of();

    /** The names of the last frame's frame-graph passes (stand-in only). */
    public java.util.List<String> lastFramePasses() { return lastFramePasses; }

    /** renderSky: adds the sky pass to the frame graph (the stand-in's vanilla sky draws nothing). */
    private void method_62200(class_9909 frameGraphBuilder, class_4184 camera, float tickDelta, com.mojang.blaze3d.buffers.GpuBufferSlice fogBuffer) {
        class_9916 pass = frameGraphBuilder.method_61911("sky");
        field_53081.field_53091 = pass.method_61933(field_53081.field_53091);
        pass.method_61929(() -> { });
    }

    /** Each dropped item, camera-relative, through the item entity renderer. */
    private void renderItemEntities(class_9779 tickCounter, class_4184 camera, class_4597 consumers) {
        class_243 cameraPos = camera.method_19326();
        float tickDelta = tickCounter.method_60637(false);
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (!(entity instanceof class_1542 item)) continue;
            class_10039 state = new class_10039();
            itemEntityRenderer.method_62470(item, state, tickDelta);
            class_4587 matrices = new class_4587();
            class_243 pos = item.method_30950(tickDelta);
            matrices.method_22904(pos.field_1352 - cameraPos.field_1352, pos.field_1351 - cameraPos.field_1351, pos.field_1350 - cameraPos.field_1350);
            itemEntityRenderer.method_3996(state, matrices, consumers, 0xF000F0);
        }
    }
}
