// Part of the stand-in host: stands in for Minecraft ItemRenderer: the enchantment glint texture ids.
package net.minecraft;

public final class class_918 {
    /** ENTITY_ENCHANTMENT_GLINT. */
    public static final class_2960 field_43086 = class_2960.method_60656("textures/misc/enchanted_glint_entity.png");
    /** ITEM_ENCHANTMENT_GLINT. */
    public static final class_2960 field_43087 = class_2960.method_60656("textures/misc/enchanted_glint_item.png");

    private class_918() { }
}
