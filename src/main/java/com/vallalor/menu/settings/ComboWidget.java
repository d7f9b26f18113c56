/*
 * Shows a string setting as a row with a field holding the current option and an arrow glyph, and
 * a dropdown list that opens under the field. layout recomputes the list rectangle from the option
 * count, up to five rows tall, and clamps popupScroll to it. Opening scrolls the selected option
 * toward the middle. While the list is open, every click goes through handleOverlayClick, which
 * stores the option under a left click and closes the list in all cases. indexAt turns a y
 * coordinate into an option index through popupScroll, and both hover and clicks use it. open and
 * openAnimator together decide isBlockingInteractions.
 */
package com.vallalor.menu.settings;

import com.vallalor.menu.GlassTheme;
import com.vallalor.menu.settings.WidgetSupport.Rect;
import com.vallalor.module.Module;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.Setting;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;

import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A dropdown: a left click on the field opens the option list drawn above the panel; picking an option closes it. */
@Environment(EnvType.CLIENT)
public final class ComboWidget implements SettingWidget {
    /**
     * The field runs from 50 to 100 below the row top, leaving 16 under it.
     */
    private static final float HEIGHT = 116.0F;
    private static final float FIELD_TOP = 50.0F;
    private static final float FIELD_HEIGHT = 50.0F;
    private static final float FIELD_RADIUS = 14.0F;
    private static final float ITEM_HEIGHT = 44.0F;
    private static final int MAX_VISIBLE_ITEMS = 5;
    private static final float ARROW_SIZE = 22.0F;
    /**
     * Drawn with the ICONS font; the value is below 0x10000, so the (char) cast in render keeps it
     * whole.
     */
    private static final int ARROW_CODEPOINT = 0xE313;

    private final Module module;
    private final PopupOpenContext popupContext;
    private final ComboSetting setting;
    private final SettingValueAccessor<String> accessor;
    private final WidgetSupport.Presence presence = new WidgetSupport.Presence();
    private final SpringFloatAnimator hoverAnimator = WidgetSupport.animator(WidgetSupport.HOVER_SPRING, 0.0F);
    private final SpringFloatAnimator openAnimator = WidgetSupport.animator(WidgetSupport.OPEN_SPRING, 0.0F);
    private Rect bounds = Rect.EMPTY;
    private Rect field = Rect.EMPTY;
    private Rect popup = Rect.EMPTY;
    private boolean hovered;
    private boolean open;
    /**
     * -1 means no option is under the pointer.
     */
    private int hoveredOption = -1;
    /**
     * Pixels scrolled down the list, kept between 0 and the overflow by clampScroll.
     */
    private float popupScroll;

    public ComboWidget(Module module, PopupOpenContext popupContext, ComboSetting setting, SettingValueAccessor<String> accessor) {
        this.module = module;
        this.popupContext = popupContext;
        this.setting = Objects.requireNonNull(setting, "setting");
        this.accessor = Objects.requireNonNull(accessor, "accessor");
    }

    @Override
    public void updateVisibility(boolean visible) {
        presence.update(visible);
        if (!visible && open) {
            close();
        }
    }

    @Override
    public void updateState() {
        // Three levels: full while open, 0.6 on hover, otherwise 0.
        hoverAnimator.setTarget(open ? 1.0F : hovered ? 0.6F : 0.0F);
        openAnimator.setTarget(open ? 1.0F : 0.0F);
    }

