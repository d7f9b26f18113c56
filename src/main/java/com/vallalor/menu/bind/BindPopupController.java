/*
 * Runs one shared modal popup that edits a single key binding at a time. openForModule or
 * openForSetting loads the current binding into keyCode and mode; for a setting it also builds
 * that setting's widget over a pending value. The handle* methods then route input, and save or
 * clear writes through BindingManager before closing. The layout is rebuilt on every render from
 * the anchor, the widget height and the menu layout scale, and click hit-tests use the stored
 * copy. open gates input while the spring animator drives fade and scale, so drawing continues
 * after close until the animation reaches zero.
 */
package com.vallalor.menu.bind;

import com.vallalor.event.input.MouseUpdateEvent;
import com.vallalor.menu.GlassTheme;
import com.vallalor.menu.MenuManager;
import com.vallalor.menu.settings.BooleanWidget;
import com.vallalor.menu.settings.ColorPickerPopupManager;
import com.vallalor.menu.settings.ColorPickerWidget;
import com.vallalor.menu.settings.ComboWidget;
import com.vallalor.menu.settings.CrosshairGridWidget;
import com.vallalor.menu.settings.InputWidget;
import com.vallalor.menu.settings.PopupOpenContext;
import com.vallalor.menu.settings.SelectableWidget;
import com.vallalor.menu.settings.SequenceWidget;
import com.vallalor.menu.settings.SettingValueAccessor;
import com.vallalor.menu.settings.SettingWidget;
import com.vallalor.menu.settings.SliderWidget;
import com.vallalor.module.Module;
import com.vallalor.module.bind.BindingManager;
import com.vallalor.module.bind.BindingMode;
import com.vallalor.module.bind.SettingBinding;
import com.vallalor.module.client.MenuSettingsModule;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.CrosshairGridSetting;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SelectableSetting;
import com.vallalor.module.setting.SequenceSetting;
import com.vallalor.module.setting.Setting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.Easings;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.Colors;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.glfw.GLFW;

/**
 * The bind popup of the menu: binds a module, or a setting together with the value the bind applies, to a key or
 * mouse button in toggle or hold mode, or clears the bind. A click on the key field arms capture of the next key or
 * mouse button. While open it takes every click, scroll and key of the menu; Escape closes it.
 */
@Environment(EnvType.CLIENT)
public final class BindPopupController {
    /**
     * Handed to the popup's own value widgets, so any bind-popup request they make through this
     * context does nothing.
     */
    private static final PopupOpenContext NO_POPUP = (module, setting, anchorX, anchorY, initialValue) -> {
    };
    private static final SpringConfig OPEN_SPRING = SpringConfig.of(2.1F, 0.8F);
    private static final float WIDTH = 400.0F;
    private static final float PADDING = 20.0F;
    private static final float RADIUS = 24.0F;
    private static final float FIELD_HEIGHT = 48.0F;
    private static final float BUTTON_HEIGHT = 42.0F;
    /**
     * Popup fill: the dark base color at 94% alpha.
     */
    private static final int BACKGROUND = Color.getRGB(0x1D1917, 0.94);
    /**
     * ARGB color of the status line while statusError is set.
     */
    private static final int ERROR = 0xFFE06C5F;
    private static final BindPopupController INSTANCE = new BindPopupController();

