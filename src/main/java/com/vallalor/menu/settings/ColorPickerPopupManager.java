package com.vallalor.menu.settings;

import com.vallalor.menu.bind.BindPopupController;
import com.vallalor.render.core.Renderer2D;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Holds the one colour popup open in the menu and draws it above the whole panel, taking clicks and scrolls before the
 * panel while it is open. A popup opened inside the bind popup is drawn by the bind popup, on top of it.
 */
@Environment(EnvType.CLIENT)
public final class ColorPickerPopupManager {
    private static final ColorPickerPopupManager INSTANCE = new ColorPickerPopupManager();

    private ColorPickerWidget active;

    private ColorPickerPopupManager() {
    }

    public static ColorPickerPopupManager getInstance() {
        return INSTANCE;
    }

    /** Makes widget the open popup, closing another one. */
    public void open(ColorPickerWidget widget) {
        if (active != null && active != widget) {
            ColorPickerWidget previous = active;
            active = null;
            previous.closeOverlay();
        }
        active = widget;
    }

    /** Closes the open popup, which then fades out: its settings page was closed. */
    public void closeActive() {
        if (active != null) {
            active.closeOverlay();
        }
    }

    /** Forgets widget at once (a closed popup is otherwise dropped when its closing animation ends). */
    public void close(ColorPickerWidget widget) {
        if (active == widget) {
            active = null;
        }
    }

    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        return current() != null && active.handleOverlayClick(mouseX, mouseY, button);
    }

    public boolean handleMouseScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        return current() != null && (active.handleOverlayScroll(mouseX, mouseY, horizontal, vertical) || active.isBlockingInteractions());
    }

    public void render(Renderer2D renderer) {
        if (!BindPopupController.getInstance().isBlockingInteractions()) {
            renderActive(renderer);
        }
    }

    /** Draws the open popup now; the bind popup calls it after drawing itself. */
    public void renderActive(Renderer2D renderer) {
        if (current() != null) {
            active.renderPopupContents(renderer, 1.0F, 1.0F);
        }
    }

    private ColorPickerWidget current() {
        if (active != null && !active.isBlockingInteractions()) {
            active = null;
        }
        return active;
    }
}
