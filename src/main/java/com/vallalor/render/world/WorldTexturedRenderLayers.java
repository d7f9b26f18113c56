/*
 * Builds and caches render layers for textured sprites. getAdditiveTexturedQuads derives a layer
 * name from the texture's namespace and path plus a through-walls suffix, and creates that layer
 * once, binding the texture to the pipeline's sampler. The pipeline depends only on throughWalls,
 * so at most two exist, each shared by every texture. Both caches use
 * ConcurrentHashMap.computeIfAbsent, so a given key's layer or pipeline is built at most once.
 */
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
 * Textured world sprites blended additively (source alpha, one), so the vertex alpha fades them: position + texture +
 * colour quads with the texture bound as the layer's sampler. With throughWalls the depth test is off. One layer per
 * (texture, throughWalls), made once.
 */
@Environment(EnvType.CLIENT)
public final class WorldTexturedRenderLayers {
    private static final int BUFFER_SIZE_BYTES = 1536;
    /**
     * The pipeline declares this sampler and each layer binds its texture under the same name; the
     * two must match.
     */
    private static final String SAMPLER = "Sampler0";
    private static final Map<Boolean, RenderPipeline> PIPELINES = new ConcurrentHashMap<>();
    private static final Map<String, class_1921> LAYERS = new ConcurrentHashMap<>();

    private WorldTexturedRenderLayers() {
    }

    public static class_1921 getAdditiveTexturedQuads(class_2960 texture, boolean throughWalls) {
        // Replacing '/' folds the path into a single name, so anomatweaks:textures/glow.png with
        // throughWalls gives "anomatweaks_additive_anomatweaks_textures_glow.png_through_walls".
        String name = "anomatweaks_additive_" + texture.method_12836() + "_" + texture.method_12832().replace('/', '_')
                + (throughWalls ? "_through_walls" : "");
        return LAYERS.computeIfAbsent(name, key -> class_1921.method_75940(key,
                class_12247.method_75927(pipeline(throughWalls)).method_75934(SAMPLER, texture)
                        .method_75929(BUFFER_SIZE_BYTES).method_75938()));
    }

    private static RenderPipeline pipeline(boolean throughWalls) {
        // Uses the game's position_tex_color shaders. Depth write stays off so a sprite does not
        // hide translucent geometry drawn after it behind the same pixels.
        return PIPELINES.computeIfAbsent(throughWalls, through -> class_10799.method_67887(
                RenderPipeline.builder(class_10799.field_56860)
                        .withLocation(class_2960.method_60655("anomatweaks",
                                "pipeline/world/additive_textured" + (through ? "_through_walls" : "")))
                        .withVertexShader(class_2960.method_60656("core/position_tex_color"))
                        .withFragmentShader(class_2960.method_60656("core/position_tex_color"))
                        .withSampler(SAMPLER)
                        .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
                        .withCull(false)
                        .withDepthTestFunction(through ? DepthTestFunction.NO_DEPTH_TEST : DepthTestFunction.LEQUAL_DEPTH_TEST)
                        .withDepthWrite(false)
                        .withBlend(BlendFunction.LIGHTNING)
                        .build()));
    }
}
