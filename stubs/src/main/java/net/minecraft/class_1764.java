// Part of the stand-in host: stands in for Minecraft CrossbowItem: whether a crossbow stack is loaded.
package net.minecraft;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class class_1764 extends class_1792 {
    private static final Set<class_1799> CHARGED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public class_1764(class_2960 id) { super(id, 1); }

    public static boolean method_7781(class_1799 stack) { return CHARGED.contains(stack); }

    /** Loads or unloads the crossbow (the game keeps this in the stack's charged projectiles). */
    public static void setCharged(class_1799 stack, boolean charged) {
        if (charged) CHARGED.add(stack); else CHARGED.remove(stack);
    }
}
