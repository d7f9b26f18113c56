/*
 * Draws a small draggable HUD panel that shows CombatHudTracker.getLastReach() as an icon, a
 * one-decimal number and an "m" suffix. Enabling subscribes handleRenderEvent to Events.RENDER,
 * and disabling closes that subscription. Each frame the handler stops early if field_1724 is
 * null, if HudScreenVisibility says to hide, or if the HUD alpha is near zero. Otherwise it
 * measures the text, sizes the panel, takes the position from a DraggableManager drag session and
 * hands drawing to renderFacetBlock under the HUD alpha. The last position is kept in
 * panelX/panelY between frames.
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

import java.util.Locale;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ReachHUDModule extends com.vallalor.module.Module {
    private static final String DRAG_HANDLE_ID = "module.reach_hud";
    /**
     * One-character string built from a code point; renderFacetBlock reads it back with
     * codePointAt(0) for vertical centring.
     */
    private static final String REACH_ICON = new String(Character.toChars(0xE41C));

    /**
     * Layout constants are in unscaled units and every use multiplies them by the Size slider, so
     * at 1.25x H_PAD and TEXT_SIZE both become 17.5.
     */
    private static final float H_PAD = 14.0f;
    private static final float V_PAD = 9.0f;
    private static final float TEXT_SIZE = 14.0f;
    private static final float ICON_SIZE = 17.0f;
    private static final float ICON_TEXT_GAP = 4.0f;
    /**
     * A zero gap means the "m" suffix is drawn flush against the number.
     */
    private static final float VALUE_SUFFIX_GAP = 0.0f;
    private static final float RADIUS = 8.0f;
    private static final float BLUR_STRENGTH = 10.5f;

    /**
     * Fixed panel colours used by renderFacetBlock in this order: shadow, base, the four gradient
     * corners, then overlay; VALUE_COLOR and SUFFIX_COLOR colour the number and the "m".
     */
    private static final int PANEL_SHADOW_COLOR = Color.getRGB(0x000000, 0.14d);
    private static final int PANEL_BASE_COLOR = Color.getRGB(0x050505, 0.16d);
    private static final int PANEL_TOP_LEFT = Color.getRGB(0x171212, 0.20d);
    private static final int PANEL_TOP_RIGHT = Color.getRGB(0x141010, 0.16d);
    private static final int PANEL_BOTTOM_RIGHT = Color.getRGB(0x080808, 0.28d);
    private static final int PANEL_BOTTOM_LEFT = Color.getRGB(0x0D0C0C, 0.32d);
    private static final int PANEL_OVERLAY = Color.getRGB(0x111010, 0.28d);
    private static final int VALUE_COLOR = Color.getRGB(0xF7FAFC, 0.96f);
    private static final int SUFFIX_COLOR = Color.getRGB(0xB9C2CE, 0.84f);

    /**
     * The accent colour tints only the icon; the number and suffix always use VALUE_COLOR and
     * SUFFIX_COLOR.
     */
    private final ColorSetting color = addSetting(new ColorSetting(
        "Color",
        ColorSetting.ColorValue.fromRgba(Color.getRGB(0xF7FAFC, 0.96f))
    ));
    /**
     * When off, only the region blur is skipped; shadow, base, gradient and overlay are still
     * painted.
     */
    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));
    /**
     * Scale factor applied to every layout constant; the label formatter shows a value such as
     * 1.25 as "1.25x".
     */
    private final SliderSetting size = addSetting(new SliderSetting(
        "Size",
        0.7d,
        1.5d,
        1.0d,
        0.05d,
        value -> String.format(Locale.US, "%.2fx", value)
    ));

    /**
     * Handle from Events.RENDER.subscribe; null whenever no handler is registered.
     */
    private AutoCloseable renderSubscription;
    private float panelX = 12.0f;
    private float panelY = 124.0f;
    /**
     * False until the first drawn frame; until then the preferred position is the literal 12/124
     * rather than the fields, which start at the same values.
     */
    private boolean positionSeeded;

    public ReachHUDModule() {
        super(
            "Reach HUD",
            "anomatweaks:icons/module/target_hud",
            "Shows the reach of your latest hit.",
            ModuleCategory.CLIENT,
            new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        // Closing any existing subscription first means a repeated enable leaves only one handler
        // registered.
        unsubscribe();
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 1000);
    }

    @Override
    protected void onDisable() {
        unsubscribe();
    }

    private void handleRenderEvent(RenderEvent event) {
        Objects.requireNonNull(event, "event");
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return;
        }
        if (HudScreenVisibility.shouldHide(client)) {
            return;
        }

        // A near-zero alpha ends the frame before beginDrag, so no drag session is opened for an
        // invisible panel.
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        if (hudAlpha <= 0.001f) {
            return;
        }

        Renderer2D renderer = event.renderer();
        FontObject valueFont = FontRegistry.FIRA_SANS_REGULAR;
        FontObject iconFont = FontRegistry.ICONS;
        // Locale.US keeps a dot as the decimal separator whatever the default locale, so 3.04
        // becomes "3.0".
        String value = String.format(Locale.US, "%.1f", CombatHudTracker.getLastReach());
        String suffix = "m";
        float scale = size.getValue().floatValue();
        float hPad = H_PAD * scale;
        float vPad = V_PAD * scale;
        float textSize = TEXT_SIZE * scale;
        float iconSize = ICON_SIZE * scale;
        float iconTextGap = ICON_TEXT_GAP * scale;
        float valueSuffixGap = VALUE_SUFFIX_GAP * scale;

        float iconWidth = renderer.measureText(iconFont, REACH_ICON, iconSize).width;
        float valueWidth = renderer.measureText(valueFont, value, textSize).width;
        float suffixWidth = renderer.measureText(valueFont, suffix, textSize).width;
        // Height comes from the fixed sample "Ag", not from the value, so it does not change with
        // the number shown.
        float textHeight = renderer.measureText(valueFont, "Ag", textSize).height;
        // There is no minimum width: at scale 1 with icon 17, value 22 and suffix 11, the width is
        // 28 + 17 + 4 + 22 + 0 + 11 = 82.
        float width = hPad * 2.0f + iconWidth + iconTextGap + valueWidth + valueSuffixGap + suffixWidth;
        // At scale 1 with a text height of 18 this gives 9 + 9 + 18 = 36.
        float height = vPad * 2.0f + textHeight;

        float preferredX = positionSeeded ? panelX : 12.0f;
        float preferredY = positionSeeded ? panelY : 124.0f;
        DraggableManager draggableManager = DraggableManager.getInstance();
        // beginDrag receives the preferred position and the panel size and returns the position to
        // draw at, which is stored back for the next frame.
        DraggableManager.DragSession dragSession = draggableManager.beginDrag(
            DRAG_HANDLE_ID,
            preferredX,
            preferredY,
            width,
            height
        );
        panelX = dragSession.positionX();
        panelY = dragSession.positionY();
        positionSeeded = true;

        // The alpha push and the drag session are both released in the finally block, so an
        // exception while drawing still pops the alpha and ends the session.
        renderer.pushAlpha(hudAlpha);
        try {
            renderFacetBlock(
                event,
                renderer,
                panelX,
                panelY,
                width,
                height,
                textHeight,
                value,
                suffix,
                resolveAccentColor(),
                hudAlpha,
                scale
            );
        } finally {
            renderer.popAlpha();
            draggableManager.endDrag(dragSession);
        }
    }

    /**
     * Sizes are recomputed from scale and the text is remeasured here, so they must stay in step
     * with handleRenderEvent or the content will not fit the panel width.
     */
    private void renderFacetBlock(
        RenderEvent event,
        Renderer2D renderer,
        float x,
        float y,
        float width,
        float height,
        float textHeight,
        String value,
        String suffix,
        int accentColor,
        float alpha,
        float scale
    ) {
        float radius = RADIUS * scale;
        float hPad = H_PAD * scale;
        float vPad = V_PAD * scale;
        float textSize = TEXT_SIZE * scale;
        float iconSize = ICON_SIZE * scale;
        float iconTextGap = ICON_TEXT_GAP * scale;
        float valueSuffixGap = VALUE_SUFFIX_GAP * scale;

        // Painting order is shadow, base rect, clipped corner gradient, optional blur, overlay
        // rect, then icon, number and suffix; each later layer draws over the earlier ones.
        HudBlurSupport.renderHudShadow(
            renderer,
            x,
            y,
            width,
            height,
            radius,
            4.0f * scale,
            0.0f,
            PANEL_SHADOW_COLOR,
            alpha
        );
        renderer.rect(x, y, width, height, radius, PANEL_BASE_COLOR);
        // The gradient is drawn inside a rounded clip that matches the panel; popClipRect in the
        // finally keeps the clip stack balanced if gradient throws.
        renderer.pushRoundedClipRect(x, y, width, height, radius, radius, radius, radius);
        try {
            renderer.gradient(
                x,
                y,
                width,
                height,
                radius,
                PANEL_TOP_LEFT,
                PANEL_TOP_RIGHT,
                PANEL_BOTTOM_RIGHT,
                PANEL_BOTTOM_LEFT
            );
        } finally {
            renderer.popClipRect();
        }
        if (background.getValue()) {
            HudBlurSupport.renderRegionBlur(
                renderer,
                event.viewportWidth(),
                event.viewportHeight(),
                x,
                y,
                width,
                height,
                radius,
                alpha,
                BLUR_STRENGTH * scale
            );
        }
        renderer.rect(x, y, width, height, radius, PANEL_OVERLAY);

        FontObject valueFont = FontRegistry.FIRA_SANS_REGULAR;
        FontObject iconFont = FontRegistry.ICONS;
        // The baseline sits 80% of the text height below the top padding: with vPad 9 and height
        // 18 it is y + 9 + 14.4 = y + 23.4.
        float baseline = y + vPad + textHeight * 0.80f;
        float cursorX = x + hPad;
        // The icon is centred on the panel's vertical midpoint using the font's centring offset
        // for its code point, independent of the text baseline.
        float iconBaseline = y + height * 0.5f + FontRegistry.centeredBaselineOffset(
            iconFont,
            REACH_ICON.codePointAt(0),
            iconSize
        );
        renderer.text(iconFont, cursorX, iconBaseline, iconSize, REACH_ICON, Color.getRGB(accentColor, 1.0d), "l");
        // The cursor advances by each measured width plus its gap, matching the widths summed into
        // the panel width.
        cursorX += renderer.measureText(iconFont, REACH_ICON, iconSize).width + iconTextGap;

        renderer.text(valueFont, cursorX, baseline, textSize, value, VALUE_COLOR, "l");
        cursorX += renderer.measureText(valueFont, value, textSize).width + valueSuffixGap;
        renderer.text(valueFont, cursorX, baseline, textSize, suffix, SUFFIX_COLOR, "l");
    }

    /**
     * Falls back to the setting's default when no value is set, so toRgba is never called on null.
     */
    private int resolveAccentColor() {
        ColorSetting.ColorValue value = color.getValue();
        if (value == null) {
            value = color.getDefaultValue();
        }
        return value.toRgba();
    }

    /**
     * Exceptions from close are swallowed and the field is cleared anyway; the null check makes
     * repeated calls harmless.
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
}
