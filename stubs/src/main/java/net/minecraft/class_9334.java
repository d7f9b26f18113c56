// Part of the stand-in host: stands in for Minecraft DataComponentTypes: the item components the mod reads.
package net.minecraft;

public final class class_9334 {
    public static final class_9331<class_11580<class_2591<?>>> field_49611 = new class_9331<>("block_entity_data");
    public static final class_9331<class_1814> field_50073 = new class_9331<>("rarity");
    public static final class_9331<class_9288> field_49622 = new class_9331<>("container");
    public static final class_9331<class_1844> field_49651 = new class_9331<>("potion_contents");
    public static final class_9331<Object> field_54274 = new class_9331<>("death_protection");

    private class_9334() { }
}
