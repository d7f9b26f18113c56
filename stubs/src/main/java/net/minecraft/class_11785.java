// Part of the stand-in host: stands in for Minecraft RenderCommandQueue: what renderers submit to be drawn.
package net.minecraft;

public interface class_11785 {
    /** The last two arguments (crumbling overlay, sprite) are of types the stand-in lacks; only null is passed. */
    <S> void method_73489(class_3879<S> model, S state, class_4587 matrices, class_1921 layer, int light, int overlay, int outlineColor, Object crumblingOverlay);
    void method_73491(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay, Object sprite);
    void method_73483(class_4587 matrices, class_1921 layer, class_11659.class_11660 customRenderer);
    void method_73482(class_4587 matrices, class_243 nameLabelPos, class_2561 label, boolean notSneaking, int light, double squaredDistanceToCamera);
}
