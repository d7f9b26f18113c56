// Part of the stand-in host: stands in for Minecraft Model: a tree of model parts drawn into a vertex consumer.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public abstract class class_3879<S> {
    protected final class_630 field_52902;

    protected class_3879(class_630 root) { this.field_52902 = root; }

    public final class_630 method_63512() { return field_52902; }

    public void method_2819(S state) { }

    public final void method_62100(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        field_52902.method_22699(matrices, vertices, light, overlay, color);
    }

    /** Fabric API's FabricModel.copyTransforms (its rendering module adds it to every model): the given model's part transforms go to this model's parts of the same names. */
    public void copyTransforms(class_3879<?> model) {
        Map<String, class_630> own = new HashMap<>();
        field_52902.forEachChild(own::put);
        field_52902.method_32085(model.field_52902.method_32084());
        model.field_52902.forEachChild((name, part) -> { if (own.containsKey(name)) own.get(name).method_32085(part.method_32084()); });
    }
}
