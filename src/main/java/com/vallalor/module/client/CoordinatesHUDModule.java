/*
 * Draws a draggable HUD panel listing the coordinates read from mc.field_1724 and, depending on
 * three switches, the facing direction, the dimension and the wall-clock time. Enabling subscribes
 * a render handler at priority 1000. Each frame it builds the rows, measures them to size the
 * panel, and asks DraggableManager for the current position. It then draws the background and rows
 * under a pushed HUD alpha and ends the drag session. The panel position lives in fields that
 * carry over between frames, and every size is multiplied by the Size slider.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.draggable.DraggableManager;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * HUD module showing live coordinates, cardinal direction, dimension and current time.
 */
@Environment(EnvType.CLIENT)
public final class CoordinatesHUDModule extends com.vallalor.module.Module {
    /**
     * Single-code-point glyph drawn with the icon font before the coordinates; its first code
     * point is also used to centre the glyph vertically on the first row.
     */
    private static final String COORDS_ICON = new String(Character.toChars(0xE0C8));

    /**
     * Unscaled lower bound on panel width for the multi-row layout; wider rows grow the panel, and
     * the compact coordinates-only layout ignores it entirely.
     */
    private static final float PANEL_MIN_WIDTH = 156.0F;
    private static final float PANEL_PADDING = 10.0F;
    /**
     * Replaces PANEL_PADDING on the left and right when the coordinates are the only row, giving a
     * tighter panel.
     */
    private static final float COMPACT_COORDS_SIDE_PADDING = 8.0F;
    private static final float PANEL_CORNER_RADIUS = 8.0F;
    private static final float ENTRY_TEXT_SIZE = 13.0F;
    private static final float ICON_SIZE = 15.0F;
    private static final float ENTRY_SPACING = 3.0F;
    /**
     * Space between a label and its right-aligned value in ordinary rows, while COORDS_VALUE_GAP
     * below separates the icon from the coordinate text.
     */
    private static final float VALUE_GAP = 12.0F;
    private static final float COORDS_VALUE_GAP = 8.0F;

    private static final int LABEL_TEXT_COLOR = Color.getRGB(0xE2E8F0, 0.92F);
    private static final int VALUE_TEXT_COLOR = Color.getRGB(0xCBD5E1, 0.72F);

    private static final int PANEL_BASE_COLOR = Color.getRGB(0x050505, 0.16d);
    private static final int PANEL_TOP_LEFT = Color.getRGB(0x171212, 0.20d);
    private static final int PANEL_TOP_RIGHT = Color.getRGB(0x141010, 0.16d);
    private static final int PANEL_BOTTOM_RIGHT = Color.getRGB(0x080808, 0.28d);
    private static final int PANEL_BOTTOM_LEFT = Color.getRGB(0x0D0C0C, 0.32d);
    private static final int PANEL_OVERLAY_COLOR = Color.getRGB(0x111010, 0.28d);
    private static final float BLUR_STRENGTH = 10.5F;

    /**
     * One decimal place in the default locale, so 104.27 prints as "104.3".
     */
    private static final DecimalFormat COORDS_FORMAT = new DecimalFormat("0.0");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Key DraggableManager uses to tell this panel's drag state apart from other draggable
     * elements.
     */
    private static final String DRAG_HANDLE_ID = "module.coordinates_hud";

