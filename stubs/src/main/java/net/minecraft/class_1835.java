// Part of the stand-in host: stands in for Minecraft TridentItem.
package net.minecraft;

public class class_1835 extends class_1792 {
    public class_1835(class_2960 id) { super(id, 1); }
}
