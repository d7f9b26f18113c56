// Part of the stand-in host: stands in for Minecraft BlockItem: an item that places a block.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_2960 id, int maxCount) {
        super(id, maxCount);
        this.block = block;
    }

    public class_2248 method_7711() { return block; }
}
