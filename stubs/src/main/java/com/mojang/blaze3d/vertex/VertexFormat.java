// Part of the stand-in host: stands in for Minecraft VertexFormat (blaze3d): named by its elements, with its draw modes.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String elements;

    public VertexFormat(String elements) { this.elements = elements; }

    @Override public String toString() { return elements; }

    /** Bytes per vertex: position 12, texture 8, every other element 4. */
    public int getVertexSize() {
        int size = 0;
        for (String element : elements.split(",\\s*")) size += element.equals("position") ? 12 : element.equals("texture") ? 8 : 4;
        return size;
    }

    /** DrawMode: field_27377 lines, field_27382 quads. */
    public enum class_5596 {
        field_27377,
        field_27382,
        /** Triangles. */
        field_27379,
        /** Triangle strip. */
        field_27380,
        /** Debug lines (one pixel wide, no normals). */
        field_29344,
        /** Debug line strip. */
        field_29345
    }
}
