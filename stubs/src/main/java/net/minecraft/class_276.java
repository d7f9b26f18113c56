// Part of the stand-in host: stands in for Minecraft Framebuffer: its size and colour and depth attachments (handles; the stand-in keeps no pixels).
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public class class_276 {
    public int field_1482;
    public int field_1481;
    private final GpuTexture color;
    private final GpuTexture depth;
    private final GpuTextureView colorView;
    private final GpuTextureView depthView;

    public class_276(String name, int width, int height) {
        this.field_1482 = width;
        this.field_1481 = height;
        this.color = RenderSystem.getDevice().createTexture(() -> name + " color", 15, TextureFormat.RGBA8, width, height, 1, 1);
        // Always makes a depth texture, unlike Minecraft, whose framebuffers make one only when
        // created with depth enabled.
        this.depth = RenderSystem.getDevice().createTexture(() -> name + " depth", 15, TextureFormat.DEPTH32, width, height, 1, 1);
        this.colorView = RenderSystem.getDevice().createTextureView(color);
        this.depthView = RenderSystem.getDevice().createTextureView(depth);
    }

    public GpuTexture method_30277() { return color; }
    public GpuTexture method_30278() { return depth; }
    public GpuTextureView method_71639() { return colorView; }
    public GpuTextureView method_71640() { return depthView; }
}
