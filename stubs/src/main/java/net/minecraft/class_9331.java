// Part of the stand-in host: stands in for Minecraft ComponentType: the key of an item data component.
package net.minecraft;

public final class class_9331<T> {
    private final String id;

    public class_9331(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
