/*
 * Draws a draggable HUD watermark: an optional logo glyph chip beside a text chip holding a fixed
 * title and the mod's version string. The module turns itself on in its constructor, and enabling
 * subscribes its render handler at priority 1000. Frames are skipped when there is no player, when
 * HudScreenVisibility hides the HUD, or when the menu's HUD alpha is near zero. Sizes are measured
 * first and handed to DraggableManager between beginDrag and endDrag. The manager may move the
 * panel and decides whether the text chip draws its own background.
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
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class WatermarkModule extends com.vallalor.module.Module {
    private static final String DRAG_HANDLE_ID = "module.watermark";
    private static final String TITLE = "AnomaTweaks";
    private static final String VERSION_FALLBACK = "1.5";

    private static final String LOGO_GLYPH = new String(Character.toChars(0xE900));
    private static final float TEXT_HORIZONTAL_PADDING = 14.0f;
    private static final float TEXT_VERTICAL_PADDING = 9.0f;
    private static final float TEXT_SIZE = 14.0f;
    private static final float CHIP_GAP = 5.0f;
    private static final float TITLE_VERSION_GAP = 5.0f;
    private static final float LOGO_SIZE = 14.0f;
    private static final float BLUR_STRENGTH = 10.5f;
    private static final float CHIP_RADIUS = 8.0f;

    private static final int PANEL_BASE_COLOR = Color.getRGB(0x050505, 0.16);
    private static final int PANEL_TOP_LEFT = Color.getRGB(0x171212, 0.20);
    private static final int PANEL_TOP_RIGHT = Color.getRGB(0x141010, 0.16);
    private static final int PANEL_BOTTOM_RIGHT = Color.getRGB(0x080808, 0.28);
    private static final int PANEL_BOTTOM_LEFT = Color.getRGB(0x0D0C0C, 0.32);
    private static final int PANEL_OVERLAY_COLOR = Color.getRGB(0x111010, 0.28);
    private static final int DEFAULT_TEXT_COLOR = Color.getRGB(0xE2E8F0, 0.92f);
    private static final int VERSION_TEXT_COLOR = Color.getRGB(0xCBD5E1, 0.70f);

    private final ColorSetting color = addSetting(new ColorSetting("Color", ColorSetting.ColorValue.fromRgba(Color.getRGB(0xF7FAFC, 0.96f))));
    private final SwitchSetting showLogo = addSetting(new SwitchSetting("Show Logo", true));
    private final ColorSetting logoColor = addSetting(new ColorSetting("Logo Color", ColorSetting.ColorValue.fromRgba(Color.getRGB(0xF7FAFC, 0.96f))));
    private final SliderSetting logoSize = addSetting(new SliderSetting("Logo Size", 0.7, 1.8, 1.0, 0.05, value -> String.format(Locale.US, "%.2fx", value)));
    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));

    private AutoCloseable renderSubscription;
    private float panelX = 18.0f;
    private float panelY = 18.0f;

    public WatermarkModule() {
        super(
                "Watermark",
                "anomatweaks:icons/module/target_hud",
                "Shows a branded AnomaTweaks watermark in the HUD.",
                ModuleCategory.CLIENT,
                new KeyBinding(GLFW.GLFW_KEY_UNKNOWN)
        );
        // The logo colour and size settings are shown only while Show Logo is on.
        logoColor.setVisibilitySupplier(showLogo::getValue);
        logoSize.setVisibilitySupplier(showLogo::getValue);
        // Turned on at construction, so the watermark is active by default without user action.
        setEnabled(true);
    }

    @Override
    public boolean isVisibleInModuleList() {
        return false;
    }

    @Override
    protected void onEnable() {
        unsubscribe();
        // Closing any earlier subscription first keeps repeated enables from registering a second
        // handler.
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 1000);
    }

    @Override
    protected void onDisable() {
        unsubscribe();
    }

    private void handleRenderEvent(RenderEvent event) {
        Objects.requireNonNull(event, "event");
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return;
        }
        if (HudScreenVisibility.shouldHide(client)) {
            return;
        }
        renderWatermark(event);
    }

    private void renderWatermark(RenderEvent event) {
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        // An alpha at or below 0.001 counts as fully hidden, so measuring, drag handling and
        // drawing are all skipped for the frame.
        if (hudAlpha <= 0.001f) {
            return;
        }

        Renderer2D renderer = event.renderer();
        FontObject titleFont = FontRegistry.FIRA_SANS_REGULAR;
        FontObject logoFont = FontRegistry.LOGO;

        String titleText = TITLE;
        String versionText = resolveDisplayVersion();
        // Boolean.TRUE.equals treats a null switch value as off.
        boolean logoVisible = Boolean.TRUE.equals(showLogo.getValue());
        // The slider scales the base logo size; for example 14 at 1.5x gives 21.
        float resolvedLogoSize = LOGO_SIZE * logoSize.getValue().floatValue();

        float logoWidth = logoVisible ? renderer.measureText(logoFont, LOGO_GLYPH, resolvedLogoSize).width : 0.0f;
        float logoHeight = logoVisible ? renderer.measureText(logoFont, LOGO_GLYPH, resolvedLogoSize).height : 0.0f;
        float titleWidth = renderer.measureText(titleFont, titleText, TEXT_SIZE).width;
        float versionWidth = renderer.measureText(titleFont, versionText, TEXT_SIZE).width;
        // Measuring the fixed string "Ag" gives a line height that does not depend on the title or
        // version text, so the chip height stays constant.
        float textHeight = renderer.measureText(titleFont, "Ag", TEXT_SIZE).height;
        // Worked sizes: text height 10 gives a 28-high text chip, and logo height 12 gives a
        // square logo chip of 30. The panel is then 30 high and textChipWidth plus 35 wide;
        // without a logo it is just the text chip.
        float textChipHeight = (TEXT_VERTICAL_PADDING * 2.0f) + textHeight;
        float logoChipSize = logoVisible ? (TEXT_VERTICAL_PADDING * 2.0f) + logoHeight : 0.0f;
        float textChipWidth = (TEXT_HORIZONTAL_PADDING * 2.0f) + titleWidth + TITLE_VERSION_GAP + versionWidth;
        float width = textChipWidth + (logoVisible ? logoChipSize + CHIP_GAP : 0.0f);
        float height = Math.max(textChipHeight, logoChipSize);

        DraggableManager draggableManager = DraggableManager.getInstance();
        // beginDrag gets the current position and measured size and returns the position to use,
        // which is stored so the panel keeps a dragged location.
        DraggableManager.DragSession dragSession = draggableManager.beginDrag(DRAG_HANDLE_ID, panelX, panelY, width, height);
        panelX = dragSession.positionX();
        panelY = dragSession.positionY();

        // When this is false, the text chip's background is skipped, while the logo chip still
        // follows only the Background switch.
        boolean renderOwnBackground = draggableManager.shouldRenderOwnBackground(DRAG_HANDLE_ID);
        float x = panelX;
        float y = panelY;
        float logoChipX = x;
        // Each chip is centred vertically in the panel height, so the shorter one gets equal space
        // above and below.
        float logoChipY = y + ((height - logoChipSize) * 0.5f);
        float textChipX = x + (logoVisible ? logoChipSize + CHIP_GAP : 0.0f);
        float textChipY = y + ((height - textChipHeight) * 0.5f);
        // Insets place a merged group background past the logo chip and gap on the left, trimmed
        // top and bottom to the text chip. For example, a panel height of 30 with a text chip of
        // 28 gives 1 on each side.
        float mergedLeftInset = logoVisible ? logoChipSize + CHIP_GAP : 0.0f;
        float mergedVerticalInset = Math.max(0.0f, (height - textChipHeight) * 0.5f);
        draggableManager.setMergedGroupBackgroundInsets(DRAG_HANDLE_ID, mergedLeftInset, mergedVerticalInset, 0.0f, mergedVerticalInset);
        int resolvedLogoColor = resolveColor(logoColor);
        int titleColor = resolveColor(color);
        int versionColor = VERSION_TEXT_COLOR;

        // The HUD alpha applies to every draw below and is popped in finally, so an exception
        // mid-draw cannot leave it applied to later rendering.
        renderer.pushAlpha(hudAlpha);
        try {
            if (background.getValue() && logoVisible) {
                renderFacetChip(event, renderer, logoChipX, logoChipY, logoChipSize, logoChipSize, hudAlpha, 2.5f, 0.08f);
            }
            if (background.getValue() && renderOwnBackground) {
                renderFacetChip(event, renderer, textChipX, textChipY, textChipWidth, textChipHeight, hudAlpha, 4.0f, 0.14f);
            }

            // The text block is centred in the chip, and the baseline sits 0.8 of the text height
            // below its top. With a 28-high chip and text height 10, the top is 9 down and the
            // baseline 17 down from the chip.
            float baseline = textChipY + ((textChipHeight - textHeight) * 0.5f) + (textHeight * 0.8f);
            float titleX = textChipX + TEXT_HORIZONTAL_PADDING;
            float versionX = titleX + titleWidth + TITLE_VERSION_GAP;

            if (logoVisible) {
                // Vertical placement uses the font's centred-baseline offset for the glyph's code
                // point around the chip's midpoint, and the measured glyph width centres it
                // horizontally.
                float logoBaseline = logoChipY + (logoChipSize * 0.5f)
                        + FontRegistry.centeredBaselineOffset(logoFont, LOGO_GLYPH.codePointAt(0), resolvedLogoSize);
                float logoX = logoChipX + ((logoChipSize - logoWidth) * 0.5f);
                renderer.text(logoFont, logoX, logoBaseline, resolvedLogoSize, LOGO_GLYPH, resolvedLogoColor, "l");
            }

            renderer.text(titleFont, titleX, baseline, TEXT_SIZE, titleText, titleColor, "l");
            renderer.text(titleFont, versionX, baseline, TEXT_SIZE, versionText, versionColor, "l");
        } finally {
            renderer.popAlpha();
        }

        // Ends the drag session opened above, after the frame's drawing.
        draggableManager.endDrag(dragSession);
    }

    private void renderFacetChip(RenderEvent event, Renderer2D renderer, float x, float y, float width, float height, float alpha, float shadowSize, float shadowOpacity) {
        // Layers are drawn back to front: shadow, base fill, a gradient clipped to the rounded
        // shape, optional blur, then a dark overlay on top.
        HudBlurSupport.renderHudShadow(renderer, x, y, width, height, CHIP_RADIUS, shadowSize, 0.0f, Color.getRGB(0x000000, shadowOpacity), alpha);
        renderer.rect(x, y, width, height, CHIP_RADIUS, PANEL_BASE_COLOR);
        // The rounded clip is popped in finally so it does not stay applied to later draws.
        renderer.pushRoundedClipRect(x, y, width, height, CHIP_RADIUS, CHIP_RADIUS, CHIP_RADIUS, CHIP_RADIUS);
        try {
            renderer.gradient(
                    x,
                    y,
                    width,
                    height,
                    CHIP_RADIUS,
                    PANEL_TOP_LEFT,
                    PANEL_TOP_RIGHT,
                    PANEL_BOTTOM_RIGHT,
                    PANEL_BOTTOM_LEFT
            );
        } finally {
            renderer.popClipRect();
        }
        if (shouldRenderBlur()) {
            HudBlurSupport.renderRegionBlur(renderer, event.viewportWidth(), event.viewportHeight(), x, y, width, height, CHIP_RADIUS, alpha, BLUR_STRENGTH);
        }
        renderer.rect(x, y, width, height, CHIP_RADIUS, PANEL_OVERLAY_COLOR);
    }

    private boolean shouldRenderBlur() {
        // Blur is drawn when the menu settings module is not available or when it reports HUD blur
        // enabled.
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        return menuSettings == null || menuSettings.isHudBlurEnabled();
    }

    private static String resolveDisplayVersion() {
        // Reads the version of the "anomatweaks" mod container and adds a "v" prefix when there is
        // none, so 2.0.1 becomes v2.0.1. A missing container or blank version yields "v1.5".
        return FabricLoader.getInstance().getModContainer("anomatweaks")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .filter(version -> version != null && !version.isBlank())
                .map(version -> version.startsWith("v") ? version : "v" + version)
                .orElse("v" + VERSION_FALLBACK);
    }

    /**
     * Returns the title colour setting for any coordinates passed.
     */
    public ColorSetting resolveChatPickerSetting(float framebufferX, float framebufferY) {
        return color;
    }

    /**
     * A null value falls back to the setting's default before conversion to RGBA.
     */
    private int resolveColor(ColorSetting setting) {
        ColorSetting.ColorValue value = setting.getValue();
        if (value == null) {
            value = setting.getDefaultValue();
        }
        return value.toRgba();
    }

    private void unsubscribe() {
        if (renderSubscription == null) {
            return;
        }

        // Close failures are swallowed and the field is still cleared, so disabling completes and
        // a later enable subscribes afresh.
        try {
            renderSubscription.close();
        } catch (Exception ignored) {
        }
        renderSubscription = null;
    }

}
