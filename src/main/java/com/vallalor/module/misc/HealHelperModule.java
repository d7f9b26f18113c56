/*
 * Chooses at most one item type to suggest, based on the player's health plus absorption, their
 * hunger and what they carry. Rendering code can then ask whether a given stack should be
 * highlighted with a pulsing colour. The static entry points reach the module through the instance
 * field set in the constructor. Each query recomputes the suggestion by scanning slots: the first
 * nine for hotbar queries, or the whole inventory when Auto Scan Inventory is on. Only stacks
 * whose cooldown check passes are counted.
 */
package com.vallalor.module.misc;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SwitchSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1803;
import net.minecraft.class_1812;
import net.minecraft.class_1828;
import net.minecraft.class_1844;
import net.minecraft.class_310;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class HealHelperModule extends com.vallalor.module.Module {
    /**
     * Holds only the RGB bytes; resolveHighlightColor adds the alpha byte on top.
     */
    private static final int BASE_HIGHLIGHT_COLOR = 0x8F5BFF;
    private static final int HOTBAR_SIZE = 9;
    private static final int GOLDEN_CARROT_HUNGER_THRESHOLD = 16;
    /**
     * The health thresholds are compared with health plus absorption, not with health alone.
     */
    private static final float HEALING_POTION_HEALTH_THRESHOLD = 10.0f;
    private static final float GOLDEN_APPLE_HEALTH_THRESHOLD = 15.0f;
    private static final float ENCHANTED_GOLDEN_APPLE_HEALTH_THRESHOLD = 6.0f;

    /**
     * Holds the most recently constructed module; it is volatile so static queries on another
     * thread see the assignment.
     */
    private static volatile HealHelperModule instance;

    private final SwitchSetting autoScanInventory = addSetting(new SwitchSetting("Auto Scan Inventory", true));

    public HealHelperModule() {
        super("HealHelper", "anomatweaks:icons/module/effects", "Suggests the best healing or food item instead of always highlighting enchanted golden apples.", ModuleCategory.MISC, new KeyBinding(-1));
        instance = this;
    }

    public static boolean shouldHighlightHotbar(class_1799 stack) {
        return shouldHighlight(stack, false);
    }

    public static boolean shouldHighlightInventory(class_1799 stack) {
        return shouldHighlight(stack, true);
    }

    public static int resolveHighlightColor() {
        // Pulses over 1400 ms: the phase lies in [0,1), and the sine is mapped to [0,1] and then
        // to a multiplier in [0.4,1.0]. At phase 0.25 the multiplier is 1.0, giving alpha 255; at
        // 0.75 it is 0.4, giving 102.
        float phase = System.currentTimeMillis() % 1400L / 1400.0f;
        float alphaMultiplier = 0.4f + (0.6f * ((float) Math.sin(phase * (float) Math.PI * 2f) * 0.5f + 0.5f));
        int alpha = Math.max(28, Math.min(255, Math.round(255.0f * alphaMultiplier)));
        // Alpha fills the top byte, so alpha 102 gives 0x668F5BFF.
        return (alpha << 24) | BASE_HIGHLIGHT_COLOR;
    }

    private static boolean shouldHighlight(class_1799 stack, boolean inventoryContext) {
        HealHelperModule module = instance;
        if (module == null || !module.isEnabled() || stack == null || stack.method_7960()) {
            return false;
        }
        // Inventory queries are refused outright when auto scan is off, while hotbar queries still
        // work.
        if (inventoryContext && !Boolean.TRUE.equals(module.autoScanInventory.getValue())) {
            return false;
        }

        SuggestionType suggestion = module.resolveSuggestion(inventoryContext);
        if (suggestion == null || !suggestion.matches(stack)) {
            return false;
        }
        // Checks the cooldown again for this exact stack, because the suggestion only proves that
        // some matching stack is usable.
        return canUseNow(stack);
    }

    private SuggestionType resolveSuggestion(boolean inventoryContext) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return null;
        }

        class_1657 player = client.field_1724;
        // Adds absorption, so 4 health plus 4 absorption gives 8: low enough for a healing potion
        // but above the enchanted apple threshold.
        float effectiveHealth = player.method_6032() + player.method_6067();
        int hunger = player.method_7344().method_7586();
        // Whole-inventory scans use the inventory's method_5439, and hotbar scans stop before slot
        // 9.
        int slotLimit = inventoryContext ? player.method_31548().method_5439() : HOTBAR_SIZE;

        boolean hasEnchantedApple = hasMatchingItem(player, slotLimit, SuggestionType.ENCHANTED_GOLDEN_APPLE);
        boolean hasHealingPotion = hasMatchingItem(player, slotLimit, SuggestionType.HEALING_POTION);
        boolean hasGoldenApple = hasMatchingItem(player, slotLimit, SuggestionType.GOLDEN_APPLE);
        boolean hasGoldenCarrot = hasMatchingItem(player, slotLimit, SuggestionType.GOLDEN_CARROT);

        // Checked in order: enchanted apple at 6 or less, potion at 10 or less, carrot at hunger
        // 16 or less, golden apple at 15 or less, then enchanted apple at 15 or less only if no
        // golden apple is usable. For example, with health 12 and hunger 18, carrying a carrot and
        // a golden apple, the carrot check fails and the golden apple is chosen.
        if (hasEnchantedApple && effectiveHealth <= ENCHANTED_GOLDEN_APPLE_HEALTH_THRESHOLD) {
            return SuggestionType.ENCHANTED_GOLDEN_APPLE;
        }
        if (hasHealingPotion && effectiveHealth <= HEALING_POTION_HEALTH_THRESHOLD) {
            return SuggestionType.HEALING_POTION;
        }
        if (hasGoldenCarrot && hunger <= GOLDEN_CARROT_HUNGER_THRESHOLD) {
            return SuggestionType.GOLDEN_CARROT;
        }
        if (hasGoldenApple && effectiveHealth <= GOLDEN_APPLE_HEALTH_THRESHOLD) {
            return SuggestionType.GOLDEN_APPLE;
        }
        if (!hasGoldenApple && hasEnchantedApple && effectiveHealth <= GOLDEN_APPLE_HEALTH_THRESHOLD) {
            return SuggestionType.ENCHANTED_GOLDEN_APPLE;
        }
        return null;
    }

    private static boolean hasMatchingItem(class_1657 player, int slotLimit, SuggestionType suggestionType) {
        for (int slot = 0; slot < slotLimit; slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            // A matching stack on cooldown is skipped, so an item type whose stacks are all on
            // cooldown counts as absent.
            if (!stack.method_7960() && suggestionType.matches(stack) && canUseNow(stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean canUseNow(class_1799 stack) {
        class_310 client = class_310.method_1551();
        return client != null
                && client.field_1724 != null
                && stack != null
                && !stack.method_7960()
                && client.field_1724.method_7357().method_7905(stack, 0.0f) <= 0.0f;
    }

    @Environment(EnvType.CLIENT)
    private enum SuggestionType {
        ENCHANTED_GOLDEN_APPLE {
            @Override
            boolean matches(class_1799 stack) {
                return stack.method_31574(class_1802.field_8367);
            }
        },
        HEALING_POTION {
            @Override
            boolean matches(class_1799 stack) {
                return isHealingPotion(stack);
            }
        },
        GOLDEN_APPLE {
            @Override
            boolean matches(class_1799 stack) {
                return stack.method_31574(class_1802.field_8463);
            }
        },
        GOLDEN_CARROT {
            @Override
            boolean matches(class_1799 stack) {
                return stack.method_31574(class_1802.field_8071);
            }
        };

        abstract boolean matches(class_1799 stack);

        private static boolean isHealingPotion(class_1799 stack) {
            if (stack == null || stack.method_7960()) {
                return false;
            }
            class_1792 item = stack.method_7909();
            // Only stacks whose item is an instance of one of these three classes are inspected
            // further.
            if (!(item instanceof class_1812) && !(item instanceof class_1828) && !(item instanceof class_1803)) {
                return false;
            }

            class_1844 potionContents = stack.method_58694(class_9334.field_49651);
            if (potionContents == null) {
                return false;
            }

            // Matches when any listed effect's method_5579 is class_1294.field_5915, whatever
            // other effects the contents hold.
            for (class_1293 effect : potionContents.method_57397()) {
                if (effect.method_5579() == class_1294.field_5915) {
                    return true;
                }
            }
            return false;
        }
    }
}
