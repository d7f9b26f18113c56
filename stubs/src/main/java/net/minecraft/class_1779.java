// Part of the stand-in host: stands in for Minecraft ExperienceBottleItem.
package net.minecraft;

public class class_1779 extends class_1792 {
    public class_1779(class_2960 id) { super(id, 64); }
}
