/*
 * Answers, for an item or a stack, the maximum stack count to report while this module is enabled.
 * Items of type class_1812 get 64, and everything else gets -1, meaning no override. The
 * constructor sets the static instance field, so every lookup returns -1 until a module object
 * exists. The stack overload rejects null or empty stacks and then delegates to the item overload.
 */
package com.vallalor.module.misc;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1812;

@Environment(EnvType.CLIENT)
public final class PotionFixModule extends com.vallalor.module.Module {
    /**
     * Holds the most recently constructed module. It is volatile so static lookups see the latest
     * write, and each lookup reads it once into a local so the null check and the later use see
     * the same object.
     */
    private static volatile PotionFixModule instance;
    private static final int POTION_MAX_COUNT = 64;

    public PotionFixModule() {
        super(
                "PotionFix",
                "anomatweaks:icons/module/effects",
                "Shows proper stack counts for potion items on servers where they desync visually.",
                ModuleCategory.MISC,
                new KeyBinding(-1)
        );
        instance = this;
    }

    /**
     * For example, an enabled module and a class_1812 item give 64, while a disabled module gives
     * -1 whatever the item is.
     */
    public static int resolveMaxCount(class_1792 item) {
        PotionFixModule module = instance;
        if (module == null || !module.isEnabled()) {
            return -1;
        }
        return item instanceof class_1812 ? POTION_MAX_COUNT : -1;
    }

    /**
     * Empty stacks return -1 before the item is read, so method_7909 is only called on a non-empty
     * stack.
     */
    public static int resolveMaxCount(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return -1;
        }
        return resolveMaxCount(stack.method_7909());
    }
}
