/*
 * Shows the player's ping in a HUD panel. onEnable subscribes renderPanel to render events and
 * onDisable removes the subscription. After its guards, renderPanel passes the Compact or Icon
 * style to CompactHudPillRenderer, which returns the possibly dragged position that is stored back
 * into panelX and panelY for the next frame. renderClassicPanel draws the panel itself inside a
 * DraggableManager drag session, with a spring-animated value whose clip width follows the text.
 * The module is hidden from the module list and click GUI and reports itself unavailable for
 * interaction.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.draggable.DraggableManager;

import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_640;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class PingHUDModule extends com.vallalor.module.Module {
    private static final String STYLE_COMPACT = "Compact";
    private static final String STYLE_ICON = "Icon";
    private static final String PING_ICON = new String(Character.toChars(0xE0E5));
    private static final float PANEL_WIDTH = 100.0F;
    private static final float PANEL_PADDING = 12.0F;
    private static final float PANEL_CORNER_RADIUS = 8.0F;
    private static final float PANEL_BORDER_THICKNESS = 1.0F;
    private static final float TEXT_SIZE = 14.0F;
    private static final float VALUE_CLIP_PADDING = 2.0F;
    private static final SpringConfig VALUE_SPRING = SpringConfig.of(3.1F, 0.88F);
    private static final SpringConfig WIDTH_SPRING = SpringConfig.of(3.8F, 0.90F);
    private static final float ANIMATION_TOLERANCE = 0.001F;
    private static final int PANEL_BACKGROUND_COLOR = Color.getRGB(0x121010, 0.45);
    private static final int LABEL_TEXT_COLOR = Color.getRGB(0xCBD5E1, 0.9);
    private static final float BLUR_STRENGTH = 5.0F;
    private static final String DRAG_HANDLE_ID = "module.ping_hud";

    private final ComboSetting style = addSetting(new ComboSetting("Style", List.of(STYLE_COMPACT, STYLE_ICON), STYLE_COMPACT));
    private final ColorSetting color = addSetting(new ColorSetting("Color", ColorSetting.ColorValue.fromRgba(Color.getRGB(0xF7FAFC, 0.96F))));
    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));

    /**
     * Handle returned by Events.RENDER.subscribe; null while no listener is registered.
     */
    private AutoCloseable renderSubscription;
    /**
     * Panel position carried across frames; each drawing path may move it and writes the result
     * back.
     */
    private float panelX = 12.0F;
    private float panelY = 50.0F;
    private final SpringFloatAnimator pingAnimator;
    private final SpringFloatAnimator valueWidthAnimator;
    /**
     * False until a value has been shown; cleared on enable and disable so the next display snaps
     * instead of animating from a stale value.
     */
    private boolean animationInitialized;

    public PingHUDModule() {
        super("Ping HUD", "anomatweaks:icons/module/ping_hud",
            "Shows your current ping to the server.",
            ModuleCategory.CLIENT, new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
        var animationSystem = AnimationSystem.getInstance();
        this.pingAnimator = new SpringFloatAnimator(
            animationSystem, VALUE_SPRING, 0.0F, 0.0F, 1000.0F, ANIMATION_TOLERANCE, ANIMATION_TOLERANCE);
        this.valueWidthAnimator = new SpringFloatAnimator(
            animationSystem, WIDTH_SPRING, 0.0F, 0.0F, 76.0F, ANIMATION_TOLERANCE, ANIMATION_TOLERANCE);
    }

    @Override
    public boolean isVisibleInModuleList() {
        return false;
    }

    @Override
    public boolean isVisibleInClickGui() {
        return false;
    }

    @Override
    public boolean isAvailableForInteraction() {
        return false;
    }

    @Override
    protected void onEnable() {
        // Dropping any earlier subscription first keeps a repeated enable from registering two
        // render listeners.
        unsubscribe();
        animationInitialized = false;
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 0);
    }

    @Override
    protected void onDisable() {
        unsubscribe();
        animationInitialized = false;
    }

    private void handleRenderEvent(RenderEvent event) {
        Objects.requireNonNull(event, "event");
        renderPanel(event);
    }

    private void renderPanel(RenderEvent event) {
        // Each guard returns without drawing: when isLegacyModuleDisabled is true, when field_1724
        // is null, when HudScreenVisibility.shouldHide says so, or when FPSHUDModule is enabled.
        if (isLegacyModuleDisabled()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        if (HudScreenVisibility.shouldHide(mc)) return;
        if (shouldDeferToCombinedBar()) return;

        // Exact, case-sensitive match, so any value other than "Icon" falls through to the compact
        // style.
        if (STYLE_ICON.equals(style.getValue())) {
            renderIconPanel(event, mc);
            return;
        }

        renderCompactPanel(event, mc);
    }

    private void renderCompactPanel(RenderEvent event, class_310 mc) {
        CompactHudPillRenderer.Layout layout = CompactHudPillRenderer.render(
            event,
            DRAG_HANDLE_ID,
            panelX,
            panelY,
            background.getValue(),
            "ping:",
            formatPing(getPing(mc)),
            resolveAccentColor(),
            0.0F
        );
        // Writing the returned layout back makes a drag persist; without it the panel would return
        // to the old position on the next frame.
        panelX = layout.x();
        panelY = layout.y();
    }

    private void renderIconPanel(RenderEvent event, class_310 mc) {
        CompactHudPillRenderer.Layout layout = CompactHudPillRenderer.renderIconStyle(
            event,
            DRAG_HANDLE_ID,
            panelX,
            panelY,
            background.getValue(),
            PING_ICON,
            "ping:",
            formatPing(getPing(mc)),
            resolveAccentColor(),
            0.0F
        );
        panelX = layout.x();
        panelY = layout.y();
    }

    private void renderClassicPanel(RenderEvent event, class_310 mc) {
        // Draws nothing when the HUD visibility alpha is at or below the 0.001 tolerance.
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        if (hudAlpha <= ANIMATION_TOLERANCE) {
            return;
        }

        Renderer2D renderer = event.renderer();
        FontObject headerFont = FontRegistry.INTER_SEMIBOLD;
        FontObject labelFont = FontRegistry.INTER_MEDIUM;
        float textHeight = renderer.measureText(headerFont, "Ping", TEXT_SIZE).height;
        // Measured text height plus padding on both sides, so a 10 px tall "Ping" gives 34.
        float panelHeight = PANEL_PADDING * 2.0F + textHeight;

        DraggableManager draggableManager = DraggableManager.getInstance();
        // beginDrag takes the stored position and size and returns the position for this frame;
        // endDrag at the end of the method closes the session.
        DraggableManager.DragSession dragSession = draggableManager.beginDrag(
            DRAG_HANDLE_ID,
            this.panelX,
            this.panelY,
            PANEL_WIDTH,
            panelHeight
        );
        this.panelX = dragSession.positionX();
        this.panelY = dragSession.positionY();

        // Local copies taken after the drag update, so drawing uses this frame's position.
        float panelX = this.panelX;
        float panelY = this.panelY;
        // Popped in finally so the alpha stack stays balanced even if drawing throws.
        renderer.pushAlpha(hudAlpha);
        try {
            if (background.getValue() && shouldRenderBlur()) {
                HudBlurSupport.renderRegionBlur(
                    renderer,
                event.viewportWidth(),
                event.viewportHeight(),
                panelX,
                panelY,
                PANEL_WIDTH,
                panelHeight,
                PANEL_CORNER_RADIUS,
                PANEL_BORDER_THICKNESS,
                BLUR_STRENGTH
                );
            }

            if (background.getValue()) {
                // The fill is inset by the border thickness on each side, giving a fill 98 wide
                // with radius 7 inside the 100-wide outline.
                float innerX = panelX + PANEL_BORDER_THICKNESS;
                float innerY = panelY + PANEL_BORDER_THICKNESS;
                float innerWidth = PANEL_WIDTH - (PANEL_BORDER_THICKNESS * 2.0F);
                float innerHeight = panelHeight - (PANEL_BORDER_THICKNESS * 2.0F);
                float innerRadius = Math.max(0.0F, PANEL_CORNER_RADIUS - 1.0F);
                renderer.rect(innerX, innerY, innerWidth, innerHeight, innerRadius, PANEL_BACKGROUND_COLOR);

                int borderColor = Color.getRGB(0x514F4D, 0.60F);
                renderer.rectOutline(panelX, panelY, PANEL_WIDTH, panelHeight, PANEL_CORNER_RADIUS,
                    borderColor, PANEL_BORDER_THICKNESS);
            }

            int valueColor = Color.getRGB(resolveAccentColor(), 1.0F);

            float textX = panelX + PANEL_PADDING;
            float valueX = panelX + PANEL_WIDTH - PANEL_PADDING;
            // The baseline sits 80% of the text height below the top padding, and the value is
            // right-aligned at panelX + 88.
            float baseline = panelY + PANEL_PADDING + (textHeight * 0.80F);

            renderer.text(labelFont, textX, baseline, TEXT_SIZE, "Ping", LABEL_TEXT_COLOR, "l");
            String pingValue = updateAnimatedPing(renderer, headerFont, mc);
            renderAnimatedValue(renderer, headerFont, valueX, baseline, textHeight, panelY, panelHeight, pingValue, valueColor);
        } finally {
            renderer.popAlpha();
        }

        draggableManager.endDrag(dragSession);
    }
    
    /**
     * The first call snaps both animators to the current ping and its text width so the display
     * does not count up from zero; later calls only move the targets. The returned text is the
     * animator's rounded current value, so a jump from 40 to 120 shows intermediate numbers, and
     * the width target follows that text.
     */
    private String updateAnimatedPing(Renderer2D renderer, FontObject valueFont, class_310 client) {
        int currentPing = getPing(client);
        
        if (!animationInitialized) {
            float snappedValue = currentPing;
            pingAnimator.snapTo(snappedValue);
            String initialText = formatPing(Math.round(snappedValue));
            valueWidthAnimator.snapTo(measureAnimatedWidth(renderer, valueFont, initialText));
            animationInitialized = true;
            return initialText;
        }
        
        pingAnimator.setTarget(currentPing);

        String animatedText = formatPing(Math.round(pingAnimator.getValue()));
        valueWidthAnimator.setTarget(measureAnimatedWidth(renderer, valueFont, animatedText));

        return animatedText;
    }
    
    private void renderAnimatedValue(Renderer2D renderer, FontObject font, float rightX, float baseline, float textHeight,
                                    float panelY, float panelHeight, String value, int color) {
        // A zero or negative animated width draws nothing.
        float clipWidth = Math.max(0.0F, valueWidthAnimator.getValue());
        if (clipWidth <= 0.0F) {
            return;
        }

        // The clip covers the animated width plus 2 px on each side of the right edge: rightX 100
        // and width 30 give x 68 and width 34. This cuts off the left part of any text wider than
        // the current animated width.
        int clipX = Math.round(rightX - clipWidth - VALUE_CLIP_PADDING);
        int clipY = Math.round(panelY);
        int clipW = Math.max(0, Math.round(clipWidth + VALUE_CLIP_PADDING * 2.0F));
        // Takes the taller of the panel and the padded text height; with renderClassicPanel's
        // values both are equal.
        int clipH = Math.max(0, Math.round(Math.max(panelHeight, textHeight + PANEL_PADDING * 2.0F)));

        renderer.pushClipRect(clipX, clipY, clipW, clipH);
        try {
            renderer.text(font, rightX, baseline, TEXT_SIZE, value, color, "r");
        } finally {
            renderer.popClipRect();
        }
    }

    private float measureAnimatedWidth(Renderer2D renderer, FontObject font, String value) {
        // Capped at 76, so long values are clipped instead of widening the clip region.
        return Math.min(76.0F, renderer.measureText(font, value, TEXT_SIZE).width);
    }

    /**
     * Negative values show as zero, so -1 gives "0ms".
     */
    private static String formatPing(int ping) {
        return Math.max(0, ping) + "ms";
    }

    /**
     * Returns 0 when method_1562 is null or has no entry for the player's method_5667 result. It
     * dereferences field_1724, so the caller must first check that it is non-null.
     */
    private int getPing(class_310 mc) {
        if (mc.method_1562() == null) return 0;
        class_640 entry =
            mc.method_1562().method_2871(mc.field_1724.method_5667());
        return entry != null ? entry.method_2959() : 0;
    }

    /**
     * Falls back to the setting's default when no value is stored; a null default makes toRgba
     * throw NullPointerException.
     */
    private int resolveAccentColor() {
        ColorSetting.ColorValue value = color.getValue();
        if (value == null) {
            value = color.getDefaultValue();
        }
        return value.toRgba();
    }

    private void unsubscribe() {
        // Exceptions from close are swallowed and the field is cleared, so repeated calls do
        // nothing.
        if (renderSubscription == null) return;
        try { renderSubscription.close(); } catch (Exception ignored) {}
        renderSubscription = null;
    }

    private boolean shouldRenderBlur() {
        // Blur stays on while MenuSettingsModule has not been built; after that it follows the HUD
        // Blur switch.
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        return menuSettings == null || menuSettings.isHudBlurEnabled();
    }

    private boolean shouldDeferToCombinedBar() {
        // True whenever a registered FPSHUDModule is enabled, which makes renderPanel skip this
        // panel.
        FPSHUDModule fpsHudModule = ModuleRegistry.getByType(FPSHUDModule.class);
        return fpsHudModule != null && fpsHudModule.isEnabled();
    }

    private boolean isLegacyModuleDisabled() {
        return true;
    }
}
