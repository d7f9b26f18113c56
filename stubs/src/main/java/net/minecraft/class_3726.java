// Part of the stand-in host: stands in for Minecraft ShapeContext: who asks for a block's shape.
package net.minecraft;

public interface class_3726 {
    /** No entity asks. */
    static class_3726 method_16194() { return new class_3726() { }; }
}
