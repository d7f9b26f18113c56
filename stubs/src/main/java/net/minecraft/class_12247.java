// Part of the stand-in host: stands in for Minecraft RenderSetup: a pipeline with its textures and buffer size, for a RenderLayer.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_12247 {
    private final RenderPipeline pipeline;
    private final Map<String, class_2960> textures;
    private final int bufferSize;

    private class_12247(RenderPipeline pipeline, Map<String, class_2960> textures, int bufferSize) {
        this.pipeline = pipeline;
        this.textures = textures;
        this.bufferSize = bufferSize;
    }

    public static class_12248 method_75927(RenderPipeline pipeline) { return new class_12248(pipeline); }

    /** RenderSetup.Builder. */
    public static final class class_12248 {
        private final RenderPipeline pipeline;
        private final Map<String, class_2960> textures = new LinkedHashMap<>();
        private int bufferSize = 1536;

        private class_12248(RenderPipeline pipeline) { this.pipeline = pipeline; }

        /** Expected buffer size in bytes. */
        public class_12248 method_75929(int bytes) { bufferSize = bytes; return this; }
        /** Binds a texture to a sampler of the pipeline. */
        public class_12248 method_75934(String sampler, class_2960 texture) { textures.put(sampler, texture); return this; }
        /** Marks the layer translucent: its vertices are sorted before drawing (the stand-in draws nothing). */
        public class_12248 method_75937() { return this; }
        public class_12247 method_75938() { return new class_12247(pipeline, Map.copyOf(textures), bufferSize); }
    }
}
