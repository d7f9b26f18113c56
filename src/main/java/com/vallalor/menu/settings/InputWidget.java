/*
 * Edits one string setting through a row holding a single input box, in one of two modes chosen by
 * the setting's isKeyField. In text mode, a left click on the box focuses the embedded TextField,
 * and typed characters and editing keys go to it. commit then passes the text to the accessor on
 * Enter or on a click outside the box, and a refused value sets the invalid flag that render
 * draws. In key mode, a left click sets capturing, and the next key press or mouse click is turned
 * into a name by BindingManager and stored. updateState reloads the box from the accessor each
 * frame while it is unfocused, and a middle click on the row opens the bind popup with the stored
 * value.
 */
package com.vallalor.menu.settings;

import com.vallalor.menu.GlassTheme;
import com.vallalor.menu.settings.WidgetSupport.Rect;
import com.vallalor.module.Module;
import com.vallalor.module.bind.BindingManager;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.Setting;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * A text field. A click focuses it; Enter or a click elsewhere stores the text, which the setting may refuse (the field
 * then shows it as invalid and keeps the stored value). A key field instead captures the next key or mouse button and
 * stores its name.
 */
@Environment(EnvType.CLIENT)
public final class InputWidget implements SettingWidget {
    /**
     * Row height: the box starts 50 below the row top and is 50 tall, which leaves 16 under it.
     */
    private static final float HEIGHT = 116.0F;
    private static final float FIELD_TOP = 50.0F;
    private static final float FIELD_HEIGHT = 50.0F;
    private static final float FIELD_RADIUS = 14.0F;

    private final Module module;
    private final PopupOpenContext popupContext;
    private final InputSetting setting;
    private final SettingValueAccessor<String> accessor;
    /**
     * Empty placeholder and a 256-char cap; setText cuts accessor values that are longer than the
     * cap.
     */
    private final TextField field = new TextField("", 256);
    private final WidgetSupport.Presence presence = new WidgetSupport.Presence();
    private final SpringFloatAnimator hoverAnimator = WidgetSupport.animator(WidgetSupport.HOVER_SPRING, 0.0F);
    private Rect bounds = Rect.EMPTY;
    private Rect fieldBounds = Rect.EMPTY;
    private boolean hovered;
    private boolean capturing;
    /**
     * Set when the accessor refused the last store. It is cleared by a successful store, by any
     * key or character the field uses, or by collapse.
     */
    private boolean invalid;

    public InputWidget(Module module, PopupOpenContext popupContext, InputSetting setting, SettingValueAccessor<String> accessor) {
        this.module = module;
        this.popupContext = popupContext;
        this.setting = Objects.requireNonNull(setting, "setting");
        this.accessor = Objects.requireNonNull(accessor, "accessor");
    }

    @Override
    public void updateVisibility(boolean visible) {
        presence.update(visible);
        if (!visible) {
            // Hiding the row drops focus and capture without storing the text, so a hidden widget
            // stops claiming the keyboard.
            collapse();
        }
    }

    @Override
    public void updateState() {
        // The highlight stays on while the box owns the keyboard, even with the mouse elsewhere.
        hoverAnimator.setTarget(hovered || isKeyboardCaptured() ? 1.0F : 0.0F);
        // Only an unfocused box is reloaded, so text being typed is not overwritten each frame.
        // Once focus is lost, the stored value replaces whatever was typed, including refused
        // text.
        if (!field.isFocused()) {
            field.setText(accessor.get());
        }
    }

