/*
 * Lays out and draws a shulker box preview from a ShulkerPreviewTooltipData. The constructor keeps
 * the list of stacks and works out a translucent panel colour once. rows() turns the stack count
 * into a row count, and the two size methods and the draw method all take their numbers from it.
 * Stacks fill the grid row by row, nine to a row, and null or empty entries leave their slot
 * blank.
 */
package com.vallalor.module.misc;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5684;

/** Draws a shulker box preview as a 9 x 3 grid of its stacks on a panel tinted with the box's colour. */
@Environment(EnvType.CLIENT)
public final class ShulkerPreviewTooltipComponent implements class_5684 {
    private static final int COLUMNS = 9;
    private static final int SLOT_SIZE = 18;
    private static final int PADDING = 2;

    private final List<class_1799> stacks;
    private final int panelColor;

    public ShulkerPreviewTooltipComponent(ShulkerPreviewTooltipData data) {
        this.stacks = data.stacks();
        // Keeps the RGB of the resolved colour and forces alpha 0x66, so the panel always has the
        // same translucency whatever alpha the colour carries.
        this.panelColor = 0x66000000 | (ShulkerPreviewModule.resolvePreviewColor(data.stack()) & 0x00FFFFFF);
    }

    private int rows() {
        // Ceiling division: 27 stacks give 3 rows, 10 give 2, and an empty list gives 0.
        return (stacks.size() + COLUMNS - 1) / COLUMNS;
    }

    @Override
    public int method_32661(class_327 textRenderer) {
        // With 3 rows this is 54 + 4 + 2 = 60. The two extra pixels are not covered by the panel
        // drawn below.
        return rows() * SLOT_SIZE + PADDING * 2 + 2;
    }

    @Override
    public int method_32664(class_327 textRenderer) {
        // 9 × 18 + 4 = 166, fixed whatever the number of stacks.
        return COLUMNS * SLOT_SIZE + PADDING * 2;
    }

    @Override
    public void method_32666(class_327 textRenderer, int x, int y, int width, int height, class_332 context) {
        // The panel covers the rows plus padding only, so it is 2 pixels shorter than the reported
        // height.
        context.method_25294(x, y, x + method_32664(textRenderer), y + rows() * SLOT_SIZE + PADDING * 2, panelColor);
        for (int index = 0; index < stacks.size(); index++) {
            class_1799 stack = stacks.get(index);
            if (stack == null || stack.method_7960()) {
                continue;
            }
            // The extra pixel lines each 16-pixel item up inside its 18-pixel slot. Index 10 lands
            // in column 1 of row 1.
            int slotX = x + PADDING + 1 + (index % COLUMNS) * SLOT_SIZE;
            int slotY = y + PADDING + 1 + (index / COLUMNS) * SLOT_SIZE;
            context.method_51427(stack, slotX, slotY);
            context.method_51431(textRenderer, stack, slotX, slotY);
        }
    }
}
