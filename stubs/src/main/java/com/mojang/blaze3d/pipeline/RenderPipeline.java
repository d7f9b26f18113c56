// Part of the stand-in host: stands in for Minecraft RenderPipeline (blaze3d): the drawing states of a pipeline, kept as given (the stand-in draws no world).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10789;
import net.minecraft.class_2960;

public final class RenderPipeline {
    private final Builder states;

    private RenderPipeline(Builder states) { this.states = states; }

    /**
     * Snippets are only stored and never applied here, whereas the game's builder copies each
     * snippet's shaders, format and states, so a pipeline built from snippets alone has null
     * location and shaders in this stub.
     */
    public static Builder builder(Snippet... snippets) { return new Builder(List.of(snippets)); }

    public class_2960 getLocation() { return states.location; }
    public class_2960 getVertexShader() { return states.vertexShader; }
    public class_2960 getFragmentShader() { return states.fragmentShader; }
    public List<String> getUniformNames() { return List.copyOf(states.uniforms); }

    /** A shared part several pipelines are built from; the stand-in only names it. */
    public record Snippet(String name) {
    }

    public static final class Builder {
        private final List<Snippet> snippets;
        private final List<String> samplers = new ArrayList<>();
        private final List<String> uniforms = new ArrayList<>();
        private class_2960 location;
        private class_2960 vertexShader;
        private class_2960 fragmentShader;
        private VertexFormat vertexFormat;
        private VertexFormat.class_5596 drawMode;
        private boolean cull = true;
        private DepthTestFunction depthTest = DepthTestFunction.LEQUAL_DEPTH_TEST;
        private boolean depthWrite = true;
        private BlendFunction blend;

        private Builder(List<Snippet> snippets) { this.snippets = snippets; }

        public Builder withLocation(class_2960 location) { this.location = location; return this; }
        public Builder withVertexShader(class_2960 shader) { this.vertexShader = shader; return this; }
        public Builder withFragmentShader(class_2960 shader) { this.fragmentShader = shader; return this; }
        public Builder withSampler(String name) { samplers.add(name); return this; }
        /**
         * The uniform type is ignored in this stub and only the name is kept, unlike the game,
         * which records the type with the name.
         */
        public Builder withUniform(String name, class_10789 type) { uniforms.add(name); return this; }
        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) { vertexFormat = format; drawMode = mode; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withDepthTestFunction(DepthTestFunction function) { this.depthTest = function; return this; }
        public Builder withDepthWrite(boolean write) { this.depthWrite = write; return this; }
        public Builder withBlend(BlendFunction blend) { this.blend = blend; return this; }
        /**
         * Nothing is checked here, whereas the game's build throws when the location, shaders or
         * vertex format are missing.
         */
        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
