/*
 * Shows the colour setting as a row with its hex value and a swatch, and edits it through a popup
 * with a saturation/brightness square, a hue bar and an alpha bar. A left click anywhere on the
 * row places the popup by the swatch and registers it with ColorPickerPopupManager, which closes
 * any other open popup. While the popup is open, a press chooses which handle to drag, and
 * updateHoverState keeps applying that drag each frame for as long as the left button is held.
 * Every edit builds a new ColorValue and writes it through the accessor. The inner rectangles are
 * recomputed from popup on every call, so moving popup moves all of them.
 */
package com.vallalor.menu.settings;

import com.vallalor.menu.GlassTheme;
import com.vallalor.menu.settings.WidgetSupport.Rect;
import com.vallalor.module.Module;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ColorSetting.ColorValue;
import com.vallalor.module.setting.Setting;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;

import java.util.Locale;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * A row with the colour's swatch; a click on it opens a picker popup for hue, saturation, brightness and alpha, whose
 * handles follow the held mouse button. A click outside the popup closes it. In the menu the popup is drawn by
 * {@link ColorPickerPopupManager}; the chat colour picker draws it itself through renderPopupContents.
 */
@Environment(EnvType.CLIENT)
public final class ColorPickerWidget implements SettingWidget {
    /**
     * The swatch is centred in this height: (58 - 26) / 2 puts it 16 below the row top.
     */
    private static final float HEIGHT = 58.0F;
    private static final float SWATCH_WIDTH = 46.0F;
    private static final float SWATCH_HEIGHT = 26.0F;
    /**
     * Derived layout: the square runs from 14 to 164, the hue bar from 178 to 192, the alpha bar
     * from 206 to 220, and the 40-pixel preview from 234 to 274, which leaves 10 at the bottom of
     * the 284.
     */
    private static final float POPUP_WIDTH = 276.0F;
    private static final float POPUP_HEIGHT = 284.0F;
    private static final float POPUP_PADDING = 14.0F;
    private static final float POPUP_RADIUS = 16.0F;
    private static final float BAR_HEIGHT = 14.0F;

    private final Module module;
    /**
     * Only used to open the bind popup on a middle click.
     */
    private final PopupOpenContext popupContext;
    private final ColorSetting setting;
    /**
     * Every read and write of the colour goes through this; color() replaces a null read with the
     * setting's default.
     */
    private final SettingValueAccessor<ColorValue> accessor;
    private final String label;
    private final WidgetSupport.Presence presence = new WidgetSupport.Presence();
    private final SpringFloatAnimator hoverAnimator = WidgetSupport.animator(WidgetSupport.HOVER_SPRING, 0.0F);
    /**
     * Drives the popup's fade and scale; its value staying above 0.001 keeps
     * isBlockingInteractions true after open is cleared.
     */
    private final SpringFloatAnimator openAnimator = WidgetSupport.animator(WidgetSupport.OPEN_SPRING, 0.0F);
    private Rect bounds = Rect.EMPTY;
    private Rect swatch = Rect.EMPTY;
    /**
     * Set by handleMouseClick or openAt; svArea, hueBar and alphaBar are all placed relative to
     * it.
     */
    private Rect popup = Rect.EMPTY;
    private float popupLayoutScale = 1.0F;
    private boolean hovered;
    private boolean open;
    /**
     * Chosen on a left press inside the popup and cleared on release, on close or on collapse.
     */
    private Handle dragging = Handle.NONE;

    public ColorPickerWidget(Module module, PopupOpenContext popupContext, ColorSetting setting, SettingValueAccessor<ColorValue> accessor) {
        this(module, popupContext, setting, accessor, setting.getName());
    }

    public ColorPickerWidget(Module module, PopupOpenContext popupContext, ColorSetting setting, SettingValueAccessor<ColorValue> accessor, String label) {
        this.module = module;
        this.popupContext = popupContext;
        this.setting = Objects.requireNonNull(setting, "setting");
        this.accessor = Objects.requireNonNull(accessor, "accessor");
        this.label = label == null ? setting.getName() : label;
    }

    public void setPopupLayoutScale(float scale) {
        // Zero, negative, NaN or infinite scales fall back to 1, because clampToWindow divides by
        // this value.
        popupLayoutScale = scale > 0.0F && Float.isFinite(scale) ? scale : 1.0F;
    }

