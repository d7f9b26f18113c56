// Part of the stand-in host: stands in for Minecraft BufferBuilder: vertices written in a format, ended into a BuiltBuffer.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class class_287 implements class_4588 {
    private final class_9799 allocator;
    private final VertexFormat.class_5596 drawMode;
    private final VertexFormat format;
    private final ByteBuffer data;
    private int vertexCount;

    public class_287(class_9799 allocator, VertexFormat.class_5596 drawMode, VertexFormat format) {
        this.allocator = allocator;
        this.drawMode = drawMode;
        this.format = format;
        this.data = ByteBuffer.allocate(allocator.size()).order(ByteOrder.nativeOrder());
    }

    @Override public class_4588 method_22912(float x, float y, float z) {
        vertexCount++;
        data.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    @Override public class_4588 method_1336(int red, int green, int blue, int alpha) {
        data.put((byte) red).put((byte) green).put((byte) blue).put((byte) alpha);
        return this;
    }

    @Override public class_4588 method_22913(float u, float v) { data.putFloat(u).putFloat(v); return this; }
    /**
     * Ignores the normal; Minecraft writes it when the format has a normal element.
     */
    @Override public class_4588 method_22914(float x, float y, float z) { return this; }

    /** Ends the building: the vertices written so far. */
    public class_9801 method_60800() {
        if (allocator.isClosed()) throw new IllegalStateException("allocator closed");
        // An empty builder still gives a buffer here; Minecraft's end throws instead.
        return new class_9801(new class_9801.class_4574(format, vertexCount, drawMode), data.duplicate().flip());
    }
}