    @Override
    public void layout(float panelX, float top, float panelWidth) {
        bounds = new Rect(panelX, top, panelWidth, HEIGHT);
        // Inset 12 on each side; the width never goes negative.
        field = new Rect(panelX + 12.0F, top + FIELD_TOP, Math.max(0.0F, panelWidth - 24.0F), FIELD_HEIGHT);
        // 3 options give 132 pixels and 8 options give 220, the five-row cap. No options give 0,
        // which renderOverlay treats as nothing to draw.
        float popupHeight = ITEM_HEIGHT * Math.min(MAX_VISIBLE_ITEMS, options().size());
        popup = new Rect(field.x(), field.bottom() + 6.0F, field.width(), popupHeight);
        // Reclamped on each layout, since the option count and so the popup height may have
        // changed.
        popupScroll = clampScroll(popupScroll);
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
            WidgetSupport.drawRow(renderer, bounds, setting.getName(), hover * 0.5F, 1.0F);
            renderer.rect(field.x(), field.y(), field.width(), field.height(), FIELD_RADIUS, Color.lerp(GlassTheme.SURFACE_SOFT, GlassTheme.SURFACE_HOVER, hover));
            renderer.rectOutline(field.x(), field.y(), field.width(), field.height(), FIELD_RADIUS, open ? GlassTheme.OUTLINE_ACTIVE : GlassTheme.OUTLINE, 1.0F);
            // 70 pixels are left free for the arrow and padding.
            String current = WidgetSupport.fitText(renderer, FontRegistry.INTER_SEMIBOLD, accessor.get(), WidgetSupport.LABEL_SIZE, field.width() - 70.0F);
            renderer.text(FontRegistry.INTER_SEMIBOLD, field.x() + 18.0F, field.centerY() + 6.0F, WidgetSupport.LABEL_SIZE, current, WidgetSupport.TEXT_PRIMARY, "l");
            renderer.text(FontRegistry.ICONS, field.right() - 28.0F, field.centerY() + FontRegistry.centeredBaselineOffset(FontRegistry.ICONS, ARROW_CODEPOINT, ARROW_SIZE),
                    ARROW_SIZE, Character.toString((char) ARROW_CODEPOINT), WidgetSupport.TEXT_SECONDARY, "c");
        });
    }

    @Override
    public void renderOverlay(Renderer2D renderer, float alphaMultiplier, float expansionProgress) {
        float openProgress = WidgetSupport.clamp01(openAnimator.getValue());
        if (openProgress <= 0.001F || popup.height() <= 0.0F) {
            return;
        }
        float alpha = alphaMultiplier * WidgetSupport.clamp01(expansionProgress) * openProgress;
        // The list unfolds downward from its top edge by scaling only the vertical axis with
        // openProgress.
        renderer.pushScale(1.0F, openProgress, popup.x(), popup.y());
        try {
            WidgetSupport.drawPopupFrame(renderer, popup, 14.0F, alpha);
            // Items scrolled partly out of view are cut at the popup edge.
            renderer.pushClipRect(Math.round(popup.x()), Math.round(popup.y()), Math.round(popup.width()), Math.round(popup.height()));
            try {
                List<String> options = options();
                String selected = accessor.get();
                for (int i = 0; i < options.size(); i++) {
                    // For example, with scroll 88, item 3 sits at popup.y - 88 + 132, which is 44
                    // below the top.
                    float itemY = popup.y() - popupScroll + i * ITEM_HEIGHT;
                    if (itemY + ITEM_HEIGHT < popup.y() || itemY > popup.bottom()) {
                        continue;
                    }
                    boolean isSelected = Objects.equals(options.get(i), selected);
                    // Both selected and hovered rows get a background, and the selected colour
                    // wins when a row is both.
                    if (isSelected || i == hoveredOption) {
                        renderer.rect(popup.x() + 6.0F, itemY + 3.0F, popup.width() - 12.0F, ITEM_HEIGHT - 6.0F, 10.0F,
                                Color.modulateAlpha(isSelected ? GlassTheme.SURFACE_ACTIVE : GlassTheme.SURFACE_HOVER, alpha));
                    }
                    renderer.text(FontRegistry.INTER_SEMIBOLD, popup.x() + 18.0F, itemY + ITEM_HEIGHT * 0.5F + 6.0F, WidgetSupport.VALUE_SIZE + 1.0F,
                            options.get(i), Color.modulateAlpha(isSelected ? WidgetSupport.TEXT_PRIMARY : WidgetSupport.TEXT_SECONDARY, alpha), "l");
                }
            } finally {
                renderer.popClipRect();
            }
        } finally {
            renderer.popScale();
        }
    }

    @Override
    public boolean isBlockingInteractions() {
        return open || openAnimator.getValue() > 0.001F;
    }

    @Override
    public boolean handleOverlayClick(double mouseX, double mouseY, int button) {
        if (!open) {
            return false;
        }
        // Right clicks and clicks outside the list fall through to close without changing the
        // value.
        if (button == 0 && popup.contains(mouseX, mouseY)) {
            int index = indexAt(mouseY);
            if (index >= 0) {
                try {
                    accessor.set(options().get(index));
                } catch (IllegalArgumentException ignored) {
                    // The setting keeps its value.
                }
            }
        }
        // The list closes after every overlay click; the animator then fades it out through
        // updateState.
        close();
        return true;
    }

    @Override
    public boolean handleOverlayScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        if (!open) {
            return false;
        }
        if (popup.contains(mouseX, mouseY)) {
            // One notch scrolls one 44-pixel item; positive vertical moves toward the top.
            popupScroll = clampScroll(popupScroll - (float) vertical * ITEM_HEIGHT);
        }
        // While open, scrolls are consumed even outside the list, so the panel does not scroll
        // under it.
        return true;
    }

    @Override
    public void updateHoverState(double mouseX, double mouseY) {
        hovered = presence.visible() && field.contains(mouseX, mouseY);
        hoveredOption = open && popup.contains(mouseX, mouseY) ? indexAt(mouseY) : -1;
    }

    @Override
    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        if (open) {
            // While open, a click on the row goes to the overlay logic and closes the list.
            return handleOverlayClick(mouseX, mouseY, button);
        }
        if (!presence.visible() || !bounds.contains(mouseX, mouseY)) {
            return false;
        }
        if (button == 2) {
            WidgetSupport.openBindPopup(popupContext, module, setting, mouseX, mouseY, accessor.get());
            return true;
        }
        // A setting with no options never opens.
        if (button == 0 && field.contains(mouseX, mouseY) && !options().isEmpty()) {
            open = true;
            int selected = options().indexOf(accessor.get());
            // This centres the selected row: index 6 gives (6 - 2) * 44 = 176, which with 8
            // options clamps to 132 (352 - 220). The clamp uses the popup height from the last
            // layout.
            popupScroll = clampScroll(selected < 0 ? 0.0F : (selected - MAX_VISIBLE_ITEMS / 2) * ITEM_HEIGHT);
            return true;
        }
        // Left clicks elsewhere on the row are consumed; other buttons are not.
        return button == 0;
    }

    @Override
    public void collapse() {
        open = false;
        hoveredOption = -1;
        // Snapping skips the fade, unlike close().
        openAnimator.snapTo(0.0F);
    }

    @Override
    public Setting<?> getSetting() {
        return setting;
    }

    private void close() {
        open = false;
        hoveredOption = -1;
    }

    private List<String> options() {
        return setting.getOptions();
    }

    private int indexAt(double mouseY) {
        // For example, a pointer 10 below the top with scroll 132 gives floor(142 / 44) = 3.
        int index = (int) Math.floor((mouseY - popup.y() + popupScroll) / ITEM_HEIGHT);
        return index >= 0 && index < options().size() ? index : -1;
    }

    private float clampScroll(float value) {
        // The overflow is the full list height minus the visible height, and it is 0 when every
        // option fits.
        float max = Math.max(0.0F, options().size() * ITEM_HEIGHT - popup.height());
        return Math.max(0.0F, Math.min(max, value));
    }
}
