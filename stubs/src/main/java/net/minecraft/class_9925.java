// Part of the stand-in host: stands in for Minecraft Handle: a frame-graph resource handed between passes.
package net.minecraft;

@FunctionalInterface
public interface class_9925<T> {
    T get();
}
