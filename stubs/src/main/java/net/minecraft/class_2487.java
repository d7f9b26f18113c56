// Part of the stand-in host: stands in for Minecraft NbtCompound: named NBT values.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2487 implements class_2520 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean method_33133() { return values.isEmpty(); }
    public boolean method_10545(String key) { return values.containsKey(key); }

    public void method_10566(String key, class_2520 value) { values.put(key, value); }
    public void method_10567(String key, byte value) { values.put(key, value); }
    public void method_10582(String key, String value) { values.put(key, value); }
    public void method_10569(String key, int value) { values.put(key, value); }

    public byte method_68562(String key, byte fallback) { return values.get(key) instanceof Byte value ? value : fallback; }
    /** The raw value under the key (for the stand-in's item codec). */
    Object value(String key) { return values.get(key); }
    public class_2499 method_68569(String key) { return values.get(key) instanceof class_2499 list ? list : new class_2499(); }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        copy.values.putAll(values);
        return copy;
    }
}
