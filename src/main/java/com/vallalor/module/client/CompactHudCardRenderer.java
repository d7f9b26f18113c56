/*
 * Static helper that draws a draggable card of label and value rows, with labels in one left
 * column and values right-aligned in the accent colour. The card is sized from the widest label
 * and the widest value. It takes its position from a DraggableManager drag session and returns
 * that position as a Layout, so callers can track it. The blurred and bordered background is
 * optional, and the blur additionally follows the HUD blur option in MenuSettingsModule.
 */
package com.vallalor.module.client;

import com.vallalor.event.render.RenderEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.Colors;
import com.vallalor.ui.draggable.DraggableManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class CompactHudCardRenderer {
    private static final float HORIZONTAL_PADDING = 14.0F;
    private static final float VERTICAL_PADDING = 10.0F;
    private static final float TEXT_SIZE = 13.0F;
    private static final float ENTRY_SPACING = 3.0F;
    private static final float LABEL_VALUE_GAP = 12.0F;
    private static final float MIN_WIDTH = 180.0F;
    private static final float BORDER_THICKNESS = 1.0F;
    private static final float BLUR_STRENGTH = 5.0F;

    /**
     * Fill is inset by the border thickness, and the outline is drawn over the full rectangle.
     */
    private static final int PANEL_BACKGROUND_COLOR = Color.getRGB(0x121010, 0.48D);
    private static final int PANEL_BORDER_COLOR = Color.getRGB(0x5C5854, 0.70F);
    private static final int LABEL_COLOR = Color.getRGB(0xE2E8F0, 0.92D);

    private CompactHudCardRenderer() {
    }

    static Layout render(
            RenderEvent event,
            String dragHandleId,
            float defaultX,
            float defaultY,
            boolean shouldRenderBackground,
            Entry[] entries
    ) {
        // Convenience overload that uses the client primary colour as the accent.
        return render(event, dragHandleId, defaultX, defaultY, shouldRenderBackground, entries, Colors.getClientPrimary());
    }

    static Layout render(
            RenderEvent event,
            String dragHandleId,
            float defaultX,
            float defaultY,
            boolean shouldRenderBackground,
            Entry[] entries,
            int accentColorRgba
    ) {
        Renderer2D renderer = event.renderer();
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        // Returns the defaults without opening a drag session when the HUD is faded out or there
        // are no rows, including null.
        if (hudAlpha <= 0.001F || entries == null || entries.length == 0) {
            return new Layout(defaultX, defaultY);
        }

        FontObject labelFont = FontRegistry.INTER_MEDIUM;
        FontObject valueFont = FontRegistry.INTER_SEMIBOLD;
        float textHeight = renderer.measureText(labelFont, "Ag", TEXT_SIZE).height;
        float labelWidth = 0.0F;
        float valueWidth = 0.0F;

        // Each column takes its widest entry, so all values share one right edge and all labels
        // one left edge.
        for (Entry entry : entries) {
            labelWidth = Math.max(labelWidth, renderer.measureText(labelFont, entry.label(), TEXT_SIZE).width);
            valueWidth = Math.max(valueWidth, renderer.measureText(valueFont, entry.value(), TEXT_SIZE).width);
        }

        // Labels up to 60 and values up to 40 give 28 + 60 + 12 + 40 = 140, which is raised to the
        // 180 minimum.
        float panelWidth = Math.max(MIN_WIDTH, HORIZONTAL_PADDING * 2.0F + labelWidth + LABEL_VALUE_GAP + valueWidth);
        // Three rows of height 16 give 20 + 48 + 6 = 74; spacing is counted only between rows.
        float panelHeight = VERTICAL_PADDING * 2.0F + textHeight * entries.length + ENTRY_SPACING * (entries.length - 1);
        // Radius is 32% of the height clamped to 12..18, so 74 gives 23.68 and is capped at 18.
        float radius = Math.max(12.0F, Math.min(18.0F, panelHeight * 0.32F));
        DraggableManager dragManager = DraggableManager.getInstance();
        DraggableManager.DragSession session = dragManager.beginDrag(dragHandleId, defaultX, defaultY, panelWidth, panelHeight);
        float x = session.positionX();
        float y = session.positionY();

        renderer.pushAlpha(hudAlpha);
        try {
            if (shouldRenderBackground && shouldRenderBlur()) {
                HudBlurSupport.renderRegionBlur(renderer, event.viewportWidth(), event.viewportHeight(), x, y, panelWidth, panelHeight, radius, hudAlpha, BLUR_STRENGTH);
            }
            if (shouldRenderBackground) {
                renderer.rect(
                        x + BORDER_THICKNESS,
                        y + BORDER_THICKNESS,
                        panelWidth - BORDER_THICKNESS * 2.0F,
                        panelHeight - BORDER_THICKNESS * 2.0F,
                        Math.max(0.0F, radius - BORDER_THICKNESS),
                        PANEL_BACKGROUND_COLOR
                );
                renderer.rectOutline(x, y, panelWidth, panelHeight, radius, PANEL_BORDER_COLOR, BORDER_THICKNESS);
            }

            // The accent is passed through Color.getRGB with 1.0 before use as the value colour.
            int valueColor = Color.getRGB(accentColorRgba, 1.0D);
            float labelX = x + HORIZONTAL_PADDING;
            float valueRightX = x + panelWidth - HORIZONTAL_PADDING;
            float baseline = y + VERTICAL_PADDING + textHeight * 0.80F;

            for (Entry entry : entries) {
                renderer.text(labelFont, labelX, baseline, TEXT_SIZE, entry.label(), LABEL_COLOR, "l");
                renderer.text(valueFont, valueRightX, baseline, TEXT_SIZE, entry.value(), valueColor, "r");
                // Each row moves down by one text height plus the spacing, matching the height
                // formula.
                baseline += textHeight + ENTRY_SPACING;
            }
        } finally {
            renderer.popAlpha();
        }

        // Layout carries the session position, which may differ from the defaults after a drag.
        dragManager.endDrag(session);
        return new Layout(x, y);
    }

    private static boolean shouldRenderBlur() {
        // When the settings module is unavailable, blur counts as enabled.
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        return menuSettings == null || menuSettings.isHudBlurEnabled();
    }

    @Environment(EnvType.CLIENT)
    record Entry(String label, String value) {
    }

    @Environment(EnvType.CLIENT)
    record Layout(float x, float y) {
    }
}
