// Part of the stand-in host: stands in for Minecraft Items: the items the mod names (ids the stand-in gives them).
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = new class_1792(class_2960.method_60656("air"), 64);
    /**
     * Several items get ids of the form item_ plus a number here instead of their names in the
     * game, so lookups and translation keys built from these ids differ.
     */
    public static final class_1792 field_8071 = new class_1792(class_2960.method_60656("item_8071"), 64);
    public static final class_1792 field_8150 = new class_1792(class_2960.method_60656("item_8150"), 64);
    public static final class_1792 field_8255 = new class_1792(class_2960.method_60656("item_8255"), 64);
    public static final class_1792 field_8281 = new class_1792(class_2960.method_60656("obsidian"), 64);
    public static final class_1792 field_8833 = new class_1792(class_2960.method_60656("elytra"), 1);
    public static final class_1792 field_8287 = new class_1779(class_2960.method_60656("experience_bottle"));
    public static final class_1792 field_8288 = new class_1792(class_2960.method_60656("totem_of_undying"), 1);
    public static final class_1792 field_8367 = new class_1792(class_2960.method_60656("enchanted_golden_apple"), 64);
    public static final class_1792 field_8436 = new class_1792(class_2960.method_60656("item_8436"), 64);
    public static final class_1792 field_8449 = new class_1792(class_2960.method_60656("item_8449"), 64);
    public static final class_1792 field_8463 = new class_1792(class_2960.method_60656("golden_apple"), 64);
    public static final class_1792 field_8479 = new class_1792(class_2960.method_60656("item_8479"), 64);
    public static final class_1792 field_8543 = new class_1823(class_2960.method_60656("snowball"));
    public static final class_1792 field_8575 = new class_1792(class_2960.method_60656("player_head"), 64);
    public static final class_1792 field_8634 = new class_1776(class_2960.method_60656("ender_pearl"));
    public static final class_1792 field_8102 = new class_1753(class_2960.method_60656("bow"));
    public static final class_1792 field_8705 = new class_1792(class_2960.method_60656("item_8705"), 64);
    public static final class_1792 field_8786 = new class_1792(class_2960.method_60656("cobweb"), 64);
    public static final class_1792 field_8802 = new class_1792(class_2960.method_60656("item_8802"), 64);
    public static final class_1792 field_8814 = new class_1792(class_2960.method_60656("item_8814"), 64);
    public static final class_1792 field_22021 = new class_1792(class_2960.method_60656("netherite_ingot"), 64);
    public static final class_1792 field_22027 = new class_1792(class_2960.method_60656("netherite_helmet"), 1);
    public static final class_1792 field_22028 = new class_1792(class_2960.method_60656("netherite_chestplate"), 1);
    public static final class_1792 field_22029 = new class_1792(class_2960.method_60656("netherite_leggings"), 1);
    public static final class_1792 field_22030 = new class_1792(class_2960.method_60656("netherite_boots"), 1);

    private class_1802() { }
    public static final class_1792 field_8695 = new class_1792(class_2960.method_60656("gold_ingot"), 64);
    public static final class_1792 field_22022 = new class_1792(class_2960.method_60656("netherite_sword"), 1).addTag(class_3489.field_42611);
    static {
        // Only the two golden apples get a use action; the bow keeps the default none, while the
        // game's bow reports its own draw action.
        field_8463.setUseAction(class_1839.field_8950);
        field_8367.setUseAction(class_1839.field_8950);
    }
}
