// Part of the stand-in host: stands in for Minecraft SnowballItem.
package net.minecraft;

public class class_1823 extends class_1792 {
    public class_1823(class_2960 id) { super(id, 16); }
}