    /** Opens the popup at a point (the chat picker's framebuffer pixels), kept inside the window. */
    public void openAt(double x, double y) {
        // Unlike handleMouseClick, this does not register the widget with ColorPickerPopupManager,
        // so the caller must draw it through renderPopupContents.
        popup = clampToWindow((float) x, (float) y);
        open = true;
    }

    public void closeOverlay() {
        open = false;
        // Only the animation target changes, so the popup fades out rather than vanishing, and the
        // manager drops it once the fade ends. Clearing dragging stops a drag even if the button
        // is still held.
        openAnimator.setTarget(0.0F);
        dragging = Handle.NONE;
    }

    @Override
    public void updateVisibility(boolean visible) {
        presence.update(visible);
        if (!visible && open) {
            closeOverlay();
        }
    }

    @Override
    public void updateState() {
        // The row stays fully highlighted while its popup is open, even when the pointer has left
        // it.
        hoverAnimator.setTarget(hovered || open ? 1.0F : 0.0F);
        openAnimator.setTarget(open ? 1.0F : 0.0F);
    }

    @Override
    public void layout(float panelX, float top, float panelWidth) {
        bounds = new Rect(panelX, top, panelWidth, HEIGHT);
        // Right-aligned inside ROW_PADDING and centred vertically.
        swatch = new Rect(bounds.right() - WidgetSupport.ROW_PADDING - SWATCH_WIDTH, top + (HEIGHT - SWATCH_HEIGHT) * 0.5F, SWATCH_WIDTH, SWATCH_HEIGHT);
    }

    @Override
    public float getHeight() {
        return HEIGHT;
    }

    @Override
    public float getCurrentHeight() {
        return presence.height(HEIGHT);
    }

    @Override
    public void render(Renderer2D renderer, float alphaMultiplier, float expansionProgress, float scrollOffset) {
        presence.render(renderer, bounds, alphaMultiplier * WidgetSupport.clamp01(expansionProgress), () -> {
            float hover = WidgetSupport.clamp01(hoverAnimator.getValue());
            WidgetSupport.drawRow(renderer, bounds, label, hover, 1.0F);
            int argb = color().toRgba();
            // The hex text is right-aligned 12 pixels left of the swatch.
            renderer.text(FontRegistry.INTER_MEDIUM, swatch.x() - 12.0F, bounds.y() + 34.0F, WidgetSupport.VALUE_SIZE, hex(argb),
                    Color.lerp(WidgetSupport.TEXT_MUTED, WidgetSupport.TEXT_PRIMARY, hover), "r");
            renderer.rect(swatch.x(), swatch.y(), swatch.width(), swatch.height(), 9.0F, argb);
            renderer.rectOutline(swatch.x(), swatch.y(), swatch.width(), swatch.height(), 9.0F, GlassTheme.OUTLINE_ACTIVE, 1.0F);
        });
    }

