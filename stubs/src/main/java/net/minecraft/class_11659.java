// Part of the stand-in host: stands in for Minecraft OrderedRenderCommandQueue; its StandIn draws each submission at once into a vertex consumer provider and keeps the labels submitted.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_11659 extends class_11785 {
    class_11785 method_73529(int order);

    /** Custom: draws into the layer's vertex consumer. */
    @FunctionalInterface
    interface class_11660 {
        void render(class_4587.class_4665 matricesEntry, class_4588 vertexConsumer);
    }

    final class StandIn implements class_11659 {
        private final class_4597 consumers;
        private final List<class_2561> labels = new ArrayList<>();

        public StandIn(class_4597 consumers) { this.consumers = consumers; }

        /** The name tags submitted, in order. */
        public List<class_2561> labels() { return labels; }

        @Override public class_11785 method_73529(int order) { return this; }

        @Override public <S> void method_73489(class_3879<S> model, S state, class_4587 matrices, class_1921 layer, int light, int overlay, int outlineColor, Object crumblingOverlay) {
            model.method_62100(matrices, consumers.getBuffer(layer), light, overlay, -1);
        }

        @Override public void method_73491(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay, Object sprite) {
            part.method_22699(matrices, consumers.getBuffer(layer), light, overlay, -1);
        }

        @Override public void method_73483(class_4587 matrices, class_1921 layer, class_11660 customRenderer) {
            customRenderer.render(matrices.method_23760(), consumers.getBuffer(layer));
        }

        @Override public void method_73482(class_4587 matrices, class_243 nameLabelPos, class_2561 label, boolean notSneaking, int light, double squaredDistanceToCamera) {
            labels.add(label);
        }
    }
}
