// Part of the stand-in host: stands in for Minecraft StatusEffect.
package net.minecraft;

public class class_1291 {
    private final String id;
    private final class_4081 category;

    public class_1291(String id) { this(id, class_4081.field_18273); }

    public class_1291(String id, class_4081 category) { this.id = id; this.category = category; }

    public class_4081 method_18792() { return category; }

    public String id() { return id; }

    /** The effect's name (its translation key "effect.minecraft.<id>"). */
    public class_2561 method_5560() { return class_2561.method_43471("effect.minecraft." + id); }
}
