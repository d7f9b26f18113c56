// Part of the stand-in host: stands in for Minecraft ServerWorld (only as the world a damage is dealt in).
package net.minecraft;

public class class_3218 extends class_1937 {
    public class_3218(class_5321<class_1937> key) { super(key); }

    @Override public java.util.List<? extends class_1657> method_18456() { return java.util.List.of(); }
    @Override public boolean method_8608() { return false; }
}