    /** Draws the popup (nothing once it has closed). */
    public void renderPopupContents(Renderer2D renderer, float alphaMultiplier, float expansionProgress) {
        float progress = WidgetSupport.clamp01(openAnimator.getValue());
        // Drawing continues during the closing fade and stops only once the popup is both closed
        // and faded out.
        if (!open && progress <= 0.001F) {
            return;
        }
        // While the popup is open, it is drawn at no less than 0.35 opacity, so it is visible from
        // the first frame. For example, progress 0.1 gives 0.35 while the popup is open, but only
        // 0.1 while it is closing.
        float alpha = alphaMultiplier * WidgetSupport.clamp01(expansionProgress) * Math.max(progress, open ? 0.35F : 0.0F);
        ColorValue value = color();
        renderer.pushAlpha(alpha);
        // The popup grows from 94% to 100% about its top-left corner as progress goes from 0 to 1.
        renderer.pushScale(0.94F + 0.06F * progress, popup.x(), popup.y());
        try {
            WidgetSupport.drawPopupFrame(renderer, popup, POPUP_RADIUS, 1.0F);
            Rect sv = svArea();
            // The base is the pure hue at full saturation and brightness, with two gradients drawn
            // over it.
            int hueColor = ColorValue.ofHsba(value.hue(), 1.0F, 1.0F, 1.0F).toRgba();
            renderer.rect(sv.x(), sv.y(), sv.width(), sv.height(), 8.0F, hueColor);
            renderer.gradient(sv.x(), sv.y(), sv.width(), sv.height(), 8.0F, 0xFFFFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0xFFFFFFFF);
            renderer.gradient(sv.x(), sv.y(), sv.width(), sv.height(), 8.0F, 0x00000000, 0x00000000, 0xFF000000, 0xFF000000);
            // The 12-pixel handle is centred at saturation times width and (1 - brightness) times
            // height. For example, s 0.5 and b 0.25 on the 248x150 square give offsets 124 and
            // 112.5, before the 6-pixel centring.
            drawHandle(renderer, sv.x() + value.saturation() * sv.width() - 6.0F, sv.y() + (1.0F - value.brightness()) * sv.height() - 6.0F, 12.0F);

            Rect hue = hueBar();
            // The hue bar is drawn as six gradients, each from hue i/6 to (i+1)/6, and each is
            // widened by half a pixel so neighbours overlap.
            for (int i = 0; i < 6; i++) {
                int from = ColorValue.ofHsba(i / 6.0F, 1.0F, 1.0F, 1.0F).toRgba();
                int to = ColorValue.ofHsba((i + 1) / 6.0F, 1.0F, 1.0F, 1.0F).toRgba();
                float segment = hue.width() / 6.0F;
                renderer.gradient(hue.x() + segment * i, hue.y(), segment + 0.5F, hue.height(), from, to, to, from);
            }
            drawHandle(renderer, hue.x() + value.hue() * hue.width() - 3.0F, hue.y() - 2.0F, 6.0F, hue.height() + 4.0F);

            Rect alphaBar = alphaBar();
            // The alpha byte is forced to FF. The gradient then runs from the same RGB at zero
            // alpha to fully opaque, over a SURFACE_ACTIVE base.
            int opaque = value.toRgba() | 0xFF000000;
            renderer.rect(alphaBar.x(), alphaBar.y(), alphaBar.width(), alphaBar.height(), 4.0F, GlassTheme.SURFACE_ACTIVE);
            renderer.gradient(alphaBar.x(), alphaBar.y(), alphaBar.width(), alphaBar.height(), 4.0F, opaque & 0xFFFFFF, opaque, opaque, opaque & 0xFFFFFF);
            drawHandle(renderer, alphaBar.x() + value.alpha() * alphaBar.width() - 3.0F, alphaBar.y() - 2.0F, 6.0F, alphaBar.height() + 4.0F);

            // The preview row starts 14 below the alpha bar, at 234 from the popup top.
            float rowY = alphaBar.bottom() + 14.0F;
            renderer.rect(sv.x(), rowY, 40.0F, 40.0F, 10.0F, value.toRgba());
            renderer.rectOutline(sv.x(), rowY, 40.0F, 40.0F, 10.0F, GlassTheme.OUTLINE_ACTIVE, 1.0F);
            renderer.text(FontRegistry.INTER_SEMIBOLD, sv.x() + 54.0F, rowY + 17.0F, 16.0F, label, WidgetSupport.TEXT_PRIMARY, "l");
            renderer.text(FontRegistry.INTER_MEDIUM, sv.x() + 54.0F, rowY + 36.0F, 14.0F, hex(value.toRgba()), WidgetSupport.TEXT_MUTED, "l");
        } finally {
            renderer.popScale();
            renderer.popAlpha();
        }
    }

    @Override
    public boolean isBlockingInteractions() {
        return open || openAnimator.getValue() > 0.001F;
    }

    @Override
    public boolean handleOverlayClick(double mouseX, double mouseY, int button) {
        // Once closed, the popup takes no clicks even while it is still fading.
        if (!open) {
            return false;
        }
        // The outside click is consumed so that the panel underneath does not also react to it.
        if (!popup.contains(mouseX, mouseY)) {
            closeOverlay();
            return true;
        }
        if (button == 0) {
            // The square is tested exactly and the bars with their grown margins. The grown hue
            // bar (173 to 197) and the grown alpha bar (201 to 225) do not overlap each other or
            // the square (14 to 164).
            dragging = svArea().contains(mouseX, mouseY) ? Handle.SATURATION_BRIGHTNESS
                    : grown(hueBar()).contains(mouseX, mouseY) ? Handle.HUE
                    : grown(alphaBar()).contains(mouseX, mouseY) ? Handle.ALPHA : Handle.NONE;
            // Applies the value at the press point at once; Handle.NONE changes nothing.
            drag(mouseX, mouseY);
        }
        // Any click inside the popup is consumed, including right and middle clicks.
        return true;
    }

