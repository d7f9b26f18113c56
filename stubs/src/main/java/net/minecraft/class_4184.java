// Part of the stand-in host: stands in for Minecraft Camera.
package net.minecraft;

public class class_4184 {
    private float yaw;
    private float pitch;

    public float method_19330() { return yaw; }
    public float method_19329() { return pitch; }
    public void method_19325(float yaw, float pitch) { this.yaw = yaw; this.pitch = pitch; }
}
