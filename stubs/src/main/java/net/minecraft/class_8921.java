// Part of the stand-in host: stands in for Minecraft TickManager: the world's tick rate, the normal 20 a second.
package net.minecraft;

public class class_8921 {
    /** Ticks per second (getTickRate). */
    public float method_54748() { return 20.0F; }
}
