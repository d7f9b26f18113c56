/*
 * Edits a SIZE by SIZE grid setting in a row with a Clear button. Set cells are drawn in the
 * previewColor colour, and the centre row and column are shaded as guides. A left or right press
 * on the grid records paintButton, and updateHoverState keeps painting while that button stays
 * down, polling its state. Each change is made on value.copy() and the copy is passed to
 * accessor.set, as is the cleared grid from the Clear button.
 */
package com.vallalor.menu.settings;

import com.vallalor.menu.GlassTheme;
import com.vallalor.menu.settings.WidgetSupport.Rect;
import com.vallalor.module.Module;
import com.vallalor.module.setting.CrosshairGridSetting;
import com.vallalor.module.setting.Setting;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;

import java.util.Objects;
import java.util.function.IntSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A 15x15 cell editor in the preview colour: left paints, right clears, holding either button keeps painting. */
@Environment(EnvType.CLIENT)
public final class CrosshairGridWidget implements SettingWidget {
    private static final int SIZE = CrosshairGridSetting.SIZE;
    private static final float HEADER_HEIGHT = 50.0F;
    /**
     * Caps the cell size; getHeight reserves room for cells of this size.
     */
    private static final float MAX_CELL = 16.0F;

    private final CrosshairGridSetting setting;
    private final SettingValueAccessor<CrosshairGridSetting.GridValue> accessor;
    /**
     * A null supplier falls back to opaque white.
     */
    private final IntSupplier previewColor;
    private final WidgetSupport.Presence presence = new WidgetSupport.Presence();
    private Rect bounds = Rect.EMPTY;
    private Rect grid = Rect.EMPTY;
    private Rect clearButton = Rect.EMPTY;
    private float cell = MAX_CELL;
    /**
     * -1 when no paint drag is running; otherwise the mouse button (0 or 1) being held.
     */
    private int paintButton = -1;

    public CrosshairGridWidget(Module module, CrosshairGridSetting setting, SettingValueAccessor<CrosshairGridSetting.GridValue> accessor, IntSupplier previewColor) {
        this.setting = Objects.requireNonNull(setting, "setting");
        this.accessor = Objects.requireNonNull(accessor, "accessor");
        this.previewColor = previewColor == null ? () -> 0xFFFFFFFF : previewColor;
    }

    @Override
    public void updateVisibility(boolean visible) {
        presence.update(visible);
        if (!visible) {
            // Hiding the row ends any paint drag.
            paintButton = -1;
        }
    }

    @Override
    public void updateState() {
    }

    @Override
    public void layout(float panelX, float top, float panelWidth) {
        bounds = new Rect(panelX, top, panelWidth, getHeight());
        // The usable width is split into SIZE cells, clamped between 4 and 16. A quotient of 20 is
        // capped to 16, and one of 3 is raised to 4.
        cell = Math.max(4.0F, Math.min(MAX_CELL, (panelWidth - WidgetSupport.ROW_PADDING * 2.0F) / SIZE));
        // The grid is centred horizontally below the 50-pixel header.
        grid = new Rect(panelX + (panelWidth - cell * SIZE) * 0.5F, top + HEADER_HEIGHT, cell * SIZE, cell * SIZE);
        clearButton = new Rect(bounds.right() - WidgetSupport.ROW_PADDING - 76.0F, top + 12.0F, 76.0F, 30.0F);
    }

    @Override
    public float getHeight() {
        // The height is fixed at the largest cell size, so the row does not change height when the
        // cells shrink.
        return HEADER_HEIGHT + MAX_CELL * SIZE + 18.0F;
    }

    @Override
    public float getCurrentHeight() {
        return presence.height(getHeight());
    }

    @Override
    public void render(Renderer2D renderer, float alphaMultiplier, float expansionProgress, float scrollOffset) {
        presence.render(renderer, bounds, alphaMultiplier * WidgetSupport.clamp01(expansionProgress), () -> {
            WidgetSupport.drawRow(renderer, bounds, setting.getName(), 0.0F, 1.0F);
            renderer.rect(clearButton.x(), clearButton.y(), clearButton.width(), clearButton.height(), 10.0F, GlassTheme.SURFACE_HOVER);
            renderer.rectOutline(clearButton.x(), clearButton.y(), clearButton.width(), clearButton.height(), 10.0F, GlassTheme.OUTLINE, 1.0F);
            renderer.text(FontRegistry.INTER_SEMIBOLD, clearButton.centerX(), clearButton.centerY() + 5.0F, 14.0F, "Clear", WidgetSupport.TEXT_PRIMARY, "c");
            renderer.rect(grid.x() - 4.0F, grid.y() - 4.0F, grid.width() + 8.0F, grid.height() + 8.0F, 8.0F, Color.getRGB(0x000000, 0.35D));
            CrosshairGridSetting.GridValue value = accessor.get();
            int color = previewColor.getAsInt();
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    boolean set = value != null && value.isSet(x, y);
                    // The row and column at index SIZE / 2 use a lighter surface as a centre
                    // guide.
                    int fill = set ? color : x == SIZE / 2 || y == SIZE / 2 ? GlassTheme.SURFACE_HOVER : GlassTheme.SURFACE_SOFT;
                    // A half-pixel inset on a cell one pixel smaller leaves a one-pixel gap
                    // between cells.
                    renderer.rect(grid.x() + x * cell + 0.5F, grid.y() + y * cell + 0.5F, cell - 1.0F, cell - 1.0F, fill);
                }
            }
        });
    }

    @Override
    public void updateHoverState(double mouseX, double mouseY) {
        if (paintButton < 0) {
            return;
        }
        // There is no release event here; the drag ends the first time the held button is seen up.
        if (!WidgetSupport.isMouseButtonDown(paintButton)) {
            paintButton = -1;
        } else if (mouseX >= 0.0D) {
            paint(mouseX, mouseY);
        }
    }

    @Override
    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        if (!presence.visible() || !bounds.contains(mouseX, mouseY)) {
            return false;
        }
        if (button == 0 && clearButton.contains(mouseX, mouseY)) {
            CrosshairGridSetting.GridValue cleared = accessor.get().copy();
            cleared.clear();
            accessor.set(cleared);
            return true;
        }
        // The first cell is painted on the press itself, and updateHoverState continues from
        // there.
        if ((button == 0 || button == 1) && grid.contains(mouseX, mouseY)) {
            paintButton = button;
            paint(mouseX, mouseY);
            return true;
        }
        // Other left clicks on the row are consumed.
        return button == 0;
    }

    @Override
    public void collapse() {
        paintButton = -1;
    }

    @Override
    public Setting<?> getSetting() {
        return setting;
    }

    private void paint(double mouseX, double mouseY) {
        // floor maps points left of or above the grid to negative indices, which the check below
        // rejects.
        int x = (int) Math.floor((mouseX - grid.x()) / cell);
        int y = (int) Math.floor((mouseY - grid.y()) / cell);
        CrosshairGridSetting.GridValue value = accessor.get();
        boolean on = paintButton == 0;
        // A cell already in the target state is skipped, so dragging over painted cells stores
        // nothing new.
        if (value == null || x < 0 || y < 0 || x >= SIZE || y >= SIZE || value.isSet(x, y) == on) {
            return;
        }
        CrosshairGridSetting.GridValue changed = value.copy();
        changed.set(x, y, on);
        accessor.set(changed);
    }
}
