// Part of the stand-in host: stands in for Minecraft WindChargeItem.
package net.minecraft;

public class class_9239 extends class_1792 {
    public class_9239(class_2960 id) { super(id, 64); }
}
