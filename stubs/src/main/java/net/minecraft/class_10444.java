// Part of the stand-in host: stands in for Minecraft ItemRenderState: how an item stack is to be drawn (the stand-in keeps the stack and a flat item's bounds).
package net.minecraft;

public class class_10444 {
    private class_1799 stack = class_1799.field_8037;

    public void update(class_1799 stack) { this.stack = stack; }
    public class_1799 stack() { return stack; }

    public boolean method_65606() { return stack.method_7960(); }
    /** Whether the model is three-dimensional (a block); the stand-in's items are all flat. */
    public boolean method_65608() { return false; }
    /** The model's bounds: a flat 16x16 item. */
    public class_238 method_72173() { return new class_238(-0.25, -0.25, -0.03125, 0.25, 0.25, 0.03125); }
}
