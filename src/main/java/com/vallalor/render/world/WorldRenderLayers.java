package com.vallalor.render.world;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;

/**
 * Translucent world layers for untextured geometry: position + colour quads, and position + colour + normal lines
 * (two vertices a segment). With throughWalls the depth test and depth write are off, so what is drawn shows
 * through blocks. Layers are made once per argument set and reused.
 */
@Environment(EnvType.CLIENT)
public final class WorldRenderLayers {
    private static final int BUFFER_SIZE_BYTES = 1536;
    private static final Map<String, class_1921> LAYERS = new ConcurrentHashMap<>();

    private WorldRenderLayers() {
    }

    public static class_1921 getPositionColorQuads(boolean throughWalls) {
        return layer("quads", throughWalls, class_290.field_1576, VertexFormat.class_5596.field_27382);
    }

    /**
     * Lines of the given width. The width names the layer: this game version's render setup holds no line-width
     * state, so the lines draw at the width of the pipeline.
     */
    public static class_1921 getLines(float lineWidth, boolean throughWalls) {
        return layer("lines_" + lineWidth, throughWalls, class_290.field_29337, VertexFormat.class_5596.field_27377);
    }

    private static class_1921 layer(String kind, boolean throughWalls, VertexFormat format, VertexFormat.class_5596 mode) {
        String name = "anomatweaks_world_" + kind + (throughWalls ? "_through_walls" : "");
        return LAYERS.computeIfAbsent(name, key -> {
            RenderPipeline pipeline = class_10799.method_67887(RenderPipeline.builder(class_10799.field_56860)
                    .withLocation(class_2960.method_60655("anomatweaks", "pipeline/world/" + key))
                    .withVertexFormat(format, mode)
                    .withCull(false)
                    .withDepthTestFunction(throughWalls ? DepthTestFunction.NO_DEPTH_TEST : DepthTestFunction.LEQUAL_DEPTH_TEST)
                    .withDepthWrite(false)
                    .withBlend(BlendFunction.TRANSLUCENT)
                    .build());
            return class_1921.method_75940(key, class_12247.method_75927(pipeline).method_75929(BUFFER_SIZE_BYTES).method_75938());
        });
    }
}
