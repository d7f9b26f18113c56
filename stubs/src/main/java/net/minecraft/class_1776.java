// Part of the stand-in host: stands in for Minecraft EnderPearlItem.
package net.minecraft;

public class class_1776 extends class_1792 {
    public class_1776(class_2960 id) { super(id, 16); }
}
