// Part of the stand-in host: stands in for Minecraft BufferAllocator: the memory a BufferBuilder writes into (a plain heap buffer here).
package net.minecraft;

public class class_9799 implements AutoCloseable {
    private final int size;
    private boolean closed;

    public class_9799(int size) { this.size = size; }

    public int size() { return size; }
    public boolean isClosed() { return closed; }

    @Override public void close() { closed = true; }
}
