/*
 * A slider row for a SliderSetting that reads and writes its value through the accessor. layout
 * fixes the row and track rectangles. A left press on or just above the track starts a drag, after
 * which updateHoverState polls the left button each frame and keeps setting the value from the
 * mouse x until the button is released, the row hides or collapse is called. updateState snaps the
 * fill animator to the value while dragging and lets it spring otherwise, and render draws the
 * name, formatted value, track, fill and knob inside the Presence fade and clip.
 */
package com.vallalor.menu.settings;

import com.vallalor.menu.GlassTheme;
import com.vallalor.menu.settings.WidgetSupport.Rect;
import com.vallalor.module.Module;
import com.vallalor.module.setting.Setting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.Colors;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.glfw.GLFW;

/** Name, formatted value and a track: a left press sets the value from x and holding the button keeps dragging. */
@Environment(EnvType.CLIENT)
public final class SliderWidget implements SettingWidget {
    /**
     * The row is 80 high; the track runs from 56 to 62 below its top, with a 16-pixel round knob
     * centered on it.
     */
    private static final float HEIGHT = 80.0F;
    private static final float TRACK_TOP = 56.0F;
    private static final float TRACK_HEIGHT = 6.0F;
    private static final float KNOB_SIZE = 16.0F;

    private final Module module;
    private final PopupOpenContext popupContext;
    private final SliderSetting setting;
    private final SettingValueAccessor<Double> accessor;
    private final WidgetSupport.Presence presence = new WidgetSupport.Presence();
    private final SpringFloatAnimator hoverAnimator = WidgetSupport.animator(WidgetSupport.HOVER_SPRING, 0.0F);
    private final SpringFloatAnimator fillAnimator;
    private Rect bounds = Rect.EMPTY;
    private Rect track = Rect.EMPTY;
    private boolean hovered;
    private boolean dragging;

    public SliderWidget(Module module, PopupOpenContext popupContext, SliderSetting setting, SettingValueAccessor<Double> accessor) {
        this.module = module;
        this.popupContext = popupContext;
        this.setting = Objects.requireNonNull(setting, "setting");
        this.accessor = Objects.requireNonNull(accessor, "accessor");
        // Starts at the current fraction, so the fill does not sweep in from zero on the first
        // frame.
        this.fillAnimator = WidgetSupport.animator(WidgetSupport.HOVER_SPRING, fraction());
    }

    @Override
    public void updateVisibility(boolean visible) {
        presence.update(visible);
        if (!visible) {
            // A hidden row cannot keep a drag going.
            dragging = false;
        }
    }

    @Override
    public void updateState() {
        hoverAnimator.setTarget(hovered || dragging ? 1.0F : 0.0F);
        if (dragging) {
            // While dragging, the fill jumps to the value so the knob stays under the mouse;
            // otherwise it springs toward it.
            fillAnimator.snapTo(fraction());
        } else {
            fillAnimator.setTarget(fraction());
        }
    }

