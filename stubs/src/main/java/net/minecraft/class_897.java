// Part of the stand-in host: stands in for Minecraft EntityRenderer.
package net.minecraft;

public abstract class class_897 {
    protected float field_4673;
}
