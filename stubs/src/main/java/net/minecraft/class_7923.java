// Part of the stand-in host: stands in for Minecraft Registries: the item registry, by the ids the stand-in items hold.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_1792> field_41178 = new class_7922<>() {
        @Override public class_2960 method_10221(class_1792 item) { return item.id(); }
    };

    private class_7923() { }
}
