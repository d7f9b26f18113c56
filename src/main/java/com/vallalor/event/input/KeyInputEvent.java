/*
 * An immutable record of one GLFW key callback: the window handle, key code, platform scancode,
 * action and modifier bits, read through accessor methods. After construction, only the cancelled
 * flag inherited from CancellableEvent can change, when a listener sets it.
 */
package com.vallalor.event.input;

import com.vallalor.event.CancellableEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A key press, repeat or release (GLFW codes); cancelling it stops the game's own handling. */
@Environment(EnvType.CLIENT)
public final class KeyInputEvent extends CancellableEvent {
    private final long window;
    private final int key;
    private final int scancode;
    private final int action;
    private final int modifiers;

    public KeyInputEvent(long window, int key, int scancode, int action, int modifiers) {
        this.window = window;
        this.key = key;
        this.scancode = scancode;
        this.action = action;
        this.modifiers = modifiers;
    }

    public long window() { return window; }
    public int key() { return key; }
    public int scancode() { return scancode; }
    public int action() { return action; }
    public int modifiers() { return modifiers; }
}
