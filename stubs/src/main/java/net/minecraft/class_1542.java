// Part of the stand-in host: stands in for Minecraft ItemEntity: a dropped item stack in the world.
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1799 stack;
    private final float uniqueOffset = (float) (Math.random() * Math.PI * 2.0);

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(world);
        this.stack = stack;
        method_5814(x, y, z);
    }

    public class_1799 method_6983() { return stack; }
    public void method_6979(class_1799 stack) { this.stack = stack; }
    public float uniqueOffset() { return uniqueOffset; }

    @Override public float method_17681() { return 0.25F; }
    @Override public float method_17682() { return 0.25F; }
}
