// Part of the stand-in host: stands in for Minecraft VertexFormats: the vertex formats by their elements.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public final class class_290 {
    public static final VertexFormat field_1576 = new VertexFormat("position, color");
    public static final VertexFormat field_29337 = new VertexFormat("position, color, normal");
    public static final VertexFormat field_1575 = new VertexFormat("position, texture, color");
    public static final VertexFormat field_1592 = new VertexFormat("position");

    private class_290() { }
}
