// Part of the stand-in host: stands in for Minecraft EggItem.
package net.minecraft;

public class class_1771 extends class_1792 {
    public class_1771(class_2960 id) { super(id, 16); }
}