    /**
     * Drives popup opacity and scale; its target is 1 while open and 0 after close, with
     * smooth-step easing on the output.
     */
    private final SpringFloatAnimator openAnimator;
    /**
     * Gates all input handling; close clears it at once while the fade-out may still be drawing.
     */
    private boolean open;
    /**
     * Kept after close so render can draw the fade-out; render draws nothing until the first open
     * sets it.
     */
    private Module module;
    /**
     * Null when binding the module itself; picks module versus setting behavior in render, save,
     * clear and isTakenElsewhere.
     */
    private Setting<?> setting;
    private SettingWidget valueWidget;
    /**
     * Accessor of the value the setting binding will apply, read by save; set by pending() when
     * the value widget is created.
     */
    private SettingValueAccessor<?> pendingValue;
    /**
     * GLFW code of the chosen key, or a mouse button number 0 to 7 when captured by a click;
     * GLFW_KEY_UNKNOWN means no key.
     */
    private int keyCode = GLFW.GLFW_KEY_UNKNOWN;
    private BindingMode mode = BindingMode.TOGGLE;
    /**
     * True from a click on the key field until the next key or mouse button; Escape leaves it
     * without changing keyCode.
     */
    private boolean capturing;
    /**
     * Message shown on the status line; while empty, the also-bound-elsewhere hint may show
     * instead.
     */
    private String status = "";
    private boolean statusError;
    /**
     * Point the popup was opened at; buildLayout places the popup 12 units right of and below it.
     */
    private double anchorX;
    private double anchorY;
    /**
     * Last cursor position from updateCursor, used for hover highlights in render; -1 until the
     * first update.
     */
    private double mouseX = -1.0D;
    private double mouseY = -1.0D;
    /**
     * Layout from the latest buildLayout call; clicks test against it, so they match what the last
     * frame drew.
     */
    private Layout layout;

    private BindPopupController() {
        this.openAnimator = new SpringFloatAnimator(AnimationSystem.getInstance(), OPEN_SPRING, 0.0F, 0.0F, 1.0F, 0.0005F, 0.0005F);
        this.openAnimator.setOutputTransform(Easings.SMOOTH_STEP);
    }

    public static BindPopupController getInstance() {
        return INSTANCE;
    }

    /**
     * Reports open rather than the animation, so input stops at once on close while the popup may
     * still be fading.
     */
    public boolean isBlockingInteractions() {
        return open;
    }

    public void openForModule(Module module, double anchorX, double anchorY, int viewportWidth, int viewportHeight) {
        Objects.requireNonNull(module, "module");
        begin(module, null, anchorX, anchorY);
        // The module's current binding seeds the fields, so Save without changes rewrites the same
        // key and mode.
        keyCode = module.getKeyBinding().getKeyCode();
        mode = module.getKeyBinding().getMode();
        // Built now so a click arriving before the next render still has rectangles to test.
        layout = buildLayout(viewportWidth, viewportHeight);
    }

    public void openForSetting(Module module, Setting<?> setting, double anchorX, double anchorY, int viewportWidth, int viewportHeight, Object initialValue) {
        Objects.requireNonNull(module, "module");
        Objects.requireNonNull(setting, "setting");
        begin(module, setting, anchorX, anchorY);
        // An existing binding for this setting seeds key and mode; with none, the key starts unset
        // and the mode is TOGGLE.
        SettingBinding existing = BindingManager.getInstance().getSettingBinding(module.getName(), setting.getName());
        keyCode = existing == null ? GLFW.GLFW_KEY_UNKNOWN : existing.getKeyCode();
        mode = existing == null ? BindingMode.TOGGLE : existing.getMode();
        // Created after begin, which nulls valueWidget and pendingValue, so this widget and its
        // pending accessor are the ones save uses.
        valueWidget = createValueWidget(module, setting, initialValue);
        // Built after the widget exists because the popup height includes the widget height.
        layout = buildLayout(viewportWidth, viewportHeight);
    }

