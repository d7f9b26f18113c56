// Part of the stand-in host: stands in for Minecraft Pool (render-target pool).
package net.minecraft;

public class class_9920 implements class_9922 {
    private final int maxSize;

    public class_9920(int maxSize) { this.maxSize = maxSize; }

    public int maxSize() { return maxSize; }
}
