/*
 * Edits an ordered list of shown option names, one line per entry, each with Shown/Hidden, Up and
 * Down buttons. lines builds the display order from the accessor's list followed by options
 * missing from it. Line i counts as shown exactly when i is below the shown list's size, which
 * relies on that ordering. A left click copies the shown list, changes it for the button that was
 * hit, and passes it to the accessor; a refused list leaves the value untouched. The mouse
 * position recorded by updateHoverState drives both the row highlight and per-line hover in
 * render.
 */
package com.vallalor.menu.settings;

import com.vallalor.menu.GlassTheme;
import com.vallalor.menu.settings.WidgetSupport.Rect;
import com.vallalor.module.Module;
import com.vallalor.module.setting.SequenceSetting;
import com.vallalor.module.setting.Setting;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.Colors;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Every option as a line: the shown ones in their order, then the hidden ones. Each line shows or hides its entry and
 * moves a shown entry up or down.
 */
@Environment(EnvType.CLIENT)
public final class SequenceWidget implements SettingWidget {
    private static final float HEADER_HEIGHT = 50.0F;
    private static final float LINE_HEIGHT = 40.0F;
    private static final float LINE_GAP = 6.0F;
    private static final float BUTTON_WIDTH = 58.0F;
    private static final float TOGGLE_WIDTH = 84.0F;

    private final Module module;
    private final PopupOpenContext popupContext;
    private final SequenceSetting setting;
    private final SettingValueAccessor<List<String>> accessor;
    private final WidgetSupport.Presence presence = new WidgetSupport.Presence();
    private final SpringFloatAnimator hoverAnimator = WidgetSupport.animator(WidgetSupport.HOVER_SPRING, 0.0F);
    private Rect bounds = Rect.EMPTY;
    /**
     * -1 until the first hover update, so nothing is highlighted before then.
     */
    private double mouseX = -1.0D;
    private double mouseY = -1.0D;

    public SequenceWidget(Module module, PopupOpenContext popupContext, SequenceSetting setting, SettingValueAccessor<List<String>> accessor) {
        this.module = module;
        this.popupContext = popupContext;
        this.setting = Objects.requireNonNull(setting, "setting");
        this.accessor = Objects.requireNonNull(accessor, "accessor");
    }

    @Override
    public void updateVisibility(boolean visible) {
        presence.update(visible);
    }

    @Override
    public void updateState() {
        hoverAnimator.setTarget(presence.visible() && bounds.contains(mouseX, mouseY) ? 1.0F : 0.0F);
    }

    @Override
    public void layout(float panelX, float top, float panelWidth) {
        bounds = new Rect(panelX, top, panelWidth, getHeight());
    }

    @Override
    public float getHeight() {
        // One line per option: 4 options give 50 + 4*46 + 10 = 244.
        return HEADER_HEIGHT + setting.getOptions().size() * (LINE_HEIGHT + LINE_GAP) + 10.0F;
    }

    @Override
    public float getCurrentHeight() {
        return presence.height(getHeight());
    }

    @Override
    public void render(Renderer2D renderer, float alphaMultiplier, float expansionProgress, float scrollOffset) {
        presence.render(renderer, bounds, alphaMultiplier * WidgetSupport.clamp01(expansionProgress), () -> {
            WidgetSupport.drawRow(renderer, bounds, setting.getName(), WidgetSupport.clamp01(hoverAnimator.getValue()) * 0.5F, 1.0F);
            List<String> shown = shown();
            List<String> lines = lines();
            int accent = Colors.getClientPrimary();
            for (int i = 0; i < lines.size(); i++) {
                Rect line = line(i);
                // Valid because lines begins with the shown entries, in order.
                boolean visible = i < shown.size();
                renderer.rect(line.x(), line.y(), line.width(), line.height(), 12.0F, line.contains(mouseX, mouseY) ? GlassTheme.SURFACE_HOVER : GlassTheme.SURFACE_SOFT);
                // Only shown entries get a position number, starting at 1.
                String label = (visible ? (i + 1) + ". " : "") + lines.get(i);
                renderer.text(FontRegistry.INTER_MEDIUM, line.x() + 14.0F, line.centerY() + 5.5F, WidgetSupport.VALUE_SIZE, label,
                        visible ? WidgetSupport.TEXT_PRIMARY : WidgetSupport.TEXT_MUTED, "l");
                drawButton(renderer, toggleButton(line), visible ? "Shown" : "Hidden", visible ? Color.getRGB(accent, 0.55D) : GlassTheme.SURFACE);
                if (visible) {
                    // Up is dimmed on the first shown line and Down on the last. The buttons still
                    // hit-test there, but the index checks in handleMouseClick make them do
                    // nothing.
                    drawButton(renderer, upButton(line), "Up", i > 0 ? GlassTheme.SURFACE_HOVER : GlassTheme.SURFACE);
                    drawButton(renderer, downButton(line), "Down", i < shown.size() - 1 ? GlassTheme.SURFACE_HOVER : GlassTheme.SURFACE);
                }
            }
        });
    }

