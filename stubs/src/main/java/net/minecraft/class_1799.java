// Part of the stand-in host: stands in for Minecraft ItemStack: an item and a count.
package net.minecraft;

import java.util.Optional;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    /** Decodes a stack from NBT with "id" (an item of class_1802) and "count". */
    public static final com.mojang.serialization.Codec<class_1799> field_49266 = new com.mojang.serialization.Codec<>() {
        // Decodes only from an NBT compound and finds the id among the public fields of
        // class_1802, not in the item registry. Any other item id gives an error result.
        @Override public <T> com.mojang.serialization.DataResult<class_1799> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (!(input instanceof class_2487 nbt) || !(nbt.value("id") instanceof String id)) return com.mojang.serialization.DataResult.error("not an item stack");
            for (java.lang.reflect.Field field : class_1802.class.getFields()) {
                try {
                    if (field.get(null) instanceof class_1792 item && item.id().equals(class_2960.method_60654(id))) {
                        return com.mojang.serialization.DataResult.success(new class_1799(item, nbt.value("count") instanceof Integer count ? count : 1));
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
            return com.mojang.serialization.DataResult.error("unknown item " + id);
        }
    };

    private final class_1792 item;
    private int count;
    private int damage;
    private int maxDamage;
    private class_2561 customName;
    private final java.util.Map<class_9331<?>, Object> components = new java.util.HashMap<>();

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) { this.item = item; this.count = count; }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }
    public int method_7947() { return method_7960() ? 0 : count; }
    public void method_7939(int count) { this.count = count; }
    public boolean method_7960() { return item == class_1802.field_8162 || count <= 0; }
    private boolean glint;

    /** Shines as enchanted: set on the stack, or an enchanted golden apple. */
    public boolean method_7942() { return glint || item == class_1802.field_8367; }
    public void setGlint(boolean glint) { this.glint = glint; }
    public int method_7914() { return item.method_7882(); }
    public boolean method_7946() { return method_7914() > 1; }
    public boolean method_31574(class_1792 other) { return item == other; }

    public boolean method_7963() { return maxDamage > 0; }
    public int method_7919() { return damage; }
    public int method_7936() { return maxDamage; }
    public void method_7974(int damage) { this.damage = damage; }
    public void setMaxDamage(int maxDamage) { this.maxDamage = maxDamage; }

    public class_2561 method_7964() { return customName != null ? customName : item.method_63680(); }
    public void setCustomName(class_2561 name) { this.customName = name; }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) { return (T) components.get(type); }
    public <T> void method_57379(class_9331<? super T> type, T value) { components.put(type, value); }
    public boolean method_57826(class_9331<?> type) { return components.containsKey(type); }

    public class_1799 method_7972() {
        class_1799 copy = new class_1799(item, count);
        copy.damage = damage;
        copy.maxDamage = maxDamage;
        copy.customName = customName;
        copy.components.putAll(components);
        return copy;
    }

    /**
     * Always empty here, while the game returns the item's tooltip data.
     */
    public Optional<Object> method_32347() { return Optional.empty(); }

    /**
     * Compares only the item and the custom name, while the game's version compares every
     * component.
     */
    public static boolean method_31577(class_1799 a, class_1799 b) { return a.item == b.item && java.util.Objects.equals(a.customName, b.customName); }

    @Override public String toString() { return method_7947() + " " + item; }
    public class_1839 method_7976() { return item.method_7853(this); }
    public boolean method_31573(class_6862<class_1792> tag) { return item.isIn(tag); }
}
