/*
 * Draws a custom main menu in two passes and handles clicks on it. method_25394 draws a
 * cover-fitted background image through the GUI context and records the mouse position in menu
 * units. renderAnoma, given a Renderer2D and framebuffer size, draws the shade, brand text, clock,
 * two icon controls and four menu buttons, and stores each button's bounds as it draws.
 * method_25402 hit-tests those stored bounds, so clicks only land where the last renderAnoma pass
 * placed things. The background can be a user-chosen PNG: a picker thread writes the path into
 * MenuSettingsModule, and resolveBackgroundTexture loads and registers it on a later frame.
 */
package com.vallalor.menu.main;

import com.vallalor.module.client.MenuSettingsModule;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.util.ClientLanguage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_429;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_526;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

@Environment(EnvType.CLIENT)
public final class AnomaMainMenuScreen extends class_437 {
    /**
     * Bundled image used whenever no custom path is set or the custom image failed to load.
     */
    private static final class_2960 BACKGROUND = class_2960.method_60655("anomatweaks", "textures/gui/main_menu_background.png");
    /**
     * Fixed identifier under which a user-chosen image is registered, so only one custom
     * background exists at a time.
     */
    private static final class_2960 CUSTOM_BACKGROUND = class_2960.method_60655("anomatweaks", "dynamic/main_menu_background");
    /**
     * Pixel size of the bundled image, used for aspect-ratio math when no custom image is ready.
     */
    private static final int BACKGROUND_WIDTH = 2500;
    private static final int BACKGROUND_HEIGHT = 1667;
    private static final int DISABLE_MENU_ICON = 0xE8F5;
    private static final int BACKGROUND_PICKER_ICON = 0xE3F4;
    private static final DateTimeFormatter DATE_FORMATTER_RU = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.forLanguageTag("ru"));
    private static final DateTimeFormatter DATE_FORMATTER_EN = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.ENGLISH);
    private static final int WHITE = 0xffffff;
    private static final int BLACK = 0x000000;
    private static final int TEXT_MUTED = 0xDCDCDC;
    private static final int PANEL_HOVER = 0xFFFFFF;
    private static final int PANEL_IDLE = 0xFFFFFF;
    /**
     * Upper bound for the menu scale; resolveMenuScale only goes below it when the framebuffer is
     * too small to fit MIN_UI_WIDTH by MIN_UI_HEIGHT menu units.
     */
    private static final float BASE_UI_SCALE = 4.0f;
    private static final float MIN_UI_WIDTH = 360.0f;
    private static final float MIN_UI_HEIGHT = 250.0f;
    /**
     * The extension check after the dialog and the dialog's filter pattern list the same single
     * format and need to be kept in step.
     */
    private static final String[] IMAGE_EXTENSIONS = new String[] {".png"};
    private static final String[] IMAGE_DIALOG_FILTERS = new String[] {"*.png"};

    /**
     * Array order is the top-to-bottom drawing order and also the order clicks are tested in;
     * MenuLayout.resolve assumes exactly four buttons.
     */
    private final MenuButton[] buttons = new MenuButton[] {
        new MenuButton("Singleplayer", () -> this.field_22787.method_1507(new class_526(this))),
        new MenuButton("Multiplayer", () -> this.field_22787.method_1507(new class_500(this))),
        new MenuButton("Options", () -> this.field_22787.method_1507(new class_429(this, this.field_22787.field_1690))),
        new MenuButton("Quit", () -> this.field_22787.method_1490())
    };
    private final IconButton disableCustomMenuButton = new IconButton(DISABLE_MENU_ICON, this::disableCustomMainMenu);
    private final IconButton backgroundPickerButton = new IconButton(BACKGROUND_PICKER_ICON, this::openBackgroundPicker);
    /**
     * Start of the intro fade read by introAlpha; lastFrameAt is the previous renderAnoma time
     * used to derive per-frame delta.
     */
    private long openedAt;
    private long lastFrameAt;
    /**
     * Mouse position in menu units, written by method_25394 and read by the hover checks in
     * renderAnoma.
     */
    private double mouseX;
    private double mouseY;
    /**
     * Path of the last load attempt, kept even when the load fails so the same bad path is not
     * retried every frame; empty means nothing is loaded or attempted.
     */
    private String loadedBackgroundPath = "";
    private int loadedBackgroundWidth = BACKGROUND_WIDTH;
    private int loadedBackgroundHeight = BACKGROUND_HEIGHT;
    private boolean customBackgroundReady;
    /**
     * Volatile because the picker thread clears it while the render thread reads it.
     */
    private volatile boolean backgroundPickerOpen;

    public AnomaMainMenuScreen() {
        super(class_2561.method_43470("AnomaTweaks"));
    }

    @Override
    protected void method_25426() {
        // Resetting both timestamps restarts the intro fade and gives the first frame a near-zero
        // delta.
        this.openedAt = class_156.method_658();
        this.lastFrameAt = this.openedAt;
        // Hover progress is cleared so buttons do not start half-highlighted when the screen is
        // shown again.
        for (MenuButton button : this.buttons) {
            button.hoverProgress = 0.0f;
        }
        this.disableCustomMenuButton.hoverProgress = 0.0f;
        this.backgroundPickerButton.hoverProgress = 0.0f;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        class_310 mc = class_310.method_1551();
        // Without a window the factor falls back to 1, so mouse coordinates are only divided by
        // the menu scale.
        float realScale = mc != null && mc.method_22683() != null ? (float) mc.method_22683().method_4495() : 1.0f;
        float menuScale = resolveMenuScale(mc);
        // Convert GUI-scaled mouse coordinates into the menu's own coordinate space
        this.mouseX = mouseX * realScale / menuScale;
        this.mouseY = mouseY * realScale / menuScale;

        this.renderBackgroundImage(context);
        context.method_25294(0, 0, context.method_51421(), context.method_51443(), 0x01000000);
    }

    public void renderAnoma(Renderer2D renderer, int framebufferWidth, int framebufferHeight) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn without a client window, so button bounds keep their previous values.
        if (mc == null || mc.method_22683() == null) {
            return;
        }

        // Example: a 1280x720 framebuffer gives scale 2.88, so the menu is laid out in a 444.4 by
        // 250 unit space.
        float scale = resolveMenuScale(framebufferWidth, framebufferHeight);
        float width = framebufferWidth / scale;
        float height = framebufferHeight / scale;
        long now = class_156.method_658();
        // Delta is in seconds, bounded by method_15363 to 0.001..0.08, so a long stall cannot make
        // hover animations jump in one frame.
        float delta = class_3532.method_15363((now - this.lastFrameAt) / 1000.0f, 0.001f, 0.08f);
        this.lastFrameAt = now;

        // Everything inside is drawn in menu units; the finally block pops the scale even if a
        // draw call throws, keeping the renderer's stack balanced.
        renderer.pushScale(scale, 0.0f, 0.0f);
        try {
            this.renderAnomaShade(renderer, width, height);
            // Layout is recomputed every frame, so window resizes take effect immediately.
            MenuLayout layout = MenuLayout.resolve(width, height);
            this.renderAnomaBrand(renderer, layout);
            this.renderAnomaControls(renderer, layout, delta);
            this.renderAnomaButtons(renderer, layout, delta);
        } finally {
            renderer.popScale();
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        // Only the button with index 0 is handled here; every other button goes straight to the
        // inherited handler.
        if (click.method_74245() != 0) {
            return super.method_25402(click, doubled);
        }

        class_310 mc = class_310.method_1551();
        float realScale = mc != null && mc.method_22683() != null ? (float) mc.method_22683().method_4495() : 1.0f;
        float menuScale = resolveMenuScale(mc);
        // Same conversion as method_25394, so the click is compared against bounds in menu units.
        double cx = mouseX * realScale / menuScale;
        double cy = mouseY * realScale / menuScale;
        // Icon controls are tested before the menu buttons, and the first hit wins; before the
        // first renderAnoma pass all bounds are zero-sized at the origin.
        if (this.disableCustomMenuButton.contains(cx, cy)) {
            this.disableCustomMenuButton.action.run();
            return true;
        }
        if (this.backgroundPickerButton.contains(cx, cy)) {
            this.backgroundPickerButton.action.run();
            return true;
        }
        for (MenuButton menuButton : this.buttons) {
            if (menuButton.contains(cx, cy)) {
                menuButton.action.run();
                return true;
            }
        }

        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public void method_25419() {
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25432() {
        // Releases the registered custom texture before the inherited teardown runs.
        this.destroyCustomBackground();
        super.method_25432();
    }

    @Environment(EnvType.CLIENT)
    private record MenuLayout(float screenHeight, float screenWidth,
                              float x, float margin, float brandY, float timeY, float buttonsY,
                              float buttonWidth, float buttonHeight, float buttonGap,
                              float buttonTextSize, float textBaselineOffset,
                              float titleSize, float subtitleSize,
                              float timeSize, float dateSize,
                              float versionSize, float separatorGap,
                              boolean compact) {
        /**
         * Worked example for 480x270: both compact and tiny, margin 16, x 21.6, button height 21,
         * gap 5, stack 99 tall, buttonsY 129.6 (preferred 270 * 0.48 within 102..142), brandY
         * 47.6, timeY 81.6; the clock ends at 98.6, below the 115.6 limit, so it is not moved.
         */
        private static MenuLayout resolve(float screenWidth, float screenHeight) {
            // Sizes are computed from at least 360 by 250 units, while the compact and tiny tests
            // below use the raw screen size.
            float safeHeight = Math.max(MIN_UI_HEIGHT, screenHeight);
            float safeWidth = Math.max(MIN_UI_WIDTH, screenWidth);
            boolean compact = screenHeight < 340.0f || screenWidth < 430.0f;
            boolean tiny = screenHeight < 285.0f || screenWidth < 380.0f;
            float margin = tiny ? 16.0f : 24.0f;
            // Left edge is 4.5 % of the width, kept between 18 and 30 units.
            float x = Math.max(18.0f, Math.min(30.0f, safeWidth * 0.045f));
            float buttonWidth = class_3532.method_15363(safeWidth * 0.22f, 124.0f, compact ? 142.0f : 164.0f);
            float buttonHeight = tiny ? 21.0f : compact ? 24.0f : 30.0f;
            float buttonGap = tiny ? 5.0f : compact ? 7.0f : 10.0f;
            float buttonTextSize = tiny ? 9.5f : compact ? 10.5f : 12.0f;
            float textBaselineOffset = tiny ? 14.2f : compact ? 16.1f : 19.2f;
            float titleSize = tiny ? 14.0f : compact ? 16.0f : 20.0f;
            float subtitleSize = tiny ? 8.5f : compact ? 9.5f : 10.5f;
            float timeSize = tiny ? 17.0f : compact ? 20.0f : 24.0f;
            float dateSize = tiny ? 9.5f : compact ? 10.5f : 12.0f;
            float versionSize = tiny ? 8.0f : 10.0f;

            // Four buttons and three gaps between them.
            float buttonsHeight = buttonHeight * 4.0f + buttonGap * 3.0f;
            float versionReserve = margin + versionSize + 5.0f;
            // Lowest top that still leaves room for the version line; if the screen is too short
            // it never goes above margin + 86, so buttons may then run past the version line.
            float maxButtonsY = Math.max(margin + 86.0f, safeHeight - versionReserve - buttonsHeight);
            float preferredButtonsY = safeHeight * (compact ? 0.48f : 0.52f);
            float buttonsY = class_3532.method_15363(preferredButtonsY, margin + 86.0f, maxButtonsY);

            // Brand text sits a fixed distance above the buttons but never above the top margin.
            float brandY = Math.max(margin, buttonsY - (compact ? 82.0f : 118.0f));
            float timeY = brandY + (compact ? titleSize + 20.0f : titleSize + 42.0f);
            // Keep the clock from overlapping the button stack
            if (timeY + timeSize > buttonsY - 14.0f) {
                timeY = buttonsY - timeSize - 14.0f;
            }

            // screenHeight keeps the raw height, so the version text is anchored to the real
            // bottom edge, while screenWidth holds the widened safe width used for right-edge
            // placement.
            return new MenuLayout(
                screenHeight, safeWidth, x, margin, brandY, timeY, buttonsY,
                buttonWidth, buttonHeight, buttonGap, buttonTextSize, textBaselineOffset,
                titleSize, subtitleSize, timeSize, dateSize, versionSize,
                compact ? 10.0f : 15.0f, compact
            );
        }
    }

    private void renderBackgroundImage(class_332 context) {
        int screenWidth = context.method_51421();
        int screenHeight = context.method_51443();
        class_2960 texture = this.resolveBackgroundTexture();
        // A custom image's own size is only used once it is registered; otherwise the bundled size
        // matches the texture actually drawn.
        int textureWidth = this.customBackgroundReady ? this.loadedBackgroundWidth : BACKGROUND_WIDTH;
        int textureHeight = this.customBackgroundReady ? this.loadedBackgroundHeight : BACKGROUND_HEIGHT;
        // Cover the whole screen while keeping the image's aspect ratio
        float scale = Math.max((float) screenWidth / textureWidth, (float) screenHeight / textureHeight);
        int drawWidth = class_3532.method_15386(textureWidth * scale);
        int drawHeight = class_3532.method_15386(textureHeight * scale);
        int x = (screenWidth - drawWidth) / 2;
        int y = (screenHeight - drawHeight) / 2;

        // Draws the whole texture region from its origin, stretched to the computed draw size.
        context.method_25302(class_10799.field_56883, texture, x, y, 0.0f, 0.0f,
            drawWidth, drawHeight, textureWidth, textureHeight, textureWidth, textureHeight);
    }

    private void renderAnomaShade(Renderer2D renderer, float width, float height) {
        // A flat 48 % black layer, then gradients that darken the left column, a right band up to
        // 300 units wide and the bottom 150 units, keeping text readable on bright images.
        renderer.rect(0.0f, 0.0f, width, height, rgba(BLACK, 0.48f));
        renderer.gradient(0.0f, 0.0f, width, height,
            rgba(BLACK, 0.58f), rgba(BLACK, 0.58f), rgba(BLACK, 0.52f), rgba(BLACK, 0.52f));
        renderer.gradient(0.0f, 0.0f, Math.min(width, 430.0f), height,
            rgba(BLACK, 0.54f), rgba(BLACK, 0.0f), rgba(BLACK, 0.0f), rgba(BLACK, 0.54f));
        renderer.gradient(Math.max(0.0f, width - 300.0f), 0.0f, 300.0f, height,
            rgba(BLACK, 0.0f), rgba(BLACK, 0.46f), rgba(BLACK, 0.46f), rgba(BLACK, 0.0f));
        renderer.gradient(0.0f, height - 150.0f, width, 150.0f,
            rgba(BLACK, 0.0f), rgba(BLACK, 0.0f), rgba(BLACK, 0.42f), rgba(BLACK, 0.42f));
    }

    private void renderAnomaBrand(Renderer2D renderer, MenuLayout layout) {
        float intro = this.introAlpha();
        FontObject titleFont = FontRegistry.INTER_SEMIBOLD;
        FontObject textFont = FontRegistry.FIRA_SANS_REGULAR;
        LocalTime time = LocalTime.now();
        LocalDateTime date = LocalDateTime.now();
        // Zero-padded 24-hour clock, minutes only, taken from local time each frame.
        String timeText = String.format("%02d:%02d", time.getHour(), time.getMinute());
        String dateText = date.format(dateFormatter());
        String subtitle = ClientLanguage.choose("Your comfort", "Ваш комфорт");

        // One alpha push covers all four lines so they fade in together with the intro.
        renderer.pushAlpha(intro);
        try {
            renderer.text(titleFont, layout.x, layout.brandY, layout.titleSize, "AnomaTweaks", rgba(WHITE, 0.96f), "l");
            renderer.text(textFont, layout.x, layout.brandY + layout.titleSize, layout.subtitleSize, subtitle, rgba(TEXT_MUTED, 0.68f), "l");
            renderer.text(titleFont, layout.x, layout.timeY, layout.timeSize, timeText, rgba(WHITE, 0.92f), "l");
            renderer.text(textFont, layout.x, layout.timeY + layout.timeSize * 0.85f, layout.dateSize, dateText, rgba(TEXT_MUTED, 0.68f), "l");
        } finally {
            renderer.popAlpha();
        }
    }

    private void renderAnomaControls(Renderer2D renderer, MenuLayout layout, float delta) {
        float intro = this.introAlpha();
        float size = layout.compact ? 22.0f : 26.0f;
        float gap = layout.compact ? 6.0f : 8.0f;
        float y = layout.margin;
        // Controls are anchored to the right edge but never closer than 18 units to the right side
        // of the button column, so on narrow screens they can extend past the edge.
        float firstX = Math.max(layout.x + layout.buttonWidth + 18.0f, layout.screenWidth - layout.margin - size * 2.0f - gap);
        this.disableCustomMenuButton.setBounds(firstX, y, size, size);
        this.backgroundPickerButton.setBounds(firstX + size + gap, y, size, size);

        renderer.pushAlpha(intro);
        try {
            this.renderIconButton(renderer, this.disableCustomMenuButton, delta, rgba(WHITE, 0.88f));
            this.renderIconButton(renderer, this.backgroundPickerButton, delta,
                this.backgroundPickerOpen ? rgba(WHITE, 0.48f) : rgba(WHITE, 0.88f));
        } finally {
            renderer.popAlpha();
        }
    }

    private void renderIconButton(Renderer2D renderer, IconButton button, float delta, int iconColor) {
        boolean hovered = button.contains(this.mouseX, this.mouseY);
        // Hover is checked against last frame's bounds set in renderAnomaControls, then eased
        // through smoothstep for the visuals.
        button.updateHover(hovered, delta);
        float hover = smoothstep(button.hoverProgress);
        float radius = Math.min(8.0f, button.height * 0.34f);
        float fillAlpha = lerp(0.10f, 0.34f, hover);
        float outlineAlpha = lerp(0.12f, 0.34f, hover);
        // Hovered icons rise by up to 1.5 units; the blur, shadow, fill and outline all share this
        // offset.
        float lift = -1.5f * hover;

        renderer.blur(button.x, button.y + lift, button.width, button.height, radius, lerp(0.18f, 0.36f, hover));
        renderer.shadow(button.x, button.y + lift, button.width, button.height, radius, 8.0f, 1.0f, rgba(BLACK, lerp(0.12f, 0.20f, hover)));
        renderer.rect(button.x, button.y + lift, button.width, button.height, radius, rgba(WHITE, fillAlpha));
        renderer.rectOutline(button.x, button.y + lift, button.width, button.height, radius, rgba(WHITE, outlineAlpha), 1.0f);

        float iconSize = button.height * 0.58f;
        // toChars builds the glyph string from a code point, which also works for values above the
        // 16-bit range.
        String glyph = new String(Character.toChars(button.iconCodepoint));
        // Baseline is the button's vertical middle plus a font-provided offset for this glyph, so
        // the icon appears centred.
        float baseline = button.y + lift + button.height * 0.5f
            + FontRegistry.centeredBaselineOffset(FontRegistry.ICONS, button.iconCodepoint, iconSize);
        renderer.text(FontRegistry.ICONS, button.x + button.width * 0.5f, baseline, iconSize, glyph, iconColor, "c");
    }

    private void renderAnomaButtons(Renderer2D renderer, MenuLayout layout, float delta) {
        float intro = this.introAlpha();
        FontObject font = FontRegistry.INTER_MEDIUM;
        // The blur preparation is skipped while the intro is still almost invisible, during
        // roughly the first 3.5 ms.
        if (intro > 0.01f) {
            renderer.prepareBlur(7.0f);
        }
        renderer.pushAlpha(intro);
        try {
            renderer.rect(layout.x, layout.buttonsY - layout.separatorGap, layout.buttonWidth, 1.0f, rgba(WHITE, 0.12f));
            for (int i = 0; i < this.buttons.length; i++) {
                MenuButton button = this.buttons[i];
                // Example with the tiny layout: buttonsY 129.6, step 21 + 5, so the third button
                // (i = 2) starts at 181.6.
                float by = layout.buttonsY + i * (layout.buttonHeight + layout.buttonGap);
                button.setBounds(layout.x, by, layout.buttonWidth, layout.buttonHeight);

                boolean hovered = button.contains(this.mouseX, this.mouseY);
                button.updateHover(hovered, delta);
                float hover = smoothstep(button.hoverProgress);
                int fill = hovered ? PANEL_HOVER : PANEL_IDLE;
                // Text switches from white to black once the eased hover passes half, as the fill
                // brightens.
                int textColor = hover > 0.5f ? BLACK : WHITE;
                float fillAlpha = lerp(0.115f, 0.52f, hover);
                float lineAlpha = lerp(0.22f, 0.92f, hover);
                float lift = -2.0f * hover;
                // The accent bar shifts right by up to one unit while hovered, and the label by up
                // to two.
                float inset = 1.0f * hover;
                float radius = Math.min(8.0f, layout.buttonHeight * 0.35f);

                renderer.blur(layout.x, by + lift, layout.buttonWidth, layout.buttonHeight, radius, lerp(0.28f, 0.58f, hover));
                renderer.shadow(layout.x, by + lift, layout.buttonWidth, layout.buttonHeight, radius, 10.0f, 1.0f, rgba(BLACK, lerp(0.16f, 0.26f, hover)));
                renderer.rect(layout.x, by + lift, layout.buttonWidth, layout.buttonHeight, radius, rgba(fill, fillAlpha));
                renderer.gradient(layout.x, by + lift, layout.buttonWidth, layout.buttonHeight, radius,
                    rgba(WHITE, lerp(0.07f, 0.18f, hover)),
                    rgba(WHITE, lerp(0.03f, 0.10f, hover)),
                    rgba(WHITE, lerp(0.015f, 0.06f, hover)),
                    rgba(WHITE, lerp(0.05f, 0.13f, hover)));
                // Thin vertical accent bar, inset 7 units on each side from the button's top and
                // bottom.
                renderer.rect(layout.x + 7.0f + inset, by + 7.0f + lift, 1.4f,
                    layout.buttonHeight - 14.0f, 0.7f, rgba(WHITE, lineAlpha));
                renderer.text(font, layout.x + 18.0f + hover * 2.0f, by + layout.textBaselineOffset + lift, layout.buttonTextSize,
                    button.label, rgba(textColor, lerp(0.86f, 0.94f, hover)), "l");
            }
            // Baseline sits one margin above the raw bottom edge.
            renderer.text(FontRegistry.FIRA_SANS_REGULAR, layout.x, layout.screenHeight - layout.margin, layout.versionSize,
                "1.21.8", rgba(TEXT_MUTED, 0.50f), "l");
        } finally {
            renderer.popAlpha();
        }
    }

    private float introAlpha() {
        long elapsed = class_156.method_658() - this.openedAt;
        // Fade lasts 350 ms: 175 ms after opening the alpha is 0.5.
        return class_3532.method_15363(elapsed / 350.0f, 0.0f, 1.0f);
    }

    private static int rgba(int color, float alpha) {
        // Example: rgba(WHITE, 0.5) rounds 127.5 to 128 and gives 0x80FFFFFF; alpha is bounded to
        // 0..1 before packing, and only the low 24 bits of color are kept.
        int packedAlpha = Math.round(class_3532.method_15363(alpha, 0.0f, 1.0f) * 255.0f);
        return (packedAlpha << 24) | (color & 0x00ffffff);
    }

    private static DateTimeFormatter dateFormatter() {
        return ClientLanguage.isRussian() ? DATE_FORMATTER_RU : DATE_FORMATTER_EN;
    }

    private class_2960 resolveBackgroundTexture() {
        MenuSettingsModule settings = MenuSettingsModule.getInstanceIfAvailable();
        // Without the settings module the path is empty and the bundled background is used.
        String path = settings == null ? "" : settings.getMainMenuBackgroundPath();
        if (path.isBlank()) {
            // Tears down only when something is loaded or was attempted, so the common
            // no-custom-image case does no work each frame.
            if (this.customBackgroundReady || !this.loadedBackgroundPath.isBlank()) {
                this.destroyCustomBackground();
            }
            return BACKGROUND;
        }

        // Loads only when the configured path changes; a failed path stays recorded, so it falls
        // back to the bundled image without retrying.
        if (!path.equals(this.loadedBackgroundPath)) {
            this.loadCustomBackground(path);
        }

        return this.customBackgroundReady ? CUSTOM_BACKGROUND : BACKGROUND;
    }

    private void loadCustomBackground(String pathValue) {
        // destroyCustomBackground clears loadedBackgroundPath, so the new path is recorded after
        // it, before any step that can fail.
        this.destroyCustomBackground();
        this.loadedBackgroundPath = pathValue;
        Path path;
        try {
            // Path.of throws a runtime exception for strings the file system cannot parse; such a
            // path is treated like a missing file.
            path = Path.of(pathValue);
        } catch (RuntimeException ignored) {
            return;
        }

        // A missing file or a directory leaves customBackgroundReady false, so the bundled image
        // is drawn.
        if (!Files.isRegularFile(path)) {
            return;
        }

        try (InputStream input = Files.newInputStream(path)) {
            // Dimensions are at least 1, which keeps the cover-scale division in
            // renderBackgroundImage finite.
            class_1011 image = class_1011.method_4309(input);
            this.loadedBackgroundWidth = Math.max(1, image.method_4307());
            this.loadedBackgroundHeight = Math.max(1, image.method_4323());
            class_310 mc = class_310.method_1551();
            // Without a client the image is not handed to a texture, so it is closed here.
            if (mc == null) {
                image.close();
                return;
            }
            // The ready flag is set only after registration, so a failure inside this call leaves
            // the bundled image in use.
            mc.method_1531().method_4616(CUSTOM_BACKGROUND,
                new class_1043(() -> "anoma-main-menu-background", image));
            this.customBackgroundReady = true;
        } catch (IOException | RuntimeException ignored) {
            this.customBackgroundReady = false;
            this.loadedBackgroundWidth = BACKGROUND_WIDTH;
            this.loadedBackgroundHeight = BACKGROUND_HEIGHT;
        }
    }

    private void destroyCustomBackground() {
        // The texture is released only if it was registered; the fields are reset either way.
        if (this.customBackgroundReady) {
            class_310 mc = class_310.method_1551();
            if (mc != null) {
                mc.method_1531().method_4615(CUSTOM_BACKGROUND);
            }
        }
        this.customBackgroundReady = false;
        this.loadedBackgroundPath = "";
        this.loadedBackgroundWidth = BACKGROUND_WIDTH;
        this.loadedBackgroundHeight = BACKGROUND_HEIGHT;
    }

    /**
     * Turns the custom-menu setting off, then replaces this screen with a new class_442.
     */
    private void disableCustomMainMenu() {
        MenuSettingsModule settings = MenuSettingsModule.getInstanceIfAvailable();
        if (settings != null) {
            settings.setCustomMainMenuEnabled(false);
        }
        class_310 mc = class_310.method_1551();
        if (mc != null) {
            mc.method_1507(new class_442());
        }
    }

    private void openBackgroundPicker() {
        // At most one dialog at a time; clicks while it is open are ignored.
        if (this.backgroundPickerOpen) {
            return;
        }
        this.backgroundPickerOpen = true;
        // The native file dialog blocks, so it runs off the render thread
        Thread pickerThread = new Thread(() -> {
            try {
                String selected;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    // Filter patterns are copied to native UTF-8 strings on the MemoryStack, which
                    // remain valid only until the try block closes, after the dialog returns.
                    PointerBuffer filters = stack.mallocPointer(IMAGE_DIALOG_FILTERS.length);
                    for (String filter : IMAGE_DIALOG_FILTERS) {
                        filters.put(stack.UTF8(filter));
                    }
                    filters.flip();
                    selected = TinyFileDialogs.tinyfd_openFileDialog(
                        "Select main menu background",
                        (CharSequence) null,
                        filters,
                        "Image files",
                        false
                    );
                }

                // A cancelled dialog gives null or blank, and nothing changes.
                if (selected == null || selected.isBlank()) {
                    return;
                }

                // The stored path is absolute and normalized, so later comparisons in
                // resolveBackgroundTexture see one form of each file.
                Path selectedPath = Path.of(selected).toAbsolutePath().normalize();
                if (!isSupportedImageName(selectedPath.getFileName().toString())) {
                    return;
                }

                class_310 mc = class_310.method_1551();
                if (mc == null) {
                    return;
                }
                // Settings and texture state are changed on the client thread through execute,
                // never on the picker thread.
                mc.execute(() -> {
                    MenuSettingsModule settings = MenuSettingsModule.getInstanceIfAvailable();
                    if (settings != null) {
                        settings.setMainMenuBackgroundPath(selectedPath.toString());
                    }
                    // Clearing the loaded path forces a reload on the next frame even if the same
                    // file is chosen again.
                    this.destroyCustomBackground();
                });
            } finally {
                // Runs on every exit, including early returns and exceptions, so the picker can be
                // opened again; the queued settings update may still be pending when this runs.
                this.backgroundPickerOpen = false;
            }
        }, "Anoma main menu background picker");
        // A daemon thread does not keep the JVM alive if the game exits while the dialog is open.
        pickerThread.setDaemon(true);
        pickerThread.start();
    }

    /**
     * Case-insensitive suffix match against IMAGE_EXTENSIONS; null names are rejected.
     */
    private static boolean isSupportedImageName(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : IMAGE_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to BASE_UI_SCALE when no window exists.
     */
    private static float resolveMenuScale(class_310 mc) {
        if (mc == null || mc.method_22683() == null) {
            return BASE_UI_SCALE;
        }
        return resolveMenuScale(mc.method_22683().method_4489(), mc.method_22683().method_4506());
    }

    /**
     * Example: 1920x1080 gives width fit 5.33 and height fit 4.32, so the scale is 4; 1280x720
     * gives 3.56 and 2.88, so 2.88; the result is bounded by method_15363 to 0.75..4.
     */
    private static float resolveMenuScale(int framebufferWidth, int framebufferHeight) {
        if (framebufferWidth <= 0 || framebufferHeight <= 0) {
            return BASE_UI_SCALE;
        }
        float widthFit = framebufferWidth / MIN_UI_WIDTH;
        float heightFit = framebufferHeight / MIN_UI_HEIGHT;
        return class_3532.method_15363(Math.min(BASE_UI_SCALE, Math.min(widthFit, heightFit)), 0.75f, BASE_UI_SCALE);
    }

    /**
     * Progress is bounded to 0..1 first, so results stay between from and to.
     */
    private static float lerp(float from, float to, float progress) {
        return from + (to - from) * class_3532.method_15363(progress, 0.0f, 1.0f);
    }

    /**
     * Eases in and out: 0.25 maps to 0.15625, 0.5 stays 0.5, and 1 stays 1.
     */
    private static float smoothstep(float value) {
        float t = class_3532.method_15363(value, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    @Environment(EnvType.CLIENT)
    private static final class MenuButton {
        private final String label;
        private final Runnable action;
        private float x;
        private float y;
        private float width;
        private float height;
        private float hoverProgress;

        private MenuButton(String label, Runnable action) {
            this.label = label;
            this.action = action;
        }

        private void setBounds(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width
                && mouseY >= this.y && mouseY <= this.y + this.height;
        }

        /**
         * Moves hoverProgress toward 0 or 1 through method_16439 with weight delta * 11 (bounded
         * to 1), then snaps to the target within 0.001; at 60 fps the weight is about 0.18.
         */
        private void updateHover(boolean hovered, float delta) {
            float target = hovered ? 1.0f : 0.0f;
            this.hoverProgress = class_3532.method_16439(class_3532.method_15363(delta * 11.0f, 0.0f, 1.0f), this.hoverProgress, target);
            if (Math.abs(this.hoverProgress - target) < 0.001f) {
                this.hoverProgress = target;
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class IconButton {
        private final int iconCodepoint;
        private final Runnable action;
        private float x;
        private float y;
        private float width;
        private float height;
        private float hoverProgress;

        private IconButton(int iconCodepoint, Runnable action) {
            this.iconCodepoint = iconCodepoint;
            this.action = action;
        }

        private void setBounds(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width
                && mouseY >= this.y && mouseY <= this.y + this.height;
        }

        /**
         * Uses the same easing weight as MenuButton.updateHover, so icons and menu buttons animate
         * at the same speed.
         */
        private void updateHover(boolean hovered, float delta) {
            float target = hovered ? 1.0f : 0.0f;
            this.hoverProgress = class_3532.method_16439(class_3532.method_15363(delta * 11.0f, 0.0f, 1.0f), this.hoverProgress, target);
            if (Math.abs(this.hoverProgress - target) < 0.001f) {
                this.hoverProgress = target;
            }
        }
    }
}
