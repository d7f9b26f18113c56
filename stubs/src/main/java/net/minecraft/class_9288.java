// Part of the stand-in host: stands in for Minecraft ContainerComponent: the stacks stored in an item (a shulker box).
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

public final class class_9288 {
    private final List<class_1799> stacks;

    public class_9288(List<class_1799> stacks) { this.stacks = List.copyOf(stacks); }

    public static class_9288 method_57493(List<class_1799> stacks) { return new class_9288(stacks); }
    public Stream<class_1799> method_57489() { return stacks.stream().map(class_1799::method_7972); }
    public void method_57492(net.minecraft.class_2371<class_1799> target) {
        for (int i = 0; i < target.size() && i < stacks.size(); i++) target.set(i, stacks.get(i).method_7972());
    }
}
