// Part of the stand-in host: stands in for Minecraft PostEffectProcessor.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_279 {
    private final List<class_283> field_1497 = new ArrayList<>();
    private int renders;

    /** Builds a processor from its pipeline; the mod's own shaders must exist among its resources. */
    public static class_279 method_1256(class_9962 pipeline, class_1060 textureManager, java.util.Set<class_2960> externalTargets, class_2960 id,
            class_11278 projection) throws class_10151.class_10152 {
        for (class_9962.class_9967 pass : pipeline.comp_3004()) {
            for (class_2960 shader : java.util.List.of(pass.comp_3009(), pass.comp_3010())) {
                String kind = shader == pass.comp_3009() ? ".vsh" : ".fsh";
                if (!shader.method_12836().equals("minecraft")
                        && class_279.class.getClassLoader().getResource("assets/" + shader.method_12836() + "/shaders/" + shader.method_12832() + kind) == null) {
                    throw new class_10151.class_10152("Missing shader " + shader + kind + " of " + id);
                }
            }
        }
        return new class_279();
    }

    /** Runs the passes over the framebuffer (the stand-in counts the runs). */
    public void method_1258(class_276 framebuffer, class_9922 allocator) { renders++; }
    public int renders() { return renders; }

    public void close() { }
}
