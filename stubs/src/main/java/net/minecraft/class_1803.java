// Part of the stand-in host: stands in for Minecraft LingeringPotionItem.
package net.minecraft;

public class class_1803 extends class_1812 {
    public class_1803(class_2960 id) { super(id); }
}
