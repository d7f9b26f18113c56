// Part of the stand-in host: stands in for Minecraft ResourcePackProfile: a resource pack as listed; a server pack is pinned.
package net.minecraft;

public class class_3288 {
    private final String id;
    private final boolean pinned;

    public class_3288(String id, boolean pinned) { this.id = id; this.pinned = pinned; }

    public String method_14463() { return id; }
    public boolean method_14465() { return pinned; }
}
