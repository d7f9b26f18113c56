/*
 * Draws a draggable HUD panel with the combined health of the class_1309 entity found through
 * client.field_1765. The health is shown as an icon, a comma-decimal number and an "hp" suffix, or
 * as the number alone when Only Number is on. Enabling subscribes handleRenderEvent to
 * Events.RENDER. Each frame renderPanel picks a target with resolveTarget, falls back to a fixed
 * preview value in HUD edit mode, sizes the panel with a minimum width, takes the position from a
 * DraggableManager drag session and calls renderFacetBlock, which centres the content
 * horizontally. The position persists in panelX/panelY.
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
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3966;

@Environment(EnvType.CLIENT)
public final class TargetHealthHUDModule extends com.vallalor.module.Module {
    private static final String DRAG_HANDLE_ID = "module.target_health_hud";
    /**
     * Icon glyph as a one-character string; its code point is read back for vertical centring.
     */
    private static final String HEALTH_ICON = new String(Character.toChars(0xE87D));

    /**
     * Minimum widths, scaled by Size: 78 with icon and suffix, 46 for the number alone; narrower
     * content is centred inside them.
     */
    private static final float MIN_PANEL_WIDTH = 78.0f;
    private static final float MIN_NUMERIC_PANEL_WIDTH = 46.0f;
    private static final float H_PAD = 14.0f;
    private static final float V_PAD = 9.0f;
    private static final float TEXT_SIZE = 14.0f;
    private static final float ICON_SIZE = 17.0f;
    private static final float ICON_TEXT_GAP = 4.0f;
    /**
     * Unlike ReachHUDModule, this leaves a 2-unit gap between the number and "hp".
     */
    private static final float VALUE_SUFFIX_GAP = 2.0f;
    private static final float RADIUS = 8.0f;
    private static final float BLUR_STRENGTH = 10.5f;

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
     * Defaults to VALUE_COLOR; the accent tints the icon, or the number itself when Only Number is
     * on.
     */
    private final ColorSetting color = addSetting(new ColorSetting(
        "Color",
        ColorSetting.ColorValue.fromRgba(VALUE_COLOR)
    ));
    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));
    /**
     * When on, the icon and "hp" suffix are dropped, the smaller minimum width applies and the
     * number takes the accent colour.
     */
    private final SwitchSetting onlyNumber = addSetting(new SwitchSetting("Only Number", false));
    private final SliderSetting size = addSetting(new SliderSetting(
        "Size",
        0.7d,
        1.5d,
        1.0d,
        0.05d,
        value -> String.format(Locale.US, "%.2fx", value)
    ));

    private AutoCloseable renderSubscription;
    /**
     * Starting position, overwritten on each drawn frame by the drag session result.
     */
    private float panelX = 18.0f;
    private float panelY = 118.0f;

    public TargetHealthHUDModule() {
        super(
            "Target Health HUD",
            "anomatweaks:icons/module/target_hud",
            "Shows health of the entity under your crosshair.",
            ModuleCategory.CLIENT,
            new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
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

    private void renderPanel(RenderEvent event) {
        // Reads the client carried by the event rather than calling class_310.method_1551().
        class_310 client = event.client();
        if (client.field_1724 == null) {
            return;
        }

        if (HudScreenVisibility.shouldHide(client)) {
            return;
        }

        // With no target the panel is drawn only in HUD edit mode, using formatPreviewHealth's
        // fixed value.
        class_1309 target = resolveTarget(client);
        boolean preview = DraggableManager.getInstance().isHudEditMode();
        if (target == null && !preview) {
            return;
        }

        String value = target != null ? formatHealth(target) : formatPreviewHealth();
        // Here the alpha check comes after target resolution; when it fails, no drag session is
        // opened.
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        if (hudAlpha <= 0.001f) {
            return;
        }
        Renderer2D renderer = event.renderer();
        FontObject valueFont = FontRegistry.FIRA_SANS_REGULAR;
        FontObject iconFont = FontRegistry.ICONS;
        String suffix = "hp";
        boolean numericOnly = onlyNumber.getValue();
        float scale = size.getValue().floatValue();
        float hPad = H_PAD * scale;
        float vPad = V_PAD * scale;
        float textSize = TEXT_SIZE * scale;
        float iconSize = ICON_SIZE * scale;
        float iconTextGap = ICON_TEXT_GAP * scale;
        float valueSuffixGap = VALUE_SUFFIX_GAP * scale;

        float iconWidth = renderer.measureText(iconFont, HEALTH_ICON, iconSize).width;
        float valueWidth = renderer.measureText(valueFont, value, textSize).width;
        float suffixWidth = renderer.measureText(valueFont, suffix, textSize).width;
        // Height comes from the fixed sample "Ag", so it does not vary with the digits shown.
        float textHeight = renderer.measureText(valueFont, "Ag", textSize).height;
        float contentWidth = numericOnly
            ? valueWidth
            : iconWidth + iconTextGap + valueWidth + valueSuffixGap + suffixWidth;
        float minWidth = (numericOnly ? MIN_NUMERIC_PANEL_WIDTH : MIN_PANEL_WIDTH) * scale;
        // At scale 1 with icon 17, value 30 and suffix 16, the content is 17 + 4 + 30 + 2 + 16 =
        // 69, and adding 28 of padding gives 97 > 78, so the width is 97. Number-only with value
        // 30 gives 58 against a minimum of 46.
        float width = Math.max(minWidth, hPad * 2.0f + contentWidth);
        float height = vPad * 2.0f + textHeight;

        DraggableManager draggableManager = DraggableManager.getInstance();
        DraggableManager.DragSession dragSession = draggableManager.beginDrag(
            DRAG_HANDLE_ID,
            panelX,
            panelY,
            width,
            height
        );
        panelX = dragSession.positionX();
        panelY = dragSession.positionY();

        // The finally below always pops the alpha and ends the drag session, even if drawing
        // throws.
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
                numericOnly,
                hudAlpha,
                scale
            );
        } finally {
            renderer.popAlpha();
            draggableManager.endDrag(dragSession);
        }
    }

    /**
     * Content width is remeasured here rather than passed in, and it must match renderPanel's sum
     * or the centring will be off.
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
        boolean numericOnly,
        float alpha,
        float scale
    ) {
        float radius = RADIUS * scale;
        float vPad = V_PAD * scale;
        float textSize = TEXT_SIZE * scale;
        float iconSize = ICON_SIZE * scale;
        float iconTextGap = ICON_TEXT_GAP * scale;
        float valueSuffixGap = VALUE_SUFFIX_GAP * scale;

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
        // popClipRect in the finally keeps the clip stack balanced if gradient throws.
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
        // With Background off only the blur is skipped; the other layers are always painted.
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
        // With vPad 9 and text height 18 the baseline is y + 9 + 14.4 = y + 23.4; the icon uses
        // its own centred baseline instead.
        float baseline = y + vPad + textHeight * 0.80f;
        float contentWidth = numericOnly
            ? renderer.measureText(valueFont, value, textSize).width
            : renderer.measureText(iconFont, HEALTH_ICON, iconSize).width
                + iconTextGap
                + renderer.measureText(valueFont, value, textSize).width
                + valueSuffixGap
                + renderer.measureText(valueFont, suffix, textSize).width;
        // Centres the content: a 78-wide panel with 40 of content starts drawing at x + 19.
        float cursorX = x + (width - contentWidth) * 0.5f;
        if (!numericOnly) {
            float iconBaseline = y + height * 0.5f + FontRegistry.centeredBaselineOffset(
                iconFont,
                HEALTH_ICON.codePointAt(0),
                iconSize
            );
            renderer.text(iconFont, cursorX, iconBaseline, iconSize, HEALTH_ICON, Color.getRGB(accentColor, 1.0d), "l");
            cursorX += renderer.measureText(iconFont, HEALTH_ICON, iconSize).width + iconTextGap;
        }

        // In number-only mode the value carries the accent colour; otherwise it uses the fixed
        // VALUE_COLOR and the icon carries the accent.
        renderer.text(valueFont, cursorX, baseline, textSize, value, numericOnly ? accentColor : VALUE_COLOR, "l");
        if (!numericOnly) {
            cursorX += renderer.measureText(valueFont, value, textSize).width + valueSuffixGap;
            renderer.text(valueFont, cursorX, baseline, textSize, suffix, SUFFIX_COLOR, "l");
        }
    }

    private int resolveAccentColor() {
        ColorSetting.ColorValue value = color.getValue();
        if (value == null) {
            value = color.getDefaultValue();
        }
        return value.toRgba();
    }

    /**
     * Returns the entity only when field_1765 is a class_3966 whose method_17782 is a class_1309.
     * It is rejected if it is field_1724 itself, if method_5805 is false, if method_31481 or
     * method_5767 is true, or if it is a class_1531; a class_1657 is also rejected when
     * method_7325 is true.
     */
    private class_1309 resolveTarget(class_310 client) {
        class_239 hitResult = client.field_1765;
        if (!(hitResult instanceof class_3966 entityHitResult)) {
            return null;
        }
        if (!(entityHitResult.method_17782() instanceof class_1309 living)) {
            return null;
        }
        if (living == client.field_1724 || !living.method_5805() || living.method_31481() || living.method_5767() || living instanceof class_1531) {
            return null;
        }
        if (living instanceof class_1657 player && player.method_7325()) {
            return null;
        }
        return living;
    }

    private String formatPreviewHealth() {
        // Written with a comma to match the format trimNumber produces.
        return "20,0";
    }

    private String formatHealth(class_1309 target) {
        // A negative method_6067 is clamped to zero before adding, and the sum is clamped again:
        // 12.0 and 3.0 give 15.0, while 12.0 and -2.0 give 12.0.
        float totalHealth = Math.max(0.0f, target.method_6032() + Math.max(0.0f, target.method_6067()));
        return trimNumber(totalHealth);
    }

    private static String trimNumber(float value) {
        // Formats with Locale.US to get a dot, then swaps it for a comma, so 15.0 becomes "15,0";
        // ReachHUDModule keeps the dot.
        return String.format(Locale.US, "%.1f", value).replace('.', ',');
    }

    /**
     * Close errors are ignored and the handle is always cleared; the null check makes repeated
     * calls harmless.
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
