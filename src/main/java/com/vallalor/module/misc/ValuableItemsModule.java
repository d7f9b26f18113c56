/*
 * Gives a slot highlight colour for item stacks whose rarity component is one of two values. It
 * works through a static method that reads the last constructed instance. The colour comes from
 * the module's colour setting as an RGBA int. Empty or null stacks, other rarities and a disabled
 * module all give an empty result.
 */
package com.vallalor.module.misc;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;

import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class ValuableItemsModule extends com.vallalor.module.Module {
    /**
     * Set by the constructor and read by the static method. It is volatile, so a read on another
     * thread sees the latest write.
     */
    private static volatile ValuableItemsModule instance;

    private final ColorSetting highlightColor = addSetting(new ColorSetting("Highlight Color",
            ColorSetting.ColorValue.fromRgba(0x66E0B040)));

    public ValuableItemsModule() {
        super("Valuable Items", "anomatweaks:icons/module/effects",
                "Highlights rare and epic items in inventory slots.",
                ModuleCategory.MISC, new KeyBinding(-1));
        instance = this;
    }

    /** The slot highlight for a rare or epic stack; empty for any other stack or while the module is off. */
    public static OptionalInt resolveHighlightColor(class_1799 stack) {
        ValuableItemsModule module = instance;
        if (module == null || !module.isEnabled() || stack == null || stack.method_7960()) {
            return OptionalInt.empty();
        }
        class_1814 rarity = stack.method_58694(class_9334.field_50073);
        if (rarity != class_1814.field_8903 && rarity != class_1814.field_8904) {
            return OptionalInt.empty();
        }
        ColorSetting.ColorValue value = module.highlightColor.getValue();
        // A null setting value falls back to the default, so a matching stack always gets a
        // colour.
        return OptionalInt.of((value != null ? value : module.highlightColor.getDefaultValue()).toRgba());
    }
}
