// Part of the stand-in host: stands in for Minecraft ItemCooldownManager.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1796 {
    private final Map<class_2960, Object> field_8024 = new HashMap<>();
    private int field_8025;

    public void method_7903() { field_8025++; }
}