    private final ColorSetting color = addSetting(new ColorSetting("Color",
            ColorSetting.ColorValue.fromRgba(Color.getRGB(0xF7FAFC, 0.96F))));
    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));
    private final SwitchSetting showRealTime = addSetting(new SwitchSetting("Show Real Time", true));
    private final SwitchSetting showDirection = addSetting(new SwitchSetting("Show Direction", true));
    private final SwitchSetting showDimension = addSetting(new SwitchSetting("Show Dimension", true));

    /**
     * Ranges from 0.70 to 1.50 in steps of 0.05 and is shown as, for example, "1.25x"; every
     * padding, gap, text and icon size is multiplied by it.
     */
    private final SliderSetting size = addSetting(new SliderSetting("Size", 0.70D, 1.50D, 1.00D, 0.05D,
            value -> String.format(Locale.US, "%.2fx", value)));

    /**
     * Handle returned by Events.RENDER.subscribe; it is null whenever no handler is registered,
     * which is what unsubscribe checks.
     */
    private AutoCloseable renderSubscription;

    /**
     * Top-left corner of the panel, starting at (12, 12) and replaced each frame by the position
     * the drag session reports.
     */
    private float panelX = 12.0F;
    private float panelY = 12.0F;

    /**
     * One panel row; the label "XYZ" switches the row to the icon-plus-coordinates layout instead
     * of a text label.
     */
    @Environment(EnvType.CLIENT)
    private record InfoEntry(String label, String value) {}

    /**
     * Creates the coordinates HUD module definition.
     */
    public CoordinatesHUDModule() {
        super(
                "Coordinates HUD",
                "anomatweaks:icons/module/coordinates_hud",
                "Shows your coordinates, direction and current time.",
                ModuleCategory.CLIENT,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        // Drops any earlier subscription first, so enabling twice never registers the render
        // handler twice.
        unsubscribe();
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 1000);
    }

    @Override
    protected void onDisable() {
        unsubscribe();
    }

    private void handleRenderEvent(RenderEvent event) {
        Objects.requireNonNull(event, "event");
        renderPanel(event);
    }

    /**
     * Renders the HUD panel for the current frame.
     */
    private void renderPanel(RenderEvent event) {
        // buildEntries reads mc.field_1724, so nothing is drawn while it is null.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }
        if (HudScreenVisibility.shouldHide(mc)) {
            return;
        }

        InfoEntry[] entries = buildEntries(mc);
        renderFacetPanel(event, entries);
    }

    private void renderFacetPanel(RenderEvent event, InfoEntry[] entries) {
        // At an alpha of 0.001 or less the method returns before beginDrag, so no drag session is
        // opened for an invisible panel.
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        if (hudAlpha <= 0.001F) {
            return;
        }

        Renderer2D renderer = event.renderer();
        FontObject labelFont = FontRegistry.FIRA_SANS_REGULAR;
        FontObject valueFont = FontRegistry.FIRA_SANS_REGULAR;
        FontObject iconFont = FontRegistry.ICONS;

        // True only when all three optional switches are off, because buildEntries always adds the
        // XYZ row.
        boolean compactCoordsOnly = isCompactCoordsOnly(entries);

        float scale = size.getValue().floatValue();
        float panelPadding = PANEL_PADDING * scale;
        float compactSidePadding = COMPACT_COORDS_SIDE_PADDING * scale;
        float entryTextSize = ENTRY_TEXT_SIZE * scale;
        float iconSize = ICON_SIZE * scale;
        float entrySpacing = ENTRY_SPACING * scale;
        float coordsValueGap = COORDS_VALUE_GAP * scale;
        // Measuring "Ag" covers both an ascender and a descender, giving every row the same height
        // whatever its text.
        float entryHeight = renderer.measureText(labelFont, "Ag", entryTextSize).height;

        float panelWidth = computePanelWidth(
                renderer, labelFont, valueFont, iconFont, entries, compactCoordsOnly, scale
        );
        // There is at least one row, so the spacing count is never negative; with four rows, a
        // measured row height of 14 and scale 1, this gives 4×14 + 3×3 = 65, and the panel height
        // is 2×10 + 65 = 85.
        float contentHeight = entryHeight * entries.length + entrySpacing * (entries.length - 1);
        float panelHeight = panelPadding * 2.0F + contentHeight;

        DraggableManager draggableManager = DraggableManager.getInstance();
        // The session receives the stored position and the measured size, and the position it
        // returns is written back before drawing, so a drag is visible in the same frame; endDrag
        // at the end closes this session.
        DraggableManager.DragSession dragSession = draggableManager.beginDrag(
                DRAG_HANDLE_ID, panelX, panelY, panelWidth, panelHeight);
        panelX = dragSession.positionX();
        panelY = dragSession.positionY();

        // Local copies shadow the fields so the drawing code below reads one fixed position for
        // the whole frame.
        float panelX = this.panelX;
        float panelY = this.panelY;
        int clientPrimary = resolveAccentColor();

        // pushAlpha is paired with popAlpha in the finally block, so an exception while drawing
        // still leaves the alpha stack balanced.
        renderer.pushAlpha(hudAlpha);
        try {
            if (background.getValue()) {
                renderFacetBackground(event, renderer, panelX, panelY, panelWidth, panelHeight, hudAlpha, scale);
            }

            float textX = panelX + panelPadding;
            float valueX = panelX + panelWidth - panelPadding;
            // The first baseline sits 80% of a row height below the top padding, and each row
            // advances it by one row height plus spacing.
            float entryBaseline = panelY + panelPadding + entryHeight * 0.8F;

            for (InfoEntry entry : entries) {
                if ("XYZ".equals(entry.label())) {
                    float iconWidth = renderer.measureText(iconFont, COORDS_ICON, iconSize).width;
                    float coordsValueWidth = renderer.measureText(valueFont, entry.value(), entryTextSize).width;
                    float coordsContentWidth = iconWidth + coordsValueGap + coordsValueWidth;
                    // In the compact layout the panel is exactly content width plus two side
                    // paddings, so starting at the side padding also centres it; otherwise the
                    // icon and value are centred in the wider panel.
                    float coordsStartX = compactCoordsOnly
                            ? panelX + compactSidePadding
                            : panelX + (panelWidth - coordsContentWidth) * 0.5F;
                    // The icon is centred on the first row using centeredBaselineOffset, which
                    // relies on XYZ always being the first entry.
                    float iconBaseline = panelY + panelPadding + entryHeight * 0.5F
                            + FontRegistry.centeredBaselineOffset(iconFont, COORDS_ICON.codePointAt(0), iconSize);

                    renderer.text(iconFont, coordsStartX, iconBaseline, iconSize, COORDS_ICON, clientPrimary, "l");
                    float coordsValueX = coordsStartX + iconWidth + coordsValueGap;
                    renderer.text(valueFont, coordsValueX, entryBaseline, entryTextSize, entry.value(),
                            resolveValueColor(entry.label(), clientPrimary), "l");
                } else {
                    // Ordinary rows put the label flush left at the padding and right-align the
                    // value ("r") against the opposite padding.
                    renderer.text(labelFont, textX, entryBaseline, entryTextSize, entry.label(), LABEL_TEXT_COLOR, "l");
                    renderer.text(valueFont, valueX, entryBaseline, entryTextSize, entry.value(),
                            resolveValueColor(entry.label(), clientPrimary), "r");
                }
                entryBaseline += entryHeight + entrySpacing;
            }
        } finally {
            renderer.popAlpha();
        }

        draggableManager.endDrag(dragSession);
    }

    /**
     * In the compact case the width is icon + gap + value + two side paddings. Otherwise it is the
     * largest of the scaled minimum and 2×padding + label + gap + value over all rows. For
     * example, at scale 1 a 60-wide "Dimension" label with a 55-wide value needs 20 + 60 + 12 + 55
     * = 147, so 156 is kept.
     */
    private float computePanelWidth(
            Renderer2D renderer,
            FontObject labelFont,
            FontObject valueFont,
            FontObject iconFont,
            InfoEntry[] entries,
            boolean compactCoordsOnly,
            float scale
    ) {
        float panelPadding = PANEL_PADDING * scale;
        float compactSidePadding = COMPACT_COORDS_SIDE_PADDING * scale;
        float entryTextSize = ENTRY_TEXT_SIZE * scale;
        float iconSize = ICON_SIZE * scale;
        float valueGap = VALUE_GAP * scale;
        float coordsValueGap = COORDS_VALUE_GAP * scale;

        // The length check keeps entries[0] from failing on an empty array.
        if (compactCoordsOnly && entries.length > 0) {
            float iconWidth = renderer.measureText(iconFont, COORDS_ICON, iconSize).width;
            float valueWidth = renderer.measureText(valueFont, entries[0].value(), entryTextSize).width;
            return iconWidth + coordsValueGap + valueWidth + compactSidePadding * 2.0F;
        }

        float maxWidth = PANEL_MIN_WIDTH * scale;
        for (InfoEntry entry : entries) {
            // For the XYZ row the icon glyph takes the place of the label when measuring.
            float labelWidth = "XYZ".equals(entry.label())
                    ? renderer.measureText(iconFont, COORDS_ICON, iconSize).width
                    : renderer.measureText(labelFont, entry.label(), entryTextSize).width;
            float valueWidth = renderer.measureText(valueFont, entry.value(), entryTextSize).width;
            float gap = "XYZ".equals(entry.label()) ? coordsValueGap : valueGap;
            maxWidth = Math.max(maxWidth, panelPadding * 2.0F + labelWidth + gap + valueWidth);
        }
        return maxWidth;
    }

    private static boolean isCompactCoordsOnly(InfoEntry[] entries) {
        return entries.length == 1 && "XYZ".equals(entries[0].label());
    }

    /**
     * Layers are drawn bottom to top: shadow, base fill, gradient, optional blur, then a
     * translucent overlay that sits above the blur.
     */
    private void renderFacetBackground(
            RenderEvent event,
            Renderer2D renderer,
            float x,
            float y,
            float width,
            float height,
            float alpha,
            float scale
    ) {
        float radius = PANEL_CORNER_RADIUS * scale;
        HudBlurSupport.renderHudShadow(renderer, x, y, width, height, radius, 4.0F * scale, 0.0F,
                Color.getRGB(0x000000, 0.14d), alpha);
        renderer.rect(x, y, width, height, radius, PANEL_BASE_COLOR);
        // The gradient is drawn inside a rounded clip that is popped in finally, so the clip stack
        // stays balanced even if the gradient call throws.
        renderer.pushRoundedClipRect(x, y, width, height, radius, radius, radius, radius);
        try {
            renderer.gradient(
                    x, y, width, height, radius,
                    PANEL_TOP_LEFT, PANEL_TOP_RIGHT, PANEL_BOTTOM_RIGHT, PANEL_BOTTOM_LEFT
            );
        } finally {
            renderer.popClipRect();
        }

        // Blur is drawn when MenuSettingsModule has no instance or its HUD blur option is on.
        if (shouldRenderBlur()) {
            HudBlurSupport.renderRegionBlur(renderer, event.viewportWidth(), event.viewportHeight(),
                    x, y, width, height, radius, alpha, BLUR_STRENGTH * scale);
        }

        renderer.rect(x, y, width, height, radius, PANEL_OVERLAY_COLOR);
    }

    /**
     * Only the coordinates take the accent colour; every other value uses the dimmer fixed value
     * colour.
     */
    private int resolveValueColor(String label, int accentColor) {
        return "XYZ".equals(label) ? accentColor : VALUE_TEXT_COLOR;
    }

    /**
     * XYZ is always added first; Facing, Dimension and Time follow in that fixed order, each only
     * when its switch is on.
     */
    private InfoEntry[] buildEntries(class_310 mc) {
        double x = mc.field_1724.method_23317();
        double y = mc.field_1724.method_23318();
        double z = mc.field_1724.method_23321();
        String coords = formatCoords(x, y, z);
        List<InfoEntry> entries = new ArrayList<>();
        entries.add(new InfoEntry("XYZ", coords));

        if (showDirection.getValue()) {
            String direction = getDirection(mc.field_1724.method_36454());
            entries.add(new InfoEntry("Facing", direction));
        }

        if (showDimension.getValue()) {
            String dimension = getDimensionName(mc);
            entries.add(new InfoEntry("Dimension", dimension));
        }

        if (showRealTime.getValue()) {
            // Wall-clock time from the system default zone in 24-hour HH:mm:ss form, read anew
            // every frame.
            String time = LocalDateTime.now().format(TIME_FORMATTER);
            entries.add(new InfoEntry("Time", time));
        }

        return entries.toArray(InfoEntry[]::new);
    }

    /**
     * Formats a coordinate triplet for HUD display.
     */
    private static String formatCoords(double x, double y, double z) {
        return COORDS_FORMAT.format(x) + ", "
                + COORDS_FORMAT.format(y) + ", "
                + COORDS_FORMAT.format(z);
    }

    /**
     * Resolves a yaw angle into a Minecraft cardinal direction label.
     */
    private String getDirection(float yaw) {
        // Float % keeps the sign, so negatives are shifted up; for example -90 becomes 270 and
        // maps to East, while 400 becomes 40 and maps to South-West.
        yaw %= 360;
        if (yaw < 0) {
            yaw += 360;
        }

        // Eight 45-degree sectors are each centred on a multiple of 45, with 0 as South and 90 as
        // West.
        if (yaw >= 337.5 || yaw < 22.5) {
            return "South";
        }
        if (yaw >= 22.5 && yaw < 67.5) {
            return "South-West";
        }
        if (yaw >= 67.5 && yaw < 112.5) {
            return "West";
        }
        if (yaw >= 112.5 && yaw < 157.5) {
            return "North-West";
        }
        if (yaw >= 157.5 && yaw < 202.5) {
            return "North";
        }
        if (yaw >= 202.5 && yaw < 247.5) {
            return "North-East";
        }
        if (yaw >= 247.5 && yaw < 292.5) {
            return "East";
        }
        if (yaw >= 292.5 && yaw < 337.5) {
            return "South-East";
        }
        // Reached only for NaN, since every comparison with NaN is false.
        return "Unknown";
    }

    private String getDimensionName(class_310 mc) {
        // Returns "Unknown" when mc.field_1687 is null, before its key is read.
        if (mc.field_1687 == null) {
            return "Unknown";
        }
        // The three built-in keys get fixed names; any other key loses "minecraft:" and has
        // underscores turned into spaces, so "mymod:sky_realm" becomes "mymod:sky realm".
        String dimensionKey = mc.field_1687.method_27983().method_29177().toString();
        return switch (dimensionKey) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "The End";
            default -> dimensionKey.replace("minecraft:", "").replace("_", " ");
        };
    }

    /**
     * Exceptions from close are swallowed and the field is cleared regardless, so a second call
     * simply returns early.
     */
    private void unsubscribe() {
        if (renderSubscription == null) {
            return;
        }
        try {
            renderSubscription.close();
        } catch (Exception ignored) {
        }
        renderSubscription = null;
    }

    private boolean shouldRenderBlur() {
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        return menuSettings == null || menuSettings.isHudBlurEnabled();
    }

    /**
     * Falls back to the setting's default colour when the stored value is null.
     */
    private int resolveAccentColor() {
        ColorSetting.ColorValue value = color.getValue();
        if (value == null) {
            value = color.getDefaultValue();
        }
        return value.toRgba();
    }
}
