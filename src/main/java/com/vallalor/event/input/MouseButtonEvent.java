/*
 * Holds one mouse button callback together with the cursor position at that moment, so listeners
 * get both from a single object. All values are fixed at construction, and only the inherited
 * cancelled flag changes afterwards.
 */
package com.vallalor.event.input;

import com.vallalor.event.CancellableEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.glfw.GLFW;

/** A mouse button (GLFW code 0-7) pressed or released at raw window cursor coordinates; cancelling it stops the game's handling. */
@Environment(EnvType.CLIENT)
public final class MouseButtonEvent extends CancellableEvent {
    private final long window;
    private final int button;
    private final int action;
    private final int modifiers;
    private final double cursorX;
    private final double cursorY;

    public MouseButtonEvent(long window, int button, int action, int modifiers, double cursorX, double cursorY) {
        this.window = window;
        this.button = button;
        this.action = action;
        this.modifiers = modifiers;
        this.cursorX = cursorX;
        this.cursorY = cursorY;
    }

    public long window() { return window; }
    public int button() { return button; }
    public int action() { return action; }
    public int modifiers() { return modifiers; }
    public double cursorX() { return cursorX; }
    public double cursorY() { return cursorY; }

    /**
     * True only when action equals GLFW_PRESS; a release or any other action value gives false.
     */
    public boolean isPress() {
        return action == GLFW.GLFW_PRESS;
    }
}
