// Part of the stand-in host: stands in for Minecraft TypedEntityData: block entity data kept on an item, with its type.
package net.minecraft;

public final class class_11580<T> {
    private final T type;
    private final class_2487 nbt;

    public class_11580(T type, class_2487 nbt) {
        this.type = type;
        this.nbt = nbt;
    }

    public T type() { return type; }
    public boolean method_72536(String key) { return nbt.method_10545(key); }
    public class_2487 method_72540() { return nbt.method_10553(); }
}
