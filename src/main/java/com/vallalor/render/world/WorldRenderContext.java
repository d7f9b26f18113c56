/*
 * Turns world-space boxes into vertices for the frame's buffered consumers. An instance is built
 * from a world render event and keeps that event's consumers and camera position. Each draw method
 * computes the box's eight camera-relative corners, then writes one vertex per corner use through
 * the matrix stack's current position matrix. Colours arrive packed as 0xAARRGGBB and are split
 * into bytes per vertex.
 */
package com.vallalor.render.world;

import com.vallalor.event.render.WorldRenderEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

/**
 * Draws boxes given in absolute world coordinates into the frame's consumers: the camera position is subtracted
 * (the matrices are camera-relative) and each layer is drawn as soon as its box is written.
 */
@Environment(EnvType.CLIENT)
public final class WorldRenderContext {
    /** The box corners in the order the faces and edges below name them: x, y, z bits (1 = max). */
    private static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
    /**
     * Each pair differs in exactly one bit, so every edge runs along one axis; for example {0, 4}
     * goes from (minX, minY, minZ) to (maxX, minY, minZ).
     */
    private static final int[][] EDGES = {
            {0, 1}, {1, 3}, {3, 2}, {2, 0}, {4, 5}, {5, 7}, {7, 6}, {6, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};

    private final class_4597.class_4598 consumers;
    /**
     * World position of the camera, subtracted from every box coordinate before drawing.
     */
    private final class_243 cameraPos;

    private WorldRenderContext(class_4597.class_4598 consumers, class_243 cameraPos) {
        this.consumers = consumers;
        this.cameraPos = cameraPos;
    }

    public static WorldRenderContext from(WorldRenderEvent event) {
        return new WorldRenderContext(event.consumers(), event.cameraPos());
    }

    /** The six faces as quads (layer from WorldRenderLayers.getPositionColorQuads). */
    public void drawFilledBox(class_4587 matrices, class_1921 layer, class_238 box, int argbColor) {
        Matrix4f matrix = matrices.method_23760().method_23761();
        float[][] corners = corners(box);
        class_4588 buffer = consumers.method_73477(layer);
        // Six faces of four corners give 24 vertices, one complete quad per face in the layer's
        // quad mode.
        for (int[] face : FACES) {
            for (int corner : face) {
                vertex(buffer, matrix, corners[corner], argbColor);
            }
        }
        consumers.method_22994(layer);
    }

    /** The twelve edges as line pairs with their direction as normal (layer from WorldRenderLayers.getLines). */
    public void drawBoxOutline(class_4587 matrices, class_1921 layer, class_238 box, int argbColor) {
        Matrix4f matrix = matrices.method_23760().method_23761();
        float[][] corners = corners(box);
        class_4588 buffer = consumers.method_73477(layer);
        for (int[] edge : EDGES) {
            float[] from = corners[edge[0]];
            float[] to = corners[edge[1]];
            float dx = to[0] - from[0];
            float dy = to[1] - from[1];
            float dz = to[2] - from[2];
            // The clamp keeps a zero-size box (from equal to to) from dividing by zero; its normal
            // then comes out as (0, 0, 0). For a 2-block edge along x, dx = 2 and length = 2, so
            // the normal is (1, 0, 0).
            float length = Math.max(1.0e-4f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
            vertex(buffer, matrix, from, argbColor).method_22914(dx / length, dy / length, dz / length);
            vertex(buffer, matrix, to, argbColor).method_22914(dx / length, dy / length, dz / length);
        }
        consumers.method_22994(layer);
    }

    private float[][] corners(class_238 box) {
        // Subtracting in double before the cast keeps precision far from the origin: x =
        // 29,999,000.25 with the camera at 29,998,990.0 gives 10.25, while a float of the absolute
        // value can only hold steps of 2 there.
        float minX = (float) (box.field_1323 - cameraPos.field_1352);
        float minY = (float) (box.field_1322 - cameraPos.field_1351);
        float minZ = (float) (box.field_1321 - cameraPos.field_1350);
        float maxX = (float) (box.field_1320 - cameraPos.field_1352);
        float maxY = (float) (box.field_1325 - cameraPos.field_1351);
        float maxZ = (float) (box.field_1324 - cameraPos.field_1350);
        float[][] corners = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Bit 4 picks x, bit 2 picks y, bit 1 picks z; i = 5 (binary 101) gives (maxX, minY,
            // maxZ).
            corners[i] = new float[] {(i & 4) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 1) == 0 ? minZ : maxZ};
        }
        return corners;
    }

    /**
     * Unpacks 0xAARRGGBB into red, green, blue and alpha bytes, so 0x8000FF00 becomes 0, 255, 0,
     * 128; the unsigned shift keeps alpha in 0..255. The consumer is returned so line vertices can
     * chain a normal.
     */
    private static class_4588 vertex(class_4588 buffer, Matrix4f matrix, float[] corner, int argb) {
        return buffer.method_22918(matrix, corner[0], corner[1], corner[2])
                .method_1336((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
    }
}
