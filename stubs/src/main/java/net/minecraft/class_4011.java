// Part of the stand-in host: stands in for Minecraft ResourceReload: the progress of a resource reload.
package net.minecraft;

public class class_4011 {
    private float progress;

    public float method_18229() { return progress; }
    public void setProgress(float progress) { this.progress = Math.min(1.0F, progress); }
    public boolean method_18787() { return progress >= 1.0F; }
}
