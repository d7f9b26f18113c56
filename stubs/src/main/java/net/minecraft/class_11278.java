// Part of the stand-in host: stands in for Minecraft RawProjectionMatrix: a named orthographic projection for screen passes.
package net.minecraft;

public class class_11278 {
    private final String name;
    private final float near;
    private final float far;
    private final boolean invertY;

    public class_11278(String name, float near, float far, boolean invertY) {
        this.name = name;
        this.near = near;
        this.far = far;
        this.invertY = invertY;
    }

    public String name() { return name; }
}
