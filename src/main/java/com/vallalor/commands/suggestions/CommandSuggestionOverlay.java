package com.vallalor.commands.suggestions;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

/**
 * Draws the command suggestion list just above the chat field, under the word being typed, and tells where it was drawn.
 */
@Environment(EnvType.CLIENT)
public final class CommandSuggestionOverlay {
    private static final int ROW_HEIGHT = 12;
    private static final int PADDING = 3;
    private static final int GAP = 6;
    private static final int BACKGROUND = 0xD0000000;
    private static final int SELECTED_BACKGROUND = 0x40FFFFFF;
    private static final int LABEL_COLOR = 0xFFAAAAAA;
    private static final int SELECTED_LABEL_COLOR = 0xFFFFFF00;
    private static final int DESCRIPTION_COLOR = 0xFF707070;
    private static final int SCROLL_MARK_COLOR = 0xFFAAAAAA;

    private CommandSuggestionOverlay() {
    }

    /**
     * Draws the visible part of the list.
     *
     * @return where the list was drawn, or null when nothing was drawn
     */
    public static Layout render(class_332 context, class_327 textRenderer, class_342 field, int screenWidth,
            List<CommandSuggestions.SuggestionEntry> entries, int selectedIndex, int scrollOffset, int maxVisible,
            int mouseX, int mouseY) {
        if (context == null || textRenderer == null || field == null || entries == null || entries.isEmpty() || maxVisible <= 0) {
            return null;
        }
        int visible = Math.min(maxVisible, entries.size());
        int scroll = Math.max(0, Math.min(scrollOffset, entries.size() - visible));
        int width = 0;
        for (CommandSuggestions.SuggestionEntry entry : entries) {
            int rowWidth = textRenderer.method_1727(entry.label());
            if (!entry.description().isEmpty()) {
                rowWidth += GAP + textRenderer.method_1727(entry.description());
            }
            width = Math.max(width, rowWidth + PADDING * 2);
        }
        String text = field.method_1882();
        int wordStart = text.lastIndexOf(' ') + 1;
        int x = field.method_46426() + textRenderer.method_1727(text.substring(0, wordStart)) - PADDING;
        x = Math.max(0, Math.min(x, screenWidth - width));
        int bottom = field.method_46427() - 3;
        int top = bottom - visible * ROW_HEIGHT;

        context.method_25294(x, top, x + width, bottom, BACKGROUND);
        for (int row = 0; row < visible; row++) {
            int index = scroll + row;
            CommandSuggestions.SuggestionEntry entry = entries.get(index);
            int rowY = top + row * ROW_HEIGHT;
            boolean selected = index == selectedIndex;
            if (selected) {
                context.method_25294(x, rowY, x + width, rowY + ROW_HEIGHT, SELECTED_BACKGROUND);
            }
            context.method_25303(textRenderer, entry.label(), x + PADDING, rowY + 2, selected ? SELECTED_LABEL_COLOR : LABEL_COLOR);
            if (!entry.description().isEmpty()) {
                int descriptionX = x + PADDING + textRenderer.method_1727(entry.label()) + GAP;
                context.method_25303(textRenderer, entry.description(), descriptionX, rowY + 2, DESCRIPTION_COLOR);
            }
        }
        // A thin mark on the edge that has more entries beyond it.
        if (scroll > 0) {
            context.method_25294(x, top - 1, x + width, top, SCROLL_MARK_COLOR);
        }
        if (scroll + visible < entries.size()) {
            context.method_25294(x, bottom, x + width, bottom + 1, SCROLL_MARK_COLOR);
        }
        return new Layout(x, top, width, ROW_HEIGHT, scroll, visible);
    }

    /**
     * Where the list was drawn, in GUI-scaled screen coordinates.
     *
     * @param scrollOffset the index of the first visible entry
     * @param visibleCount how many entries are visible
     */
    @Environment(EnvType.CLIENT)
    public record Layout(int x, int y, int width, int rowHeight, int scrollOffset, int visibleCount) {
        public boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + rowHeight * visibleCount;
        }

        /**
         * @return the index (in the whole list) of the entry under the point, or -1 when there is none
         */
        public int entryIndexAt(double px, double py) {
            return contains(px, py) ? scrollOffset + (int) ((py - y) / rowHeight) : -1;
        }
    }
}