    @Override
    public void layout(float panelX, float top, float panelWidth) {
        bounds = new Rect(panelX, top, panelWidth, HEIGHT);
        // The box is inset 12 on each side; its width is floored at 0 for panels narrower than 24.
        fieldBounds = new Rect(panelX + 12.0F, top + FIELD_TOP, Math.max(0.0F, panelWidth - 24.0F), FIELD_HEIGHT);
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
            if (invalid) {
                renderer.text(FontRegistry.INTER_MEDIUM, bounds.right() - WidgetSupport.ROW_PADDING, bounds.y() + 34.0F, WidgetSupport.VALUE_SIZE, "Invalid value", WidgetSupport.INVALID, "r");
            }
            // Outline priority: the invalid colour first, then the active outline while capturing
            // or focused, otherwise a blend driven by hover.
            int outline = invalid ? WidgetSupport.INVALID : isKeyboardCaptured() ? GlassTheme.OUTLINE_ACTIVE : Color.lerp(GlassTheme.OUTLINE, GlassTheme.OUTLINE_HOVER, hover);
            renderer.rect(fieldBounds.x(), fieldBounds.y(), fieldBounds.width(), fieldBounds.height(), FIELD_RADIUS, Color.lerp(GlassTheme.SURFACE_SOFT, GlassTheme.SURFACE_HOVER, hover));
            renderer.rectOutline(fieldBounds.x(), fieldBounds.y(), fieldBounds.width(), fieldBounds.height(), FIELD_RADIUS, outline, 1.0F);
            float baseline = fieldBounds.centerY() + 6.0F;
            // Capture mode draws the prompt in place of the text and skips the field entirely.
            if (capturing) {
                renderer.text(FontRegistry.INTER_MEDIUM, fieldBounds.x() + 16.0F, baseline, WidgetSupport.LABEL_SIZE, "Press a key or mouse button...", WidgetSupport.TEXT_PRIMARY, "l");
                return;
            }
            // The clip is inset 10 on each side so that scrolled text cannot spill past the
            // rounded edge of the box.
            renderer.pushClipRect(Math.round(fieldBounds.x() + 10.0F), Math.round(fieldBounds.y()), Math.round(Math.max(0.0F, fieldBounds.width() - 20.0F)), Math.round(fieldBounds.height()));
            try {
                // Caret blink: currentTimeMillis()/530 stays even for 530 ms and then odd for 530
                // ms, so the caret shows half the time. The width limit of width-34 leaves 18
                // clear on the right, inside the clip.
                field.render(renderer, FontRegistry.INTER_MEDIUM, fieldBounds.x() + 16.0F, baseline, WidgetSupport.LABEL_SIZE, fieldBounds.width() - 34.0F,
                        WidgetSupport.TEXT_PRIMARY, WidgetSupport.TEXT_MUTED, System.currentTimeMillis() / 530L % 2L == 0L);
            } finally {
                // Popped in finally so that a failing draw does not leave the clip pushed on the
                // renderer.
                renderer.popClipRect();
            }
        });
    }

    @Override
    public void updateHoverState(double mouseX, double mouseY) {
        // Hover counts only the box, not the label part of the row.
        hovered = presence.visible() && fieldBounds.contains(mouseX, mouseY);
    }

    @Override
    public boolean isBlockingInteractions() {
        return capturing;
    }

    @Override
    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        // While capturing, any mouse button wherever it is clicked becomes the bind; for example,
        // button 1 is stored as formatKeyName(1).
        if (capturing) {
            capturing = false;
            store(BindingManager.getInstance().formatKeyName(button));
            return true;
        }
        boolean inside = presence.visible() && fieldBounds.contains(mouseX, mouseY);
        // This runs before the bounds check, so a click anywhere outside the box stores the text
        // and unfocuses it, even a click outside this row, which still returns false below.
        if (field.isFocused() && !inside) {
            commit();
            field.setFocused(false);
        }
        if (!presence.visible() || !bounds.contains(mouseX, mouseY)) {
            return false;
        }
        // A middle click anywhere on the row opens the bind popup seeded with the stored value,
        // not with unstored typed text.
        if (button == 2) {
            WidgetSupport.openBindPopup(popupContext, module, setting, mouseX, mouseY, accessor.get());
            return true;
        }
        if (button == 0 && inside) {
            // Key fields never focus the TextField; a left click only arms capture.
            if (setting.isKeyField()) {
                capturing = true;
            } else if (!field.isFocused()) {
                field.setFocused(true);
            }
        }
        // Left clicks inside the row are consumed even when they miss the box; other buttons pass
        // through.
        return button == 0;
    }

    @Override
    public boolean isKeyboardCaptured() {
        return capturing || field.isFocused();
    }

    @Override
    public boolean handleKeyInput(int key, int scancode, int action, int modifiers) {
        // Releases are swallowed while the box owns the keyboard and passed on otherwise.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) {
            return isKeyboardCaptured();
        }
        if (capturing) {
            // Only a fresh press is stored; repeats that arrive while capturing are consumed and
            // ignored.
            if (action == GLFW.GLFW_PRESS) {
                capturing = false;
                store(BindingManager.getInstance().formatKeyName(key));
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Refused text keeps focus so it can be corrected, and the invalid mark shows beside
            // it.
            if (commit()) {
                field.setFocused(false);
            }
            return true;
        }
        // Every other press is consumed, whether or not it is used. Any key the field acts on,
        // even a caret move, clears the invalid mark.
        if (field.handleKeyPressed(key, modifiers)) {
            invalid = false;
        }
        return true;
    }

    @Override
    public boolean handleCharTyped(int codePoint, int modifiers) {
        // Refused when unfocused or for control characters, and left for other handlers.
        if (!field.handleCharTyped(codePoint)) {
            return false;
        }
        invalid = false;
        return true;
    }

    @Override
    public void collapse() {
        capturing = false;
        field.setFocused(false);
        invalid = false;
    }

    @Override
    public Setting<?> getSetting() {
        return setting;
    }

    /** Stores the field's text; a refused text stays in the field, marked invalid. */
    private boolean commit() {
        return store(field.getText());
    }

    /**
     * Shared by text commits and captured key names. Only IllegalArgumentException counts as a
     * refusal: it keeps the accessor's value and sets invalid. The return value lets Enter keep
     * focus on failure.
     */
    private boolean store(String value) {
        try {
            accessor.set(value);
            invalid = false;
            return true;
        } catch (IllegalArgumentException ex) {
            invalid = true;
            return false;
        }
    }

    /** Text, caret and focus of one menu text field, with the usual editing keys and the clipboard. */
    @Environment(EnvType.CLIENT)
    public static final class TextField {
        private final String placeholder;
        private final int maxLength;
        private String text = "";
        /**
         * Caret as a char index into text, from 0 to text.length().
         */
        private int cursor;
        private boolean focused;

        public TextField(String placeholder, int maxLength) {
            this.placeholder = placeholder == null ? "" : placeholder;
            // A maxLength of zero or below becomes 1.
            this.maxLength = Math.max(1, maxLength);
        }

        public String getText() {
            return text;
        }

        public void setText(String value) {
            // Cut to maxLength chars, with the caret moved to the end.
            text = value == null ? "" : value.length() > maxLength ? value.substring(0, maxLength) : value;
            cursor = text.length();
        }

        public boolean isFocused() {
            return focused;
        }

        public void setFocused(boolean focused) {
            this.focused = focused;
            // Focusing or unfocusing moves the caret to the end, so a click never places it
            // mid-text.
            cursor = text.length();
        }

        public boolean handleCharTyped(int codePoint) {
            // isISOControl rejects characters such as tab or newline, so only printable input is
            // inserted.
            if (!focused || !Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint)) {
                return false;
            }
            insert(new String(Character.toChars(codePoint)));
            return true;
        }

        /** Editing keys of a focused field; returns whether the key was used. */
        public boolean handleKeyPressed(int key, int modifiers) {
            if (!focused) {
                return false;
            }
            // Control turns Backspace into delete-to-word-start and enables V, C and X.
            boolean control = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
            switch (key) {
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    // Example: with "foo bar", the caret at 7 and Control held, wordStart gives 4,
                    // leaving "foo ".
                    int start = control ? wordStart() : previous(cursor);
                    text = text.substring(0, start) + text.substring(cursor);
                    cursor = start;
                }
                // At the end of the text next returns the length, so Delete does nothing.
                case GLFW.GLFW_KEY_DELETE -> text = text.substring(0, cursor) + text.substring(next(cursor));
                case GLFW.GLFW_KEY_LEFT -> cursor = previous(cursor);
                case GLFW.GLFW_KEY_RIGHT -> cursor = next(cursor);
                case GLFW.GLFW_KEY_HOME -> cursor = 0;
                case GLFW.GLFW_KEY_END -> cursor = text.length();
                // Each of these needs Control, a non-null client and a non-null client.field_1774.
                // Otherwise the key is reported as unused so it can be handled elsewhere.
                case GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_X -> {
                    class_310 client = class_310.method_1551();
                    if (!control || client == null || client.field_1774 == null) {
                        return false;
                    }
                    if (key == GLFW.GLFW_KEY_V) {
                        // Line breaks become spaces so the single-line field stays single-line;
                        // insert then applies the length cap.
                        insert(client.field_1774.method_1460().replace('\n', ' ').replace('\r', ' '));
                    } else {
                        // Copy and cut take the whole text, not a selection; cut then empties the
                        // field.
                        client.field_1774.method_1455(text);
                        if (key == GLFW.GLFW_KEY_X) {
                            setText("");
                        }
                    }
                }
                default -> {
                    return false;
                }
            }
            return true;
        }

        /**
         * Draws the part of the text around the caret that fits maxWidth, the placeholder when empty and unfocused, and
         * the caret when showCaret.
         */
        public void render(Renderer2D renderer, FontObject font, float x, float baselineY, float size, float maxWidth,
                           int textColor, int placeholderColor, boolean showCaret) {
            if (text.isEmpty() && !focused) {
                renderer.text(font, x, baselineY, size, placeholder, placeholderColor, "l");
                return;
            }
            // An unfocused field is anchored at its end, so long text shows its tail.
            int anchor = focused ? cursor : text.length();
            int start = 0;
            // Drops leading code points until the part up to the anchor fits. If the anchor
            // follows 40 chars and only the last 30 fit, start ends near 10.
            while (start < anchor && renderer.measureText(font, text.substring(start, anchor), size).width > maxWidth) {
                start = next(start);
            }
            int end = anchor;
            // Then extends past the anchor while the next code point still fits, filling leftover
            // width with the text after the caret.
            while (end < text.length() && renderer.measureText(font, text.substring(start, next(end)), size).width <= maxWidth) {
                end = next(end);
            }
            renderer.text(font, x, baselineY, size, text.substring(start, end), textColor, "l");
            if (focused && showCaret) {
                // The caret sits at the measured width of the visible text before the anchor.
                float caretX = x + renderer.measureText(font, text.substring(start, anchor), size).width;
                renderer.rect(caretX, baselineY - size * 0.85F, 1.2F, size * 1.05F, textColor);
            }
        }

        private void insert(String value) {
            if (value == null || value.isEmpty()) {
                return;
            }
            // Cut to the room left: with maxLength 256 and 250 chars held, a 10-char paste inserts
            // 6.
            String inserted = value.length() > maxLength - text.length() ? value.substring(0, Math.max(0, maxLength - text.length())) : value;
            text = text.substring(0, cursor) + inserted + text.substring(cursor);
            cursor += inserted.length();
        }

        private int previous(int index) {
            // Steps back one code point, clamped at 0, so a surrogate pair moves as one.
            return index <= 0 ? 0 : text.offsetByCodePoints(index, -1);
        }

        private int next(int index) {
            // Steps forward one code point, clamped at the length.
            return index >= text.length() ? text.length() : text.offsetByCodePoints(index, 1);
        }

        private int wordStart() {
            // Skips whitespace before the caret, then the word before that: "foo bar  " with the
            // caret at 9 gives 4.
            int start = cursor;
            while (start > 0 && Character.isWhitespace(text.charAt(start - 1))) {
                start--;
            }
            while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
                start--;
            }
            return start;
        }
    }
}
