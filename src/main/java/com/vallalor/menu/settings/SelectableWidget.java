/*
 * Edits a set of chosen option names, drawn as a grid of chips under the label row. layout picks a
 * column count from the panel width and fixes the chip width, and chip and chipAt map an option
 * index to a cell and back, so render, hover and clicks share one geometry. A left click on a chip
 * copies the selection into a LinkedHashSet, removes or appends that option, and hands the new set
 * to the accessor; a refusal leaves the value unchanged. A middle click on the row opens the bind
 * popup seeded with the current selection.
 */
package com.vallalor.menu.settings;

import com.vallalor.menu.GlassTheme;
import com.vallalor.menu.settings.WidgetSupport.Rect;
import com.vallalor.module.Module;
import com.vallalor.module.setting.SelectableSetting;
import com.vallalor.module.setting.Setting;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.Colors;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The options as chips in a grid; a left click adds or removes one, keeping the order they were chosen in. */
@Environment(EnvType.CLIENT)
public final class SelectableWidget implements SettingWidget {
    private static final float HEADER_HEIGHT = 50.0F;
    private static final float CHIP_HEIGHT = 38.0F;
    private static final float CHIP_GAP = 8.0F;
    private static final float CHIP_MIN_WIDTH = 150.0F;

    private final Module module;
    private final PopupOpenContext popupContext;
    private final SelectableSetting setting;
    private final SettingValueAccessor<Set<String>> accessor;
    private final WidgetSupport.Presence presence = new WidgetSupport.Presence();
    private final SpringFloatAnimator hoverAnimator = WidgetSupport.animator(WidgetSupport.HOVER_SPRING, 0.0F);
    private Rect bounds = Rect.EMPTY;
    /**
     * Default until the first layout; getHeight reads it, so heights asked for before layout
     * assume 3 columns.
     */
    private int columns = 3;
    private float chipWidth;
    /**
     * Index into getOptions, or -1 when no chip is under the mouse.
     */
    private int hoveredChip = -1;

    public SelectableWidget(Module module, PopupOpenContext popupContext, SelectableSetting setting, SettingValueAccessor<Set<String>> accessor) {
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
        // The row highlight follows chip hover only, not hover over the whole row.
        hoverAnimator.setTarget(hoveredChip >= 0 ? 1.0F : 0.0F);
    }

    @Override
    public void layout(float panelX, float top, float panelWidth) {
        float inner = Math.max(0.0F, panelWidth - WidgetSupport.ROW_PADDING * 2.0F);
        // Fits as many 150-wide chips with 8 gaps as the width allows, at least one. For inner
        // 500: 508/158 = 3.2, giving 3 columns and chipWidth (500-16)/3 ≈ 161.3.
        columns = Math.max(1, (int) ((inner + CHIP_GAP) / (CHIP_MIN_WIDTH + CHIP_GAP)));
        chipWidth = (inner - CHIP_GAP * (columns - 1)) / columns;
        // Height is taken after columns is set, so the row count matches this layout.
        bounds = new Rect(panelX, top, panelWidth, getHeight());
    }

    @Override
    public float getHeight() {
        // Ceiling division: 7 options in 3 columns give 3 rows, so the height is 50 + 3*46 + 10 =
        // 198.
        int rows = (setting.getOptions().size() + columns - 1) / columns;
        return HEADER_HEIGHT + rows * (CHIP_HEIGHT + CHIP_GAP) + 10.0F;
    }

    @Override
    public float getCurrentHeight() {
        return presence.height(getHeight());
    }

    @Override
    public void render(Renderer2D renderer, float alphaMultiplier, float expansionProgress, float scrollOffset) {
        presence.render(renderer, bounds, alphaMultiplier * WidgetSupport.clamp01(expansionProgress), () -> {
            WidgetSupport.drawRow(renderer, bounds, setting.getName(), WidgetSupport.clamp01(hoverAnimator.getValue()) * 0.5F, 1.0F);
            Set<String> selected = selection();
            int accent = Colors.getClientPrimary();
            List<String> options = setting.getOptions();
            for (int i = 0; i < options.size(); i++) {
                Rect chip = chip(i);
                boolean on = selected.contains(options.get(i));
                // The selected fill wins over the hover fill.
                int fill = on ? Color.getRGB(accent, 0.55D) : i == hoveredChip ? GlassTheme.SURFACE_HOVER : GlassTheme.SURFACE_SOFT;
                renderer.rect(chip.x(), chip.y(), chip.width(), chip.height(), 12.0F, fill);
                renderer.rectOutline(chip.x(), chip.y(), chip.width(), chip.height(), 12.0F, on ? GlassTheme.OUTLINE_ACTIVE : GlassTheme.OUTLINE, 1.0F);
                // The label is shortened to fit with 8 spare on each side of the chip.
                String label = WidgetSupport.fitText(renderer, FontRegistry.INTER_MEDIUM, options.get(i), WidgetSupport.VALUE_SIZE, chip.width() - 16.0F);
                renderer.text(FontRegistry.INTER_MEDIUM, chip.centerX(), chip.centerY() + 5.5F, WidgetSupport.VALUE_SIZE, label,
                        on ? WidgetSupport.TEXT_PRIMARY : WidgetSupport.TEXT_SECONDARY, "c");
            }
        });
    }

    @Override
    public void updateHoverState(double mouseX, double mouseY) {
        hoveredChip = presence.visible() ? chipAt(mouseX, mouseY) : -1;
    }

    @Override
    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        if (!presence.visible() || !bounds.contains(mouseX, mouseY)) {
            return false;
        }
        if (button == 2) {
            WidgetSupport.openBindPopup(popupContext, module, setting, mouseX, mouseY, selection());
            return true;
        }
        int index = chipAt(mouseX, mouseY);
        // Buttons other than left and middle pass through; a left click that misses every chip is
        // still consumed.
        if (button != 0 || index < 0) {
            return button == 0;
        }
        String option = setting.getOptions().get(index);
        // Copied so the accessor's own set is not changed in place. The LinkedHashSet keeps
        // earlier choices first and appends a new one at the end.
        Set<String> next = new LinkedHashSet<>(selection());
        // remove returns false when the option was not selected, which is the cue to add it.
        if (!next.remove(option)) {
            next.add(option);
        }
        try {
            accessor.set(next);
        } catch (IllegalArgumentException ignored) {
            // The setting keeps its value.
        }
        return true;
    }

    @Override
    public Setting<?> getSetting() {
        return setting;
    }

    private Set<String> selection() {
        Set<String> value = accessor.get();
        // A null value is treated as an empty selection.
        return value == null ? Set.of() : value;
    }

    private Rect chip(int index) {
        int row = index / columns;
        int column = index % columns;
        return new Rect(bounds.x() + WidgetSupport.ROW_PADDING + column * (chipWidth + CHIP_GAP),
                bounds.y() + HEADER_HEIGHT + row * (CHIP_HEIGHT + CHIP_GAP), chipWidth, CHIP_HEIGHT);
    }

    private int chipAt(double mouseX, double mouseY) {
        // Linear scan: chip cells do not overlap, so the first hit is the chip under the point.
        for (int i = 0; i < setting.getOptions().size(); i++) {
            if (chip(i).contains(mouseX, mouseY)) {
                return i;
            }
        }
        return -1;
    }
}
