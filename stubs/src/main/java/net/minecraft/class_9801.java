// Part of the stand-in host: stands in for Minecraft BuiltBuffer: built vertex data with its draw parameters.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;

public class class_9801 implements AutoCloseable {
    private final class_4574 drawParameters;
    private final ByteBuffer buffer;

    public class_9801(class_4574 drawParameters, ByteBuffer buffer) {
        this.drawParameters = drawParameters;
        this.buffer = buffer;
    }

    public class_4574 method_60822() { return drawParameters; }
    public ByteBuffer method_60818() { return buffer; }

    @Override public void close() { }

    /** DrawParameters: format, vertex count and draw mode. */
    public record class_4574(VertexFormat comp_749, int comp_750, VertexFormat.class_5596 comp_752) {
    }
}
