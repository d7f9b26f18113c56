// Part of the stand-in host: stands in for Minecraft ItemCooldownManager.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1796 {
    private final Map<class_2960, Object> field_8024 = new HashMap<>();
    private int field_8025;

    public void method_7903() { field_8025++; }

    /** The stand-in keeps cooldowns per item: the tick they end on and their length. */
    private final java.util.Map<class_1792, int[]> cooldowns = new java.util.HashMap<>();

    public void method_62835(class_1799 stack, int duration) {
        cooldowns.put(stack.method_7909(), new int[] {field_8025 + duration, duration});
        field_8024.put(method_62836(stack), new class_1797(field_8025, field_8025 + duration));
    }

    /** Entry: the ticks a group's cooldown started and ends on. */
    public record class_1797(int comp_3083, int comp_3084) { }

    /** The cooldown group of a stack: its item's id. */
    public class_2960 method_62836(class_1799 stack) { return stack.method_7909().id(); }

    public float method_7905(class_1799 stack, float tickDelta) {
        int[] cooldown = cooldowns.get(stack.method_7909());
        if (cooldown == null) return 0.0F;
        float left = cooldown[0] - (field_8025 + tickDelta);
        return left <= 0.0F ? 0.0F : Math.min(1.0F, left / cooldown[1]);
    }
}
