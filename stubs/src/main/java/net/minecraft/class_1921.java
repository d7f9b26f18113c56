// Part of the stand-in host: stands in for Minecraft RenderLayer: a named drawing state; the stand-in only names it.
package net.minecraft;

public class class_1921 {
    private final String name;

    public class_1921(String name) { this.name = name; }

    /** RenderLayer.of(name, setup): the stand-in keeps only the name. */
    public static class_1921 method_75940(String name, class_12247 setup) { return new class_1921(name); }

    public String name() { return name; }
    @Override public String toString() { return "RenderLayer[" + name + "]"; }
}