    /**
     * Unlike close, also snaps the animation to zero so nothing is drawn on the next frame.
     */
    public void closeImmediately() {
        close();
        openAnimator.snapTo(0.0F);
    }

    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        if (!open) {
            return false;
        }
        Layout current = layout;
        // Checked before anything else: during capture a mouse button 0 to 7 becomes the bound
        // code, so even a left click on a button binds the left mouse button.
        if (capturing && button >= 0 && button <= 7) {
            assignKey(button);
            return true;
        }
        // An open overlay of the value widget, such as a dropdown, takes every click wherever it
        // lands; the widget itself sees the click only if the overlay does not consume it.
        if (valueWidget != null && valueWidget.isBlockingInteractions()) {
            if (!valueWidget.handleOverlayClick(mouseX, mouseY, button)) {
                valueWidget.handleMouseClick(mouseX, mouseY, button);
            }
            return true;
        }
        // A click outside the popup, or with no layout yet, closes it and is still consumed.
        if (current == null || !current.popup.contains(mouseX, mouseY)) {
            close();
            return true;
        }
        // Any button inside the value area goes to the widget, so its middle and right clicks work
        // there.
        if (valueWidget != null && current.value.contains(mouseX, mouseY)) {
            valueWidget.handleMouseClick(mouseX, mouseY, button);
            return true;
        }
        // Elsewhere only the left button acts; other buttons are swallowed and never reach the
        // menu behind.
        if (button != 0) {
            return true;
        }
        if (current.keyField.contains(mouseX, mouseY)) {
            setCapturing(true);
        } else if (current.toggleButton.contains(mouseX, mouseY)) {
            mode = BindingMode.TOGGLE;
        } else if (current.holdButton.contains(mouseX, mouseY)) {
            mode = BindingMode.HOLD;
        } else if (current.saveButton.contains(mouseX, mouseY)) {
            save();
        } else if (current.clearButton.contains(mouseX, mouseY)) {
            clear();
        } else if (current.cancelButton.contains(mouseX, mouseY)) {
            close();
        }
        return true;
    }

    public boolean handleMouseScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        if (!open) {
            return false;
        }
        // Scrolls try the widget's overlay first, then the widget; every scroll is consumed while
        // open.
        if (valueWidget != null && !valueWidget.handleOverlayScroll(mouseX, mouseY, horizontal, vertical)) {
            valueWidget.handleMouseScroll(mouseX, mouseY, horizontal, vertical);
        }
        return true;
    }

    public boolean handleKeyEvent(int key, int scancode, int action, int modifiers) {
        if (!open) {
            return false;
        }
        // Releases and repeats reach only a keyboard-capturing widget, so they never bind a key or
        // save; they are still consumed.
        if (action != GLFW.GLFW_PRESS) {
            if (valueWidget != null && valueWidget.isKeyboardCaptured()) {
                valueWidget.handleKeyInput(key, scancode, action, modifiers);
            }
            return true;
        }
        // Capture takes any pressed key, Enter included; Escape only cancels capture and leaves
        // the popup open.
        if (capturing) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                setCapturing(false);
            } else {
                assignKey(key);
            }
            return true;
        }
        // Escape closes even while the widget holds the keyboard; a capturing widget gets other
        // keys before Enter is checked, so Enter typed into an input field does not save.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close();
        } else if (valueWidget != null && valueWidget.isKeyboardCaptured()) {
            valueWidget.handleKeyInput(key, scancode, action, modifiers);
        } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            save();
        }
        return true;
    }

    public boolean handleMouseUpdateEvent(MouseUpdateEvent event) {
        // Consumes mouse update events exactly while open; the event itself is not read.
        return open;
    }

    public void updateCursor(double mouseX, double mouseY) {
        // Stored even while closed, so hover is right as soon as the popup opens.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        if (open && valueWidget != null) {
            valueWidget.updateHoverState(mouseX, mouseY);
        }
    }

    public void render(Renderer2D renderer, FontObject font, int viewportWidth, int viewportHeight, float blurFactor) {
        // Clamped because the spring value may overshoot past 1 or dip below 0.
        float progress = Math.max(0.0F, Math.min(1.0F, openAnimator.getValue()));
        // Draws nothing before the first open, or once the fade-out drops to 0.001 or below.
        if (module == null || progress <= 0.001F) {
            return;
        }
        if (valueWidget != null) {
            // Marked visible and updated every frame before layout, since buildLayout reads the
            // widget height.
            valueWidget.updateVisibility(true);
            valueWidget.updateState();
            if (valueWidget instanceof ColorPickerWidget colorWidget) {
                // The color picker gets the menu's layout scale, keeping its own popup in step
                // with the scaled menu.
                colorWidget.setPopupLayoutScale(MenuManager.getCurrentLayoutScale());
            }
        }
        // Rebuilt each frame because the widget height and the layout scale can change while open.
        Layout current = buildLayout(viewportWidth, viewportHeight);
        layout = current;
        Rect popup = current.popup;
        renderer.pushAlpha(progress);
        // Scales about the popup centre from 0.96 at progress 0 to 1 at progress 1; at 0.5 the
        // scale is 0.98.
        renderer.pushScale(0.96F + 0.04F * progress, popup.x + popup.width * 0.5F, popup.y + popup.height * 0.5F);
        try {
            // Blur is skipped in the solid menu style and when blurFactor is near zero; the region
            // is inset 0.9 units to stay inside the 1-unit outline.
            if (blurFactor > 0.001F && !isSolidStyle()) {
                renderer.prepareBlurRegion(popup.x + 0.9F, popup.y + 0.9F, popup.width - 1.8F, popup.height - 1.8F, 16.0F * blurFactor);
                renderer.blurRegion(popup.x + 0.9F, popup.y + 0.9F, popup.width - 1.8F, popup.height - 1.8F, RADIUS - 0.9F, blurFactor);
            }
            renderer.shadow(popup.x, popup.y, popup.width, popup.height, RADIUS, 9.0F, 1.0F, 0x40000000);
            renderer.rect(popup.x, popup.y, popup.width, popup.height, RADIUS, BACKGROUND);
            renderer.rectOutline(popup.x, popup.y, popup.width, popup.height, RADIUS, GlassTheme.OUTLINE_ACTIVE, 1.0F);

            // fit shortens the title to the 360-unit inner width (400 minus two 20-unit paddings).
            String title = setting == null ? "Bind " + module.getName() : module.getName() + " / " + setting.getName();
            renderer.text(FontRegistry.INTER_SEMIBOLD, popup.x + PADDING, popup.y + 38.0F, 20.0F, fit(renderer, title, 20.0F, popup.width - PADDING * 2.0F), GlassTheme.TEXT_PRIMARY, "l");
            renderer.text(FontRegistry.INTER_MEDIUM, popup.x + PADDING, popup.y + 60.0F, 14.0F,
                    setting == null ? "Toggles or holds the module" : "Applies the value below while bound", GlassTheme.TEXT_MUTED, "l");

            // While capturing, the field shows a prompt and is drawn active; otherwise
            // BindingManager formats the current code.
            String keyLabel = capturing ? "Press a key or mouse button..." : "Key: " + BindingManager.getInstance().formatKeyName(keyCode);
            renderField(renderer, current.keyField, keyLabel, capturing, current.keyField.contains(mouseX, mouseY));
            renderField(renderer, current.toggleButton, "Toggle", mode == BindingMode.TOGGLE, current.toggleButton.contains(mouseX, mouseY));
            renderField(renderer, current.holdButton, "Hold", mode == BindingMode.HOLD, current.holdButton.contains(mouseX, mouseY));

            if (valueWidget != null) {
                // The label sits 10 units above the value area, inside the 30-unit gap buildLayout
                // leaves after the mode buttons.
                renderer.text(FontRegistry.INTER_SEMIBOLD, popup.x + PADDING, current.value.y - 10.0F, 15.0F, "Target value", GlassTheme.TEXT_SECONDARY, "l");
                valueWidget.layout(current.value.x, current.value.y, current.value.width);
                valueWidget.render(renderer, 1.0F, 1.0F, 0.0F);
            }

            // A non-empty status wins; otherwise a set key that isTakenElsewhere reports as taken
            // shows a warning, in the muted color because every path that empties status also
            // clears statusError.
            String line = status.isEmpty() && keyCode != GLFW.GLFW_KEY_UNKNOWN && isTakenElsewhere() ? "This key is also bound elsewhere" : status;
            renderer.text(FontRegistry.INTER_MEDIUM, popup.x + PADDING, current.statusY, 14.0F, line, statusError ? ERROR : GlassTheme.TEXT_MUTED, "l");

            renderField(renderer, current.saveButton, "Save", true, current.saveButton.contains(mouseX, mouseY));
            renderField(renderer, current.clearButton, "Clear", false, current.clearButton.contains(mouseX, mouseY));
            renderField(renderer, current.cancelButton, "Cancel", false, current.cancelButton.contains(mouseX, mouseY));
            // The overlay is drawn last so an open dropdown covers the status line and buttons.
            if (valueWidget != null) {
                valueWidget.renderOverlay(renderer, 1.0F, 1.0F);
            }
        } finally {
            // Popped in finally so a throwing draw call cannot leave the alpha and scale pushed.
            renderer.popScale();
            renderer.popAlpha();
        }
        // Drawn after the pops, so the active color picker popup is neither faded nor scaled with
        // this one.
        ColorPickerPopupManager.getInstance().renderActive(renderer);
    }

    private void begin(Module module, Setting<?> setting, double anchorX, double anchorY) {
        // When reopening without a close in between, the previous widget is collapsed before it is
        // dropped.
        if (valueWidget != null) {
            valueWidget.collapse();
        }
        this.module = module;
        this.setting = setting;
        this.valueWidget = null;
        this.pendingValue = null;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.open = true;
        this.status = "";
        this.statusError = false;
        // Also clears the manager's awaiting-capture flag left over from an earlier session.
        setCapturing(false);
        openAnimator.setTarget(1.0F);
    }

    private void close() {
        // Stops input at once; module, setting and widget stay set so render can draw the
        // fade-out.
        open = false;
        setCapturing(false);
        if (valueWidget != null) {
            valueWidget.collapse();
        }
        openAnimator.setTarget(0.0F);
    }

    private void setCapturing(boolean capturing) {
        this.capturing = capturing;
        // Keeps BindingManager's awaiting-capture flag equal to this flag on every change.
        BindingManager.getInstance().setAwaitingCapture(capturing);
    }

    private void assignKey(int code) {
        keyCode = code;
        // A newly captured key also clears any earlier error status.
        status = "";
        statusError = false;
        setCapturing(false);
    }

    private void save() {
        BindingManager manager = BindingManager.getInstance();
        if (setting == null) {
            // Module binds are written as they are, an unset key included.
            manager.updateModuleBinding(module, keyCode, mode);
            close();
            return;
        }
        // A setting bind needs a key; the popup stays open and shows an error.
        if (keyCode == GLFW.GLFW_KEY_UNKNOWN) {
            status = "Choose a key or mouse button";
            statusError = true;
            return;
        }
        // putSettingBinding may reject the bind with IllegalArgumentException; its message becomes
        // the error status and the popup stays open.
        try {
            manager.putSettingBinding(module, setting, mode, keyCode, pendingValue.get());
            close();
        } catch (IllegalArgumentException ex) {
            status = ex.getMessage();
            statusError = true;
        }
    }

    private void clear() {
        if (setting == null) {
            // Clearing a module bind resets it to no key in TOGGLE mode; clearing a setting bind
            // removes its record.
            BindingManager.getInstance().updateModuleBinding(module, GLFW.GLFW_KEY_UNKNOWN, BindingMode.TOGGLE);
        } else {
            BindingManager.getInstance().removeSettingBinding(module.getName(), setting.getName());
        }
        close();
    }

    private boolean isTakenElsewhere() {
        // A module bind whose key is unchanged is its own binding, not a clash.
        if (setting == null && keyCode == module.getKeyBinding().getKeyCode()) {
            return false;
        }
        // For a setting, its own saved binding is excluded: the key counts as taken only if it
        // differs from that binding's key and the manager reports it occupied. Example: a setting
        // already bound to G, with G chosen again, gives no warning.
        SettingBinding own = setting == null ? null : BindingManager.getInstance().getSettingBinding(module.getName(), setting.getName());
        return (own == null || own.getKeyCode() != keyCode) && BindingManager.getInstance().isKeyOccupied(keyCode);
    }

    /** The setting's own widget, editing a pending target value instead of the setting. */
    private SettingWidget createValueWidget(Module module, Setting<?> setting, Object initialValue) {
        // Each known setting type gets its widget over a pending accessor; initialValue is used
        // only when its runtime type fits, otherwise the setting's current value is used.
        if (setting instanceof SwitchSetting s) {
            return new BooleanWidget(module, NO_POPUP, s, pending(s, initialValue instanceof Boolean value ? value : s.getValue()));
        }
        if (setting instanceof SliderSetting s) {
            return new SliderWidget(module, NO_POPUP, s, pending(s, initialValue instanceof Double value ? value : s.getValue()));
        }
        if (setting instanceof ComboSetting s) {
            // A combo initial value must also be one of the options.
            return new ComboWidget(module, NO_POPUP, s, pending(s, initialValue instanceof String value && s.getOptions().contains(value) ? value : s.getValue()));
        }
        if (setting instanceof InputSetting s) {
            return new InputWidget(module, NO_POPUP, s, pending(s, initialValue instanceof String value ? value : s.getValue()));
        }
        if (setting instanceof ColorSetting s) {
            return new ColorPickerWidget(module, NO_POPUP, s, pending(s, initialValue instanceof ColorSetting.ColorValue value ? value : s.getValue()));
        }
        if (setting instanceof SelectableSetting s) {
            // Only the Set or List itself is type-checked; its elements are cast to String
            // unchecked.
            @SuppressWarnings("unchecked")
            Set<String> value = initialValue instanceof Set<?> set ? (Set<String>) set : s.getValue();
            return new SelectableWidget(module, NO_POPUP, s, pending(s, value));
        }
        if (setting instanceof SequenceSetting s) {
            @SuppressWarnings("unchecked")
            List<String> value = initialValue instanceof List<?> list ? (List<String>) list : s.getValue();
            return new SequenceWidget(module, NO_POPUP, s, pending(s, value));
        }
        if (setting instanceof CrosshairGridSetting s) {
            // The grid widget gets value.copy() rather than the object that was passed in.
            return new CrosshairGridWidget(module, s, pending(s, initialValue instanceof CrosshairGridSetting.GridValue value ? value.copy() : s.getValue()), () -> 0xFFFFFFFF);
        }
        // Any other setting type gets no value widget.
        return null;
    }

    private <T> SettingValueAccessor<T> pending(Setting<T> setting, T initialValue) {
        // Also records the accessor as pendingValue, so the accessor of the widget just built is
        // the one save reads.
        SettingValueAccessor<T> accessor = SettingValueAccessor.pending(setting, initialValue);
        pendingValue = accessor;
        return accessor;
    }

    /** The popup next to the anchor, kept inside the window as seen in the menu's layout coordinates. */
    private Layout buildLayout(int viewportWidth, int viewportHeight) {
        // Widget height plus 30 for its label gap; zero with no widget.
        float valueHeight = valueWidget == null ? 0.0F : valueWidget.getHeight() + 30.0F;
        // 196 covers the title, key field and mode buttons, and 30 the status line; with no widget
        // this gives 196 + 30 + 42 + 20 = 288.
        float height = 196.0F + valueHeight + 30.0F + BUTTON_HEIGHT + PADDING;
        // Kept above zero so the divisions below cannot divide by zero.
        float scale = Math.max(0.0001F, MenuManager.getCurrentLayoutScale());
        // The menu is scaled about the viewport centre, so the visible area in layout coordinates
        // spans centre ± half-size / scale. For example, width 1920 at scale 2 allows x from 960 -
        // 480 + 8 = 488 to 960 + 480 - 8 - 400 = 1032.
        float minX = viewportWidth * 0.5F - viewportWidth * 0.5F / scale + 8.0F;
        float minY = viewportHeight * 0.5F - viewportHeight * 0.5F / scale + 8.0F;
        float maxX = viewportWidth * 0.5F + viewportWidth * 0.5F / scale - 8.0F - WIDTH;
        float maxY = viewportHeight * 0.5F + viewportHeight * 0.5F / scale - 8.0F - height;
        // Placed 12 units below and right of the anchor, then clamped into that area; if the area
        // is smaller than the popup, max lets the left or top edge win.
        float x = (float) Math.max(minX, Math.min(maxX, anchorX + 12.0D));
        float y = (float) Math.max(minY, Math.min(maxY, anchorY + 12.0D));
        Rect popup = new Rect(x, y, WIDTH, height);
        float inner = WIDTH - PADDING * 2.0F;
        Rect keyField = new Rect(x + PADDING, y + 80.0F, inner, FIELD_HEIGHT);
        // The two mode buttons split the 360-unit inner width around a 10-unit gap: 175 each.
        float half = (inner - 10.0F) * 0.5F;
        Rect toggle = new Rect(x + PADDING, keyField.bottom() + 12.0F, half, 40.0F);
        Rect hold = new Rect(toggle.right() + 10.0F, toggle.y, half, 40.0F);
        Rect value = new Rect(x + PADDING, hold.bottom() + 30.0F, inner, valueWidget == null ? 0.0F : valueWidget.getHeight());
        // The status baseline sits 8 units below the value block.
        float statusY = y + 196.0F + valueHeight + 8.0F;
        float buttonY = y + height - PADDING - BUTTON_HEIGHT;
        // Three action buttons with two 10-unit gaps: (360 - 20) / 3 ≈ 113.3 each.
        float third = (inner - 20.0F) / 3.0F;
        Rect save = new Rect(x + PADDING, buttonY, third, BUTTON_HEIGHT);
        Rect clear = new Rect(save.right() + 10.0F, buttonY, third, BUTTON_HEIGHT);
        Rect cancel = new Rect(clear.right() + 10.0F, buttonY, third, BUTTON_HEIGHT);
        return new Layout(popup, keyField, toggle, hold, value, statusY, save, clear, cancel);
    }

    private static void renderField(Renderer2D renderer, Rect bounds, String label, boolean active, boolean hovered) {
        // The active fill is the client accent at 45% alpha and takes precedence over hover.
        int fill = active ? Color.getRGB(Colors.getClientPrimary(), 0.45D) : hovered ? GlassTheme.SURFACE_HOVER : GlassTheme.SURFACE_SOFT;
        renderer.rect(bounds.x, bounds.y, bounds.width, bounds.height, 14.0F, fill);
        renderer.rectOutline(bounds.x, bounds.y, bounds.width, bounds.height, 14.0F, active || hovered ? GlassTheme.OUTLINE_ACTIVE : GlassTheme.OUTLINE, 1.0F);
        renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.x + bounds.width * 0.5F, bounds.y + bounds.height * 0.5F + 6.0F, 16.0F, label, GlassTheme.TEXT_PRIMARY, "c");
    }

    private static String fit(Renderer2D renderer, String text, float size, float maxWidth) {
        String result = text;
        // Each pass drops two characters and appends an ellipsis, a net loss of one, until the
        // text fits or one character is left: "abcd" becomes "ab…", then "a…", then "…".
        while (result.length() > 1 && renderer.measureText(FontRegistry.INTER_SEMIBOLD, result, size).width > maxWidth) {
            result = result.substring(0, result.length() - 2) + "…";
        }
        return result;
    }

    private static boolean isSolidStyle() {
        // False when the menu settings module is unavailable, so blur is then allowed.
        MenuSettingsModule settings = MenuSettingsModule.getInstanceIfAvailable();
        return settings != null && settings.isSolidClickGuiStyle();
    }

    @Environment(EnvType.CLIENT)
    private record Rect(float x, float y, float width, float height) {
        boolean contains(double px, double py) {
            // Edges are inclusive on all sides.
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }

        float right() {
            return x + width;
        }

        float bottom() {
            return y + height;
        }
    }

    /**
     * One frame's rectangles in layout coordinates; statusY is the baseline of the status text.
     */
    @Environment(EnvType.CLIENT)
    private record Layout(Rect popup, Rect keyField, Rect toggleButton, Rect holdButton, Rect value, float statusY,
                          Rect saveButton, Rect clearButton, Rect cancelButton) {
    }
}
