// Part of the stand-in host: stands in for Minecraft PotionItem.
package net.minecraft;

public class class_1812 extends class_1792 {
    public class_1812(class_2960 id) { super(id, 1); }
}