    @Override
    public boolean handleOverlayScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        if (!open || !popup.contains(mouseX, mouseY)) {
            return false;
        }
        ColorValue value = color();
        // One scroll notch moves hue or alpha by 0.01. Scrolling over the square changes nothing,
        // but the scroll is still consumed.
        float step = (float) vertical * 0.01F;
        if (grown(hueBar()).contains(mouseX, mouseY)) {
            store(ColorValue.ofHsba(value.hue() + step, value.saturation(), value.brightness(), value.alpha()));
        } else if (grown(alphaBar()).contains(mouseX, mouseY)) {
            store(ColorValue.ofHsba(value.hue(), value.saturation(), value.brightness(), value.alpha() + step));
        }
        return true;
    }

    @Override
    public void updateHoverState(double mouseX, double mouseY) {
        hovered = presence.visible() && bounds.contains(mouseX, mouseY);
        if (dragging == Handle.NONE) {
            return;
        }
        // Drags have no release event here; each hover update polls the left button and ends the
        // drag when it is up.
        if (!WidgetSupport.isMouseButtonDown(GLFW.GLFW_MOUSE_BUTTON_LEFT)) {
            dragging = Handle.NONE;
        } else if (mouseX >= 0.0D) {
            drag(mouseX, mouseY);
        }
    }

    @Override
    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        // While open, a click on the row itself goes to the popup logic and therefore closes the
        // popup.
        if (open) {
            return handleOverlayClick(mouseX, mouseY, button);
        }
        if (!presence.visible() || !bounds.contains(mouseX, mouseY)) {
            return false;
        }
        if (button == 2) {
            WidgetSupport.openBindPopup(popupContext, module, setting, mouseX, mouseY, color());
            return true;
        }
        if (button == 0) {
            // First try the popup with its right edge on the swatch's right edge and 8 below the
            // swatch. If clamping pushed it up past the swatch bottom, there was no room, so place
            // it 8 above the swatch instead. For example, with scale 1 and height 1080, a swatch
            // bottom of 900 clamps y 908 to 796, so the popup goes above.
            Rect below = clampToWindow(swatch.right() - POPUP_WIDTH, swatch.bottom() + 8.0F);
            popup = below.y() < swatch.bottom() ? clampToWindow(swatch.right() - POPUP_WIDTH, swatch.y() - 8.0F - POPUP_HEIGHT) : below;
            open = true;
            ColorPickerPopupManager.getInstance().open(this);
        }
        // Right clicks on the row are not consumed.
        return button == 0;
    }

    @Override
    public void collapse() {
        // Snapping skips the fade, and close() lets the manager forget the widget now rather than
        // when the animation ends.
        closeOverlay();
        openAnimator.snapTo(0.0F);
        ColorPickerPopupManager.getInstance().close(this);
    }

    @Override
    public Setting<?> getSetting() {
        return setting;
    }

    private void drag(double mouseX, double mouseY) {
        ColorValue value = color();
        switch (dragging) {
            case SATURATION_BRIGHTNESS -> {
                Rect sv = svArea();
                // The x fraction becomes saturation, and the inverted y fraction becomes
                // brightness, so the top edge is brightness 1.
                store(ColorValue.ofHsba(value.hue(), fraction(mouseX, sv.x(), sv.width()), 1.0F - fraction(mouseY, sv.y(), sv.height()), value.alpha()));
            }
            // The cap keeps a stored hue below 1.0 even at the bar's right end.
            case HUE -> store(ColorValue.ofHsba(Math.min(0.9999F, fraction(mouseX, hueBar().x(), hueBar().width())), value.saturation(), value.brightness(), value.alpha()));
            case ALPHA -> store(ColorValue.ofHsba(value.hue(), value.saturation(), value.brightness(), fraction(mouseX, alphaBar().x(), alphaBar().width())));
            default -> {
            }
        }
    }

    private void store(ColorValue value) {
        try {
            // A value the accessor rejects with IllegalArgumentException is dropped.
            accessor.set(value);
        } catch (IllegalArgumentException ignored) {
            // The setting keeps its value.
        }
    }

    private ColorValue color() {
        ColorValue value = accessor.get();
        return value == null ? setting.getDefaultValue() : value;
    }

    private Rect svArea() {
        return new Rect(popup.x() + POPUP_PADDING, popup.y() + POPUP_PADDING, POPUP_WIDTH - POPUP_PADDING * 2.0F, 150.0F);
    }

    private Rect hueBar() {
        return new Rect(popup.x() + POPUP_PADDING, svArea().bottom() + 14.0F, POPUP_WIDTH - POPUP_PADDING * 2.0F, BAR_HEIGHT);
    }

    private Rect alphaBar() {
        return new Rect(popup.x() + POPUP_PADDING, hueBar().bottom() + 14.0F, POPUP_WIDTH - POPUP_PADDING * 2.0F, BAR_HEIGHT);
    }

    /** A bar with room above and below, so its handle is easy to catch. */
    private static Rect grown(Rect bar) {
        // Adds 4 on each side and 5 above and below, so a 14-pixel bar becomes 24 tall.
        return new Rect(bar.x() - 4.0F, bar.y() - 5.0F, bar.width() + 8.0F, bar.height() + 10.0F);
    }

    /** The popup at (x, y), moved inside the window as seen in layout coordinates (the menu scales about the centre). */
    private Rect clampToWindow(float x, float y) {
        class_310 client = class_310.method_1551();
        // Without a client or window, the popup is placed unclamped.
        if (client == null || client.method_22683() == null) {
            return new Rect(x, y, POPUP_WIDTH, POPUP_HEIGHT);
        }
        float width = client.method_22683().method_4489();
        float height = client.method_22683().method_4506();
        // The visible area in layout coordinates is the window shrunk about its centre by
        // popupLayoutScale. For example, width 1920 at scale 2 gives minX 480 and maxX 1164 (1440
        // - 276).
        float minX = width * 0.5F - width * 0.5F / popupLayoutScale;
        float minY = height * 0.5F - height * 0.5F / popupLayoutScale;
        float maxX = width * 0.5F + width * 0.5F / popupLayoutScale - POPUP_WIDTH;
        float maxY = height * 0.5F + height * 0.5F / popupLayoutScale - POPUP_HEIGHT;
        // The max is applied last, so if the popup is larger than the area, its left and top edges
        // stay visible.
        return new Rect(Math.max(minX, Math.min(maxX, x)), Math.max(minY, Math.min(maxY, y)), POPUP_WIDTH, POPUP_HEIGHT);
    }

    private static float fraction(double value, float start, float length) {
        // A zero length gives 0 instead of dividing. For example, value 200, start 100 and length
        // 248 give 0.403, and anything past the ends clamps to 0 or 1.
        return length <= 0.0F ? 0.0F : WidgetSupport.clamp01((float) ((value - start) / length));
    }

    private static void drawHandle(Renderer2D renderer, float x, float y, float size) {
        drawHandle(renderer, x, y, size, size);
    }

    private static void drawHandle(Renderer2D renderer, float x, float y, float width, float height) {
        // The radius is half the smaller side, so a square handle is a circle and a bar handle a
        // pill. The translucent black outline sits one pixel outside the white ring.
        float radius = Math.min(width, height) * 0.5F;
        renderer.rectOutline(x - 1.0F, y - 1.0F, width + 2.0F, height + 2.0F, radius + 1.0F, 0x80000000, 1.0F);
        renderer.rectOutline(x, y, width, height, radius, 0xFFFFFFFF, 2.0F);
    }

    private static String hex(int argb) {
        // Eight uppercase hex digits in ARGB order; Locale.ROOT keeps the digits unaffected by the
        // user's locale.
        return String.format(Locale.ROOT, "#%08X", argb);
    }

    @Environment(EnvType.CLIENT)
    private enum Handle {
        NONE,
        SATURATION_BRIGHTNESS,
        HUE,
        ALPHA
    }
}