    @Override
    public void layout(float panelX, float top, float panelWidth) {
        bounds = new Rect(panelX, top, panelWidth, HEIGHT);
        // The track is inset by ROW_PADDING on both sides; a panel narrower than twice the padding
        // gives width 0, and setFromX then uses t = 0.
        track = new Rect(panelX + WidgetSupport.ROW_PADDING, top + TRACK_TOP, Math.max(0.0F, panelWidth - WidgetSupport.ROW_PADDING * 2.0F), TRACK_HEIGHT);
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
        // The lambda runs inside Presence.render, so drawRow gets alpha 1 and the fade comes from
        // the pushed alpha.
        presence.render(renderer, bounds, alphaMultiplier * WidgetSupport.clamp01(expansionProgress), () -> {
            float hover = WidgetSupport.clamp01(hoverAnimator.getValue());
            WidgetSupport.drawRow(renderer, bounds, setting.getName(), hover, 1.0F);
            renderer.text(FontRegistry.INTER_MEDIUM, bounds.right() - WidgetSupport.ROW_PADDING, bounds.y() + 34.0F, WidgetSupport.VALUE_SIZE,
                    setting.formatValue(value()), Color.lerp(WidgetSupport.TEXT_MUTED, WidgetSupport.TEXT_PRIMARY, hover), "r");
            float fill = WidgetSupport.clamp01(fillAnimator.getValue());
            int accent = Colors.getClientPrimary();
            renderer.rect(track.x(), track.y(), track.width(), track.height(), TRACK_HEIGHT * 0.5F, GlassTheme.SURFACE_ACTIVE);
            renderer.rect(track.x(), track.y(), track.width() * fill, track.height(), TRACK_HEIGHT * 0.5F, accent);
            // The knob is centered on the end of the fill, so at fill 0 and 1 half of it hangs
            // past the track.
            float knobX = track.x() + track.width() * fill - KNOB_SIZE * 0.5F;
            float knobY = track.centerY() - KNOB_SIZE * 0.5F;
            renderer.rect(knobX, knobY, KNOB_SIZE, KNOB_SIZE, KNOB_SIZE * 0.5F, WidgetSupport.TEXT_PRIMARY);
            renderer.rectOutline(knobX, knobY, KNOB_SIZE, KNOB_SIZE, KNOB_SIZE * 0.5F, Color.getRGB(accent, 0.9D), 1.5F);
        });
    }

    @Override
    public void updateHoverState(double mouseX, double mouseY) {
        hovered = presence.visible() && bounds.contains(mouseX, mouseY);
        if (!dragging) {
            return;
        }
        // Drags have no release event here, so the polled button decides when the drag ends; a
        // negative x leaves the value as it is.
        if (!WidgetSupport.isMouseButtonDown(GLFW.GLFW_MOUSE_BUTTON_LEFT)) {
            dragging = false;
        } else if (mouseX >= 0.0D) {
            setFromX(mouseX);
        }
    }

    @Override
    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        if (!presence.visible() || !bounds.contains(mouseX, mouseY)) {
            return false;
        }
        // Middle button opens the bind popup seeded with the current value.
        if (button == 2) {
            WidgetSupport.openBindPopup(popupContext, module, setting, mouseX, mouseY, value());
            return true;
        }
        // A right press is not taken; a left press above track.y - 16 is taken without starting a
        // drag. With top 100 the track starts at 156, so a drag starts only from y 140 down.
        if (button != 0 || mouseY < track.y() - 16.0F) {
            return button == 0;
        }
        dragging = true;
        setFromX(mouseX);
        return true;
    }

    @Override
    public void collapse() {
        dragging = false;
    }

    @Override
    public Setting<?> getSetting() {
        return setting;
    }

    private void setFromX(double mouseX) {
        double min = setting.getMinValue();
        double max = setting.getMaxValue();
        // Example: min 0, max 10, step 0.5, track x 20 and width 200; mouse x 123 gives t 0.515,
        // 5.15 / 0.5 = 10.3 rounds to 10, so the value becomes 5.0.
        double t = track.width() <= 0.0F ? 0.0D : Math.max(0.0D, Math.min(1.0D, (mouseX - track.x()) / track.width()));
        double snapped = min + Math.round((t * (max - min)) / setting.getStep()) * setting.getStep();
        try {
            // Snapping is counted from min and can pass max, so the result is clamped again: max 1
            // with step 0.4 at t 1 rounds 2.5 to 3 and gives 1.2, stored as 1.
            accessor.set(Math.max(min, Math.min(max, snapped)));
        } catch (IllegalArgumentException ignored) {
            // The setting keeps its value.
        }
    }

    private double value() {
        Double value = accessor.get();
        // A null value reads as the minimum.
        return value == null ? setting.getMinValue() : value;
    }

    private float fraction() {
        double range = setting.getMaxValue() - setting.getMinValue();
        // An empty or inverted range gives 0; otherwise min 2, max 6 and value 3 give 0.25.
        return range <= 0.0D ? 0.0F : WidgetSupport.clamp01((float) ((value() - setting.getMinValue()) / range));
    }
}
