// Part of the stand-in host: stands in for Minecraft LivingEntity: health.
package net.minecraft;

public class class_1309 extends class_1297 {
    private float health = 20.0F;

    public class_1309(class_1937 world) { super(world); }

    public float method_6032() { return health; }
    public void method_6033(float health) { this.health = Math.max(0.0F, Math.min(method_6063(), health)); }
    public float method_6063() { return 20.0F; }
}
