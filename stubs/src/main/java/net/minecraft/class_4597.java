// Part of the stand-in host: stands in for Minecraft VertexConsumerProvider; its Immediate keeps the vertices given per layer, so a run can show them.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** An Immediate over its own allocator. */
    static class_4598 method_22991(class_9799 allocator) { return new class_4598(); }

    /** The buffer of a layer, under its intermediary name. */
    default class_4588 method_73477(class_1921 layer) { return getBuffer(layer); }

    /** Immediate: collects vertices per layer until draw; drawn layers are kept in drawnLayers. */
    class class_4598 implements class_4597 {
        private final Map<class_1921, Recording> pending = new LinkedHashMap<>();
        private final List<Recording> drawn = new ArrayList<>();

        @Override public class_4588 getBuffer(class_1921 layer) { return pending.computeIfAbsent(layer, Recording::new); }

        public void method_22993() {
            drawn.addAll(pending.values());
            pending.clear();
        }

        public void method_22994(class_1921 layer) {
            Recording recording = pending.remove(layer);
            if (recording != null) drawn.add(recording);
        }

        public List<Recording> drawnLayers() { return drawn; }
    }

    /** The vertices given to one layer: x, y, z of each. */
    final class Recording implements class_4588 {
        private final class_1921 layer;
        private final List<float[]> vertices = new ArrayList<>();

        Recording(class_1921 layer) { this.layer = layer; }

        public class_1921 layer() { return layer; }
        public List<float[]> vertices() { return vertices; }

        @Override public class_4588 method_22912(float x, float y, float z) { vertices.add(new float[] {x, y, z}); return this; }
        @Override public class_4588 method_1336(int red, int green, int blue, int alpha) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { return this; }
    }
}