    @Override
    public void updateHoverState(double mouseX, double mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    @Override
    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        if (!presence.visible() || !bounds.contains(mouseX, mouseY)) {
            return false;
        }
        if (button == 2) {
            WidgetSupport.openBindPopup(popupContext, module, setting, mouseX, mouseY, shown());
            return true;
        }
        // Other buttons pass through; left clicks anywhere in the row are consumed, even ones that
        // miss a button.
        if (button != 0) {
            return false;
        }
        // Copied so the accessor's list is not changed in place.
        List<String> shown = new ArrayList<>(shown());
        List<String> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            Rect line = line(i);
            String entry = lines.get(i);
            boolean visible = i < shown.size();
            if (toggleButton(line).contains(mouseX, mouseY)) {
                if (visible) {
                    // Removing a shown entry moves it to the hidden part; showing a hidden entry
                    // appends it to the end of the shown order.
                    shown.remove(entry);
                } else {
                    shown.add(entry);
                }
            } else if (visible && upButton(line).contains(mouseX, mouseY) && i > 0) {
                // Swaps with the entry before: for shown [a, b, c], Up on b gives [b, a, c].
                shown.add(i - 1, shown.remove(i));
            } else if (visible && downButton(line).contains(mouseX, mouseY) && i < shown.size() - 1) {
                shown.add(i + 1, shown.remove(i));
            } else {
                // Lines whose buttons were missed are skipped, so a click makes at most one
                // change.
                continue;
            }
            try {
                accessor.set(shown);
            } catch (IllegalArgumentException ignored) {
                // The setting keeps its value.
            }
            return true;
        }
        return true;
    }

    @Override
    public Setting<?> getSetting() {
        return setting;
    }

    private List<String> shown() {
        List<String> value = accessor.get();
        return value == null ? List.of() : value;
    }

    /** The shown entries in their order, then the hidden ones in option order. */
    private List<String> lines() {
        List<String> lines = new ArrayList<>(shown());
        for (String option : setting.getOptions()) {
            // Hidden options keep their order from getOptions.
            if (!lines.contains(option)) {
                lines.add(option);
            }
        }
        return lines;
    }

    private Rect line(int index) {
        // Lines are inset 12 on each side and stacked every 46 below the 50-high header.
        return new Rect(bounds.x() + 12.0F, bounds.y() + HEADER_HEIGHT + index * (LINE_HEIGHT + LINE_GAP), Math.max(0.0F, bounds.width() - 24.0F), LINE_HEIGHT);
    }

    private static Rect toggleButton(Rect line) {
        // Right-aligned: the toggle ends 6 from the line's right edge, Down sits 8 left of it, and
        // Up sits 6 left of Down. With a right edge at 600, the toggle spans 510–594, Down 444–502
        // and Up 380–438.
        return new Rect(line.right() - 6.0F - TOGGLE_WIDTH, line.y() + 5.0F, TOGGLE_WIDTH, line.height() - 10.0F);
    }

    private static Rect downButton(Rect line) {
        return new Rect(toggleButton(line).x() - 8.0F - BUTTON_WIDTH, line.y() + 5.0F, BUTTON_WIDTH, line.height() - 10.0F);
    }

    private static Rect upButton(Rect line) {
        return new Rect(downButton(line).x() - 6.0F - BUTTON_WIDTH, line.y() + 5.0F, BUTTON_WIDTH, line.height() - 10.0F);
    }

    private static void drawButton(Renderer2D renderer, Rect button, String label, int fill) {
        renderer.rect(button.x(), button.y(), button.width(), button.height(), 10.0F, fill);
        renderer.rectOutline(button.x(), button.y(), button.width(), button.height(), 10.0F, GlassTheme.OUTLINE, 1.0F);
        renderer.text(FontRegistry.INTER_SEMIBOLD, button.centerX(), button.centerY() + 5.0F, 14.0F, label, WidgetSupport.TEXT_PRIMARY, "c");
    }
}
