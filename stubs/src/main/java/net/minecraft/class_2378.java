// Part of the stand-in host: stands in for Minecraft Registry: ids of registered values.
package net.minecraft;

public interface class_2378<T> {
    /** The value's id (getId). */
    class_2960 method_10221(T value);
}
