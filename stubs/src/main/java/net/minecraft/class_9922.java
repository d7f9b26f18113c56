// Part of the stand-in host: stands in for Minecraft ObjectAllocator: where frame-graph resources come from.
package net.minecraft;

public interface class_9922 {
    /** TRIVIAL: allocates each resource anew. */
    class_9922 field_52741 = new class_9922() { };
}
