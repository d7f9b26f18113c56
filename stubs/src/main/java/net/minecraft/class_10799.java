// Part of the stand-in host: stands in for Minecraft RenderPipelines: the base snippet and the register of pipelines.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

public final class class_10799 {
    private static final List<RenderPipeline> REGISTERED = new ArrayList<>();

    public static final RenderPipeline.Snippet field_56860 = new RenderPipeline.Snippet("matrices, projection, fog");
    public static final RenderPipeline field_56883 = RenderPipeline.builder(field_56860).build();
    /** The snippet of pipelines drawing with per-draw transforms (DynamicTransforms). */
    public static final RenderPipeline.Snippet field_60125 = new RenderPipeline.Snippet("dynamic transforms, projection");

    private class_10799() { }

    /** Registers a pipeline and returns it. */
    public static synchronized RenderPipeline method_67887(RenderPipeline pipeline) {
        REGISTERED.add(pipeline);
        return pipeline;
    }
}
