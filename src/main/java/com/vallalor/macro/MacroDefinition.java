/*
 * Holds one macro's settings: a fixed UUID plus a mutable name, enabled flag, message text, key
 * code, mouse-button flag, modifier and creation time. The constructor and every setter normalize
 * input the same way. Null strings become empty and other strings are trimmed, a null modifier
 * becomes NONE, and a negative creation time is clamped to zero. copy() builds an independent
 * instance from the current values, which lets MacroManager hand out copies while keeping its
 * stored definitions to itself.
 */
package com.vallalor.macro;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MacroDefinition {

    private final UUID id;
    private String name;
    private boolean enabled;
    private String messageText;
    /**
     * No range is enforced here; MacroManager treats any negative key code as unbound and rejects
     * it on save.
     */
    private int keyCode;
    /**
     * When true, keyCode is read as a mouse button index instead of a keyboard key, both when
     * matching input and when describing the binding.
     */
    private boolean mouseButton;
    private MacroModifier modifier;
    private long createdAtMillis;

    public MacroDefinition(
        UUID id,
        String name,
        boolean enabled,
        String messageText,
        int keyCode,
        boolean mouseButton,
        MacroModifier modifier,
        long createdAtMillis
    ) {
        this.id = Objects.requireNonNull(id, "id");
        this.name = sanitizeName(name);
        this.enabled = enabled;
        this.messageText = sanitizeMessageText(messageText);
        this.keyCode = keyCode;
        this.mouseButton = mouseButton;
        this.modifier = modifier == null ? MacroModifier.NONE : modifier;
        // A negative time such as -5 is stored as 0, and MacroManager.saveMacro treats 0 as unset
        // and stamps the current time.
        this.createdAtMillis = Math.max(0L, createdAtMillis);
    }

    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = sanitizeName(name);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMessageText() {
        return this.messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = sanitizeMessageText(messageText);
    }

    public int getKeyCode() {
        return this.keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public boolean isMouseButton() {
        return this.mouseButton;
    }

    public void setMouseButton(boolean mouseButton) {
        this.mouseButton = mouseButton;
    }

    public MacroModifier getModifier() {
        return this.modifier;
    }

    public void setModifier(MacroModifier modifier) {
        this.modifier = modifier == null ? MacroModifier.NONE : modifier;
    }

    public long getCreatedAtMillis() {
        return this.createdAtMillis;
    }

    public void setCreatedAtMillis(long createdAtMillis) {
        this.createdAtMillis = Math.max(0L, createdAtMillis);
    }

    /**
     * Going through the constructor reapplies the sanitizing, which leaves already-sanitized
     * values unchanged.
     */
    public MacroDefinition copy() {
        return new MacroDefinition(
            this.id,
            this.name,
            this.enabled,
            this.messageText,
            this.keyCode,
            this.mouseButton,
            this.modifier,
            this.createdAtMillis
        );
    }

    /**
     * Trims leading and trailing whitespace, so " Hi " becomes "Hi", and an all-space name becomes
     * empty, which MacroManager rejects as blank.
     */
    public static String sanitizeName(String value) {
        return value == null ? "" : value.trim();
    }

    public static String sanitizeMessageText(String value) {
        return value == null ? "" : value.trim();
    }
}
