/*
 * Static helpers that draw a single-row pill and return its session position as a Layout. render
 * either puts a label on the left and the value on the right, or centres the value alone when the
 * label is blank. renderIconStyle places an icon, or failing that a label, before a right-aligned
 * value, and uses tighter padding on edges DraggableManager reports as attached. Each call
 * measures its content, applies minWidth and opens a drag session at that size. The background is
 * drawn only when the caller asks for it and the manager lets the element render its own. The
 * shorter overloads use the client primary accent, and the three-label variant also uses a
 * minWidth of 0.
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
public final class CompactHudPillRenderer {
    private static final float HORIZONTAL_PADDING = 14.0F;
    private static final float VERTICAL_PADDING = 9.0F;
    private static final float TEXT_SIZE = 14.0F;
    private static final float TEXT_GAP = 6.0F;
    /**
     * Icons are measured and drawn larger than the 14-pixel text.
     */
    private static final float ICON_TEXT_SIZE = 18.0F;
    private static final float ICON_GAP = 2.0F;
    /**
     * Added to every icon-style width, with or without an icon or label.
     */
    private static final float ICON_EXTRA_WIDTH = 4.0F;
    /**
     * Replaces HORIZONTAL_PADDING on an edge attached to a neighbouring element, in
     * renderIconStyle only.
     */
    private static final float ATTACHED_EDGE_PADDING = 8.0F;
    private static final float BORDER_THICKNESS = 1.0F;
    private static final float BLUR_STRENGTH = 5.0F;

    private static final int PANEL_BACKGROUND_COLOR = Color.getRGB(0x121010, 0.48D);
    private static final int PANEL_BORDER_COLOR = Color.getRGB(0x5C5854, 0.70F);
    private static final int ICON_COLOR = Color.getRGB(0xC5C4C3, 1.0D);
    private static final int LABEL_COLOR = Color.getRGB(0xE2E8F0, 0.92D);

    private CompactHudPillRenderer() {
    }

    @Environment(EnvType.CLIENT)
    public record Layout(float x, float y) {
    }

    public static Layout render(
            RenderEvent event,
            String dragHandleId,
            float defaultX,
            float defaultY,
            boolean shouldRenderBackground,
            String label,
            String value
    ) {
        // Shortest overload: client primary accent and no minimum width.
        return render(event, dragHandleId, defaultX, defaultY, shouldRenderBackground, label, value, Colors.getClientPrimary(), 0.0F);
    }

    public static Layout render(
            RenderEvent event,
            String dragHandleId,
            float defaultX,
            float defaultY,
            boolean shouldRenderBackground,
            String label,
            String value,
            float minWidth
    ) {
        return render(event, dragHandleId, defaultX, defaultY, shouldRenderBackground, label, value, Colors.getClientPrimary(), minWidth);
    }

    public static Layout render(
            RenderEvent event,
            String dragHandleId,
            float defaultX,
            float defaultY,
            boolean shouldRenderBackground,
            String label,
            String value,
            int accentColorRgba,
            float minWidth
    ) {
        Renderer2D renderer = event.renderer();
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        // A faded-out HUD returns the defaults before any drag session is opened.
        if (hudAlpha <= 0.001F) {
            return new Layout(defaultX, defaultY);
        }

        FontObject font = FontRegistry.INTER_SEMIBOLD;
        // A null or blank label switches to the centred, value-only layout.
        boolean hasLabel = label != null && !label.isBlank();
        float labelWidth = renderer.measureText(font, label, TEXT_SIZE).width;
        float valueWidth = renderer.measureText(font, value, TEXT_SIZE).width;
        float textHeight = renderer.measureText(font, "Ag", TEXT_SIZE).height;
        // The label width and gap count only when a label exists: a 50-wide label and a 30-wide
        // value give 28 + 30 + 56 = 114, and minWidth 120 raises it to 120.
        float textWidth = HORIZONTAL_PADDING * 2.0F + valueWidth + (hasLabel ? labelWidth + TEXT_GAP : 0.0F);
        float panelWidth = Math.max(minWidth, textWidth);
        float panelHeight = VERTICAL_PADDING * 2.0F + textHeight;
        // Half the height gives round ends: a text height of 16 gives height 34 and radius 17, and
        // the radius is never below 12.
        float radius = Math.max(12.0F, panelHeight * 0.5F);
        DraggableManager dragManager = DraggableManager.getInstance();
        DraggableManager.DragSession session = dragManager.beginDrag(dragHandleId, defaultX, defaultY, panelWidth, panelHeight);
        float x = session.positionX();
        float y = session.positionY();
        // When the manager reports false, both the blur and the fill are skipped, but the text is
        // still drawn.
        boolean renderOwnBackground = dragManager.shouldRenderOwnBackground(dragHandleId);

        renderer.pushAlpha(hudAlpha);
        try {
            if (shouldRenderBackground && renderOwnBackground && shouldRenderBlur()) {
                HudBlurSupport.renderRegionBlur(renderer, event.viewportWidth(), event.viewportHeight(), x, y, panelWidth, panelHeight, radius, hudAlpha, BLUR_STRENGTH);
            }
            if (shouldRenderBackground && renderOwnBackground) {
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

            int valueColor = Color.getRGB(accentColorRgba, 1.0D);
            float baseline = y + VERTICAL_PADDING + textHeight * 0.80F;
            // Label and value are pinned to opposite padded edges, so any extra width from
            // minWidth becomes space between them.
            if (hasLabel) {
                float labelX = x + HORIZONTAL_PADDING;
                float valueRightX = x + panelWidth - HORIZONTAL_PADDING;
                renderer.text(font, labelX, baseline, TEXT_SIZE, label, LABEL_COLOR, "l");
                renderer.text(font, valueRightX, baseline, TEXT_SIZE, value, valueColor, "r");
            } else {
                // Without a label the value is centred on the full panel width, including any
                // minWidth excess.
                float centerX = x + panelWidth * 0.5F;
                renderer.text(font, centerX, baseline, TEXT_SIZE, value, valueColor, "c");
            }
        } finally {
            renderer.popAlpha();
        }

        dragManager.endDrag(session);
        return new Layout(x, y);
    }

    /**
     * Convenience overload that uses the client primary colour as the accent.
     */
    public static Layout renderIconStyle(
            RenderEvent event,
            String dragHandleId,
            float defaultX,
            float defaultY,
            boolean shouldRenderBackground,
            String icon,
            String label,
            String value,
            float minWidth
    ) {
        return renderIconStyle(event, dragHandleId, defaultX, defaultY, shouldRenderBackground, icon, label, value, Colors.getClientPrimary(), minWidth);
    }

    public static Layout renderIconStyle(
            RenderEvent event,
            String dragHandleId,
            float defaultX,
            float defaultY,
            boolean shouldRenderBackground,
            String icon,
            String label,
            String value,
            int accentColorRgba,
            float minWidth
    ) {
        Renderer2D renderer = event.renderer();
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        if (hudAlpha <= 0.001F) {
            return new Layout(defaultX, defaultY);
        }

        FontObject font = FontRegistry.INTER_SEMIBOLD;
        FontObject iconFont = FontRegistry.ICONS;
        boolean hasLabel = label != null && !label.isBlank();
        // A non-blank icon wins: the label is then neither counted in the width nor drawn.
        boolean hasIcon = icon != null && !icon.isBlank();
        float labelWidth = hasLabel ? renderer.measureText(font, label, TEXT_SIZE).width : 0.0F;
        float valueWidth = renderer.measureText(font, value, TEXT_SIZE).width;
        float textHeight = renderer.measureText(font, "Ag", TEXT_SIZE).height;
        float iconWidth = hasIcon ? renderer.measureText(iconFont, icon, ICON_TEXT_SIZE).width : 0.0F;
        // The leading slot holds the icon with a 2-pixel gap, or the label with the 6-pixel text
        // gap.
        float leadingWidth = hasIcon ? iconWidth : labelWidth;
        float leadingSpacing = hasIcon ? ICON_GAP : TEXT_GAP;
        DraggableManager dragManager = DraggableManager.getInstance();
        // Edges attached to a neighbouring element use tighter padding
        float leftPadding = dragManager.hasLeftAttachment(dragHandleId) ? ATTACHED_EDGE_PADDING : HORIZONTAL_PADDING;
        float rightPadding = dragManager.hasRightAttachment(dragHandleId) ? ATTACHED_EDGE_PADDING : HORIZONTAL_PADDING;
        // Left attached only, a 30-wide value and an 18-wide icon give 8 + 14 + 30 + 20 + 4 = 76
        // before minWidth.
        float textWidth = leftPadding
                + rightPadding
                + valueWidth
                + ((hasIcon || hasLabel) ? leadingWidth + leadingSpacing : 0.0F)
                + ICON_EXTRA_WIDTH;
        float panelWidth = Math.max(minWidth, textWidth);
        float panelHeight = VERTICAL_PADDING * 2.0F + textHeight;
        // The size is settled before beginDrag, because the session takes the final panel size.
        float radius = Math.max(12.0F, panelHeight * 0.5F);
        DraggableManager.DragSession session = dragManager.beginDrag(dragHandleId, defaultX, defaultY, panelWidth, panelHeight);
        float x = session.positionX();
        float y = session.positionY();
        boolean renderOwnBackground = dragManager.shouldRenderOwnBackground(dragHandleId);

        renderer.pushAlpha(hudAlpha);
        try {
            if (shouldRenderBackground && renderOwnBackground && shouldRenderBlur()) {
                HudBlurSupport.renderRegionBlur(renderer, event.viewportWidth(), event.viewportHeight(), x, y, panelWidth, panelHeight, radius, hudAlpha, BLUR_STRENGTH);
            }
            if (shouldRenderBackground && renderOwnBackground) {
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

            int valueColor = Color.getRGB(accentColorRgba, 1.0D);
            float baseline = y + VERTICAL_PADDING + textHeight * 0.80F;
            float contentX = x + leftPadding;

            if (hasIcon) {
                // The icon is centred vertically on the panel middle with the glyph's own offset,
                // and horizontally within its leading slot.
                float iconBaseline = y
                        + panelHeight * 0.5F
                        + FontRegistry.centeredBaselineOffset(iconFont, icon.codePointAt(0), ICON_TEXT_SIZE);
                renderer.text(iconFont, contentX + leadingWidth * 0.5F, iconBaseline, ICON_TEXT_SIZE, icon, ICON_COLOR, "c");
            } else if (hasLabel) {
                renderer.text(font, contentX, baseline, TEXT_SIZE, label, LABEL_COLOR, "l");
            }

            // The value is right-aligned against the right padding, so an attached right edge
            // moves it 6 pixels outward.
            renderer.text(font, x + panelWidth - rightPadding, baseline, TEXT_SIZE, value, valueColor, "r");
        } finally {
            renderer.popAlpha();
        }

        dragManager.endDrag(session);
        return new Layout(x, y);
    }

    /**
     * Same rule as the card renderer: blur counts as enabled when the settings module is
     * unavailable.
     */
    private static boolean shouldRenderBlur() {
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        return menuSettings == null || menuSettings.isHudBlurEnabled();
    }
}
