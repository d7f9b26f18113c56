// Part of the stand-in host: stands in for Minecraft ModelBaker: the sprite ids the mod names.
package net.minecraft;

public final class class_1088 {
    /** FIRE_1: the first fire sprite of the blocks atlas. */
    public static final class_4730 field_5370 = new class_4730(class_2960.method_60656("textures/atlas/blocks.png"), class_2960.method_60656("block/fire_1"));

    private class_1088() { }
}
