/*
 * Chooses a highlight color for stacks whose item is class_1828, based on the effects in their
 * potion contents component. resolveHighlightColor counts effects into beneficial and harmful
 * tallies by category and picks the matching ColorSetting. If that setting's value is null, it
 * falls back to the setting's default. shouldHighlight only tests whether a color was produced.
 * The static lookups read the instance registered by the constructor, so nothing is highlighted
 * before a module exists or while it is disabled.
 */
package com.vallalor.module.misc;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;

import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1293;
import net.minecraft.class_1799;
import net.minecraft.class_1828;
import net.minecraft.class_1844;
import net.minecraft.class_4081;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class PotionHighlightModule extends com.vallalor.module.Module {
    private static volatile PotionHighlightModule instance;

    /**
     * Both colors are read back through resolveColorValue, which substitutes the setting's default
     * when the stored value is null.
     */
    private final ColorSetting beneficialColor = addSetting(new ColorSetting(
            "Beneficial Color",
            ColorSetting.ColorValue.fromRgba(0x6637C871)
    ));

    private final ColorSetting harmfulColor = addSetting(new ColorSetting(
            "Harmful Color",
            ColorSetting.ColorValue.fromRgba(0x66D35A5A)
    ));

    public PotionHighlightModule() {
        super(
                "Potion Highlight",
                "anomatweaks:icons/module/effects",
                "Highlights splash potions in inventory slots and the main hotbar.",
                ModuleCategory.MISC,
                new KeyBinding(-1)
        );
        instance = this;
    }

    public static boolean shouldHighlight(class_1799 stack) {
        return resolveHighlightColor(stack).isPresent();
    }

    public static OptionalInt resolveHighlightColor(class_1799 stack) {
        PotionHighlightModule module = instance;
        if (module == null || !module.isEnabled() || stack == null || stack.method_7960()) {
            return OptionalInt.empty();
        }
        if (!(stack.method_7909() instanceof class_1828)) {
            return OptionalInt.empty();
        }

        // Stacks without the component read through class_9334.field_49651 get no color.
        class_1844 potionContents = stack.method_58694(class_9334.field_49651);
        if (potionContents == null) {
            return OptionalInt.empty();
        }

        int beneficialEffects = 0;
        int harmfulEffects = 0;
        // Effects in any category other than the two checked below add to neither tally, so a
        // potion whose effects all fall outside them gets no color.
        for (class_1293 effect : potionContents.method_57397()) {
            class_4081 category = effect.method_5579().comp_349().method_18792();
            if (category == class_4081.field_18271) {
                beneficialEffects++;
            } else if (category == class_4081.field_18272) {
                harmfulEffects++;
            }
        }

        if (beneficialEffects == 0 && harmfulEffects == 0) {
            return OptionalInt.empty();
        }
        // Ties go to the beneficial color. One beneficial and one harmful effect gives the
        // beneficial color, while one beneficial and two harmful effects gives the harmful color.
        if (beneficialEffects >= harmfulEffects) {
            return OptionalInt.of(module.resolveColorValue(module.beneficialColor).toRgba());
        }
        return OptionalInt.of(module.resolveColorValue(module.harmfulColor).toRgba());
    }

    private ColorSetting.ColorValue resolveColorValue(ColorSetting setting) {
        ColorSetting.ColorValue value = setting.getValue();
        return value != null ? value : setting.getDefaultValue();
    }
}
