// Part of the stand-in host: stands in for Minecraft RenderLayers: the vanilla render layers, by name and texture.
package net.minecraft;

public final class class_12249 {
    private class_12249() { }

    /** The translucent layer of a sprite atlas (as the fire overlay uses). */
    public static class_1921 method_75943(class_2960 atlas) { return new class_1921("item_entity_translucent_cull:" + atlas); }

    /** Entity model layers: cutout drawn from both sides, translucent, and the end gateway's. */
    public static class_1921 method_75994(class_2960 texture) { return new class_1921("entity_cutout_no_cull:" + texture); }
    public static class_1921 method_76000(class_2960 texture) { return new class_1921("entity_translucent:" + texture); }
    public static class_1921 method_76013() { return new class_1921("end_gateway"); }
}
