/*
 * Draws one boolean setting as a labelled row with a switch on the right and turns clicks into
 * writes through its value accessor. The accessor may point at the live setting or at a pending
 * value. layout places the row and switch, updateState aims the hover and knob springs at the
 * hover flag and current value, and render draws from those springs plus a ripple started on each
 * successful flip. A presence helper decides visibility, which gates hover, clicks and the current
 * height.
 */
package com.vallalor.menu.settings;

import com.vallalor.menu.GlassTheme;
import com.vallalor.menu.ToggleRippleEffect;
import com.vallalor.menu.settings.WidgetSupport.Rect;
import com.vallalor.module.Module;
import com.vallalor.module.setting.Setting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.Colors;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A switch row: left click flips the value, middle click opens the bind popup with the opposite of the default. */
@Environment(EnvType.CLIENT)
public final class BooleanWidget implements SettingWidget {
    /**
     * Row height; the switch track is 48 by 26.
     */
    private static final float HEIGHT = 58.0F;
    private static final float SWITCH_WIDTH = 48.0F;
    private static final float SWITCH_HEIGHT = 26.0F;

    private final Module module;
    private final PopupOpenContext popupContext;
    private final SwitchSetting setting;
    private final SettingValueAccessor<Boolean> accessor;
    /**
     * Tracks whether the row is shown; hover and clicks are ignored while it reports not visible.
     */
    private final WidgetSupport.Presence presence = new WidgetSupport.Presence();
    private final SpringFloatAnimator hoverAnimator = WidgetSupport.animator(WidgetSupport.HOVER_SPRING, 0.0F);
    private final SpringFloatAnimator knobAnimator;
    private final ToggleRippleEffect ripple = new ToggleRippleEffect(AnimationSystem.getInstance());
    private Rect bounds = Rect.EMPTY;
    private Rect switchBounds = Rect.EMPTY;
    private boolean hovered;

    public BooleanWidget(Module module, PopupOpenContext popupContext, SwitchSetting setting, SettingValueAccessor<Boolean> accessor) {
        this.module = module;
        this.popupContext = popupContext;
        this.setting = Objects.requireNonNull(setting, "setting");
        this.accessor = Objects.requireNonNull(accessor, "accessor");
        // The knob spring starts at the current value, so the switch does not slide on first
        // display.
        this.knobAnimator = WidgetSupport.animator(WidgetSupport.HOVER_SPRING, value() ? 1.0F : 0.0F);
    }

    @Override
    public void updateVisibility(boolean visible) {
        presence.update(visible);
    }

    @Override
    public void updateState() {
        hoverAnimator.setTarget(hovered ? 1.0F : 0.0F);
        // The value is reread from the accessor on each update, so a change made elsewhere
        // animates too.
        knobAnimator.setTarget(value() ? 1.0F : 0.0F);
    }

    @Override
    public void layout(float panelX, float top, float panelWidth) {
        bounds = new Rect(panelX, top, panelWidth, HEIGHT);
        // The switch is right-aligned inside the row padding and vertically centred: (58 - 26) / 2
        // = 16 below the row top.
        switchBounds = new Rect(bounds.right() - WidgetSupport.ROW_PADDING - SWITCH_WIDTH, top + (HEIGHT - SWITCH_HEIGHT) * 0.5F, SWITCH_WIDTH, SWITCH_HEIGHT);
        // The ripple's target rectangle follows the switch on every layout.
        ripple.updateTargetRect(rippleRect());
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
            float on = WidgetSupport.clamp01(knobAnimator.getValue());
            int accent = Colors.getClientPrimary();
            WidgetSupport.drawRow(renderer, bounds, setting.getName(), hover, 1.0F);
            float radius = SWITCH_HEIGHT * 0.5F;
            // While a ripple runs, the track stays plain surface and the ripple paints the accent;
            // otherwise the fill blends toward the accent as the knob moves.
            renderer.rect(switchBounds.x(), switchBounds.y(), switchBounds.width(), switchBounds.height(), radius,
                    ripple.isRunning() ? GlassTheme.SURFACE_ACTIVE : Color.lerp(GlassTheme.SURFACE_ACTIVE, accent, on));
            ripple.render(renderer, accent);
            renderer.rectOutline(switchBounds.x(), switchBounds.y(), switchBounds.width(), switchBounds.height(), radius, GlassTheme.OUTLINE_ACTIVE, 1.0F);
            float knob = SWITCH_HEIGHT - 6.0F;
            // The 20-unit knob, inset 3, travels 48 - 26 = 22: at on = 1 it sits at x + 25 and
            // ends 3 short of the right edge.
            float knobX = switchBounds.x() + 3.0F + on * (SWITCH_WIDTH - SWITCH_HEIGHT);
            renderer.rect(knobX, switchBounds.y() + 3.0F, knob, knob, knob * 0.5F, WidgetSupport.TEXT_PRIMARY);
        });
    }

    @Override
    public void updateHoverState(double mouseX, double mouseY) {
        hovered = presence.visible() && bounds.contains(mouseX, mouseY);
    }

    @Override
    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        if (!presence.visible() || !bounds.contains(mouseX, mouseY)) {
            return false;
        }
        // A middle click opens the bind popup seeded with the opposite of the default: a default
        // of true gives false, and a default of false or null gives true.
        if (button == 2) {
            WidgetSupport.openBindPopup(popupContext, module, setting, mouseX, mouseY, !Boolean.TRUE.equals(setting.getDefaultValue()));
            return true;
        }
        // Other non-left buttons return false so the caller may route them elsewhere.
        if (button != 0) {
            return false;
        }
        boolean next = !value();
        // A rejected write leaves the value unchanged and plays no ripple, but the click is still
        // consumed.
        try {
            accessor.set(next);
        } catch (IllegalArgumentException ignored) {
            return true;
        }
        // The ripple starts at the cursor position relative to the switch and runs toward the new
        // state.
        ripple.playToggleRipple(rippleRect(),
                new ToggleRippleEffect.Point((float) mouseX - switchBounds.x(), (float) mouseY - switchBounds.y()),
                next ? ToggleRippleEffect.Direction.ON : ToggleRippleEffect.Direction.OFF);
        return true;
    }

    @Override
    public void collapse() {
        // Only stops the ripple; the value and springs are left as they are.
        ripple.cancel();
    }

    @Override
    public Setting<?> getSetting() {
        return setting;
    }

    private boolean value() {
        // A null value counts as off.
        return Boolean.TRUE.equals(accessor.get());
    }

    private ToggleRippleEffect.Rect rippleRect() {
        return new ToggleRippleEffect.Rect(switchBounds.x(), switchBounds.y(), switchBounds.width(), switchBounds.height());
    }
}
