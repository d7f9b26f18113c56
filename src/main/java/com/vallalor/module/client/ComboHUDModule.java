/*
 * Draws a draggable panel with an icon, the current combo count from CombatHudTracker and an "x"
 * suffix, for as long as the module is enabled. onEnable subscribes handleRenderEvent to render
 * events at priority 1000, and onDisable closes that subscription. Each frame the panel is sized
 * from measured text times the Size slider. It then asks DraggableManager for its position, stores
 * that in panelX and panelY, and passes it to renderFacetBlock. renderFacetBlock layers shadow,
 * fill, gradient, optional blur and overlay before the text. Both methods derive sizes from the
 * same constants and scale, so the measured width matches what is drawn.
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
public final class ComboHUDModule extends com.vallalor.module.Module {
    private static final String DRAG_HANDLE_ID = "module.combo_hud";
    /**
     * Icon-font glyph built from one code point; renderFacetBlock reads its first code point to
     * centre it vertically.
     */
    private static final String COMBO_ICON = new String(Character.toChars(0xE3E4));

    /**
     * Unscaled base metrics; every draw multiplies them by the Size value, so at 1.50 H_PAD
     * becomes 21 and RADIUS becomes 12.
     */
    private static final float H_PAD = 14.0F;
    private static final float V_PAD = 9.0F;
    private static final float TEXT_SIZE = 14.0F;
    private static final float ICON_SIZE = 17.0F;
    private static final float ICON_TEXT_GAP = 4.0F;
    /**
     * Zero, so the suffix follows the digits directly; scaling keeps it zero.
     */
    private static final float VALUE_SUFFIX_GAP = 0.0F;
    private static final float RADIUS = 8.0F;
    private static final float BLUR_STRENGTH = 10.5F;

    /**
     * Panel layers in draw order: shadow, base fill, four-corner gradient, then the overlay drawn
     * after the optional blur.
     */
    private static final int PANEL_SHADOW_COLOR = Color.getRGB(0x000000, 0.14D);
    private static final int PANEL_BASE_COLOR = Color.getRGB(0x050505, 0.16D);
    private static final int PANEL_TOP_LEFT = Color.getRGB(0x171212, 0.20D);
    private static final int PANEL_TOP_RIGHT = Color.getRGB(0x141010, 0.16D);
    private static final int PANEL_BOTTOM_RIGHT = Color.getRGB(0x080808, 0.28D);
    private static final int PANEL_BOTTOM_LEFT = Color.getRGB(0x0D0C0C, 0.32D);
    private static final int PANEL_OVERLAY = Color.getRGB(0x111010, 0.28D);

    private static final int VALUE_COLOR = Color.getRGB(0xF7FAFC, 0.96F);
    private static final int SUFFIX_COLOR = Color.getRGB(0xB9C2CE, 0.84F);

    /**
     * Tints only the icon; the count and the suffix use VALUE_COLOR and SUFFIX_COLOR.
     */
    private final ColorSetting color = addSetting(new ColorSetting("Color", ColorSetting.ColorValue.fromRgba(Color.getRGB(0xF7FAFC, 0.96F))));
    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));
    /**
     * Read as a float multiplier for every metric; the label formatter shows two decimals and an
     * x, so 1 displays as "1.00x".
     */
    private final SliderSetting size = addSetting(new SliderSetting(
            "Size",
            0.70D,
            1.50D,
            1.00D,
            0.05D,
            value -> String.format(Locale.US, "%.2fx", value)
    ));

    /**
     * Handle from Events.RENDER.subscribe; it is null whenever no subscription is held, and
     * closing it ends delivery.
     */
    private AutoCloseable renderSubscription;
    /**
     * Last position reported by the drag session; positionSeeded stays false until the first drawn
     * frame, so 12, 86 is offered before that.
     */
    private float panelX = 12.0F;
    private float panelY = 86.0F;
    private boolean positionSeeded;

    public ComboHUDModule() {
        super(
                "Combo HUD",
                "anomatweaks:icons/module/target_hud",
                "Shows your current combo count.",
                ModuleCategory.CLIENT,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        // Drops any existing subscription first, so enabling twice never leaves two handlers
        // drawing the panel.
        unsubscribe();
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 1_000);
    }

    @Override
    protected void onDisable() {
        unsubscribe();
    }

    private void handleRenderEvent(RenderEvent event) {
        // Early returns below happen before beginDrag, so hidden frames open no drag session and
        // leave the stored position untouched.
        Objects.requireNonNull(event, "event");

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return;
        }
        if (HudScreenVisibility.shouldHide(client)) {
            return;
        }

        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        // A near-zero fade alpha skips the whole frame rather than drawing invisible layers.
        if (hudAlpha <= 0.001F) {
            return;
        }

        Renderer2D renderer = event.renderer();
        FontObject font = FontRegistry.FIRA_SANS_REGULAR;
        FontObject iconFont = FontRegistry.ICONS;
        // A count of 12 becomes "12" and is drawn as "12" then "x".
        String value = Integer.toString(CombatHudTracker.getComboCount());
        String suffix = "x";

        float scale = size.getValue().floatValue();
        float hPad = H_PAD * scale;
        float vPad = V_PAD * scale;
        float textSize = TEXT_SIZE * scale;
        float iconSize = ICON_SIZE * scale;
        float iconTextGap = ICON_TEXT_GAP * scale;
        float valueSuffixGap = VALUE_SUFFIX_GAP * scale;
        float iconWidth = renderer.measureText(iconFont, COMBO_ICON, iconSize).width;
        float valueWidth = renderer.measureText(font, value, textSize).width;
        float suffixWidth = renderer.measureText(font, suffix, textSize).width;
        // "Ag" spans ascender and descender, so the panel height stays fixed whichever digits are
        // shown.
        float textHeight = renderer.measureText(font, "Ag", textSize).height;
        // At scale 1 this is 28 + icon + 4 + digits + 0 + suffix width, and the height is 18 plus
        // the text height.
        float width = hPad * 2.0F + iconWidth + iconTextGap + valueWidth + valueSuffixGap + suffixWidth;
        float height = vPad * 2.0F + textHeight;

        float preferredX = positionSeeded ? panelX : 12.0F;
        float preferredY = positionSeeded ? panelY : 86.0F;

        DraggableManager dragManager = DraggableManager.getInstance();
        // The session may move or clamp the preferred box; its position is stored back so the next
        // frame starts from there.
        DraggableManager.DragSession session = dragManager.beginDrag(DRAG_HANDLE_ID, preferredX, preferredY, width, height);
        panelX = session.positionX();
        panelY = session.positionY();
        positionSeeded = true;

        // pushAlpha and endDrag are both undone in the finally block, so a failure while drawing
        // still restores alpha and closes the session.
        renderer.pushAlpha(hudAlpha);
        try {
            renderFacetBlock(event, renderer, panelX, panelY, width, height, textHeight, value, suffix, resolveAccentColor(), hudAlpha, scale);
        } finally {
            renderer.popAlpha();
            dragManager.endDrag(session);
        }
    }

    /**
     * Recomputes the scaled metrics from the same constants and scale as the caller; if either
     * side changes alone, the text no longer fits the measured width.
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

        HudBlurSupport.renderHudShadow(renderer, x, y, width, height, radius, 4.0F * scale, 0.0F, PANEL_SHADOW_COLOR, alpha);
        renderer.rect(x, y, width, height, radius, PANEL_BASE_COLOR);

        // Clips the gradient to the rounded outline so its square corners do not show past the
        // radius.
        renderer.pushRoundedClipRect(x, y, width, height, radius, radius, radius, radius);
        try {
            renderer.gradient(x, y, width, height, radius, PANEL_TOP_LEFT, PANEL_TOP_RIGHT, PANEL_BOTTOM_RIGHT, PANEL_BOTTOM_LEFT);
        } finally {
            renderer.popClipRect();
        }

        // Only the blur depends on the Background switch; shadow, fill, gradient and overlay are
        // always drawn.
        if (background.getValue()) {
            HudBlurSupport.renderRegionBlur(renderer, event.viewportWidth(), event.viewportHeight(), x, y, width, height, radius, alpha, BLUR_STRENGTH * scale);
        }

        renderer.rect(x, y, width, height, radius, PANEL_OVERLAY);
        FontObject font = FontRegistry.FIRA_SANS_REGULAR;
        FontObject iconFont = FontRegistry.ICONS;

        // Baseline sits 80% of the text height below the top padding: with y 86, scale 1 and
        // height 20 it is 86 + 9 + 16 = 111.
        float baseline = y + vPad + textHeight * 0.80F;
        float cursorX = x + hPad;
        // The icon is centred on the panel's vertical middle using the font's offset for that
        // glyph, not on the text baseline.
        float iconBaseline = y + height * 0.5F + FontRegistry.centeredBaselineOffset(iconFont, COMBO_ICON.codePointAt(0), iconSize);
        renderer.text(iconFont, cursorX, iconBaseline, iconSize, COMBO_ICON, Color.getRGB(accentColor, 1.0D), "l");
        // The cursor advances by the same measured widths and gaps that were summed into the panel
        // width.
        cursorX += renderer.measureText(iconFont, COMBO_ICON, iconSize).width + iconTextGap;
        renderer.text(font, cursorX, baseline, textSize, value, VALUE_COLOR, "l");
        cursorX += renderer.measureText(font, value, textSize).width + valueSuffixGap;
        renderer.text(font, cursorX, baseline, textSize, suffix, SUFFIX_COLOR, "l");
    }

    /**
     * Falls back to the setting's default when its value is null.
     */
    private int resolveAccentColor() {
        ColorSetting.ColorValue accent = color.getValue();
        if (accent == null) {
            accent = color.getDefaultValue();
        }
        return accent.toRgba();
    }

    private void unsubscribe() {
        if (renderSubscription == null) {
            return;
        }

        // Failures from close are ignored, and the field is cleared either way, so later calls
        // return at once.
        try {
            renderSubscription.close();
        } catch (Exception ignored) {
        }
        renderSubscription = null;
    }
}
