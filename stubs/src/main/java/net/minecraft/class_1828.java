// Part of the stand-in host: stands in for Minecraft SplashPotionItem.
package net.minecraft;

public class class_1828 extends class_1812 {
    public class_1828(class_2960 id) { super(id); }
}
