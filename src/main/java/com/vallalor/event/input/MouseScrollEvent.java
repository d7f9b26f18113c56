/*
 * Packs one scroll callback: the window handle, the cursor position, and the horizontal and
 * vertical offsets. All of these are fixed at construction, and only the inherited cancelled flag
 * can change.
 */
package com.vallalor.event.input;

import com.vallalor.event.CancellableEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A scroll at raw window cursor coordinates; cancelling it stops the game's handling. */
@Environment(EnvType.CLIENT)
public final class MouseScrollEvent extends CancellableEvent {
    private final long window;
    private final double cursorX;
    private final double cursorY;
    /**
     * The offsets are stored exactly as passed in; nothing here scales them or changes their sign.
     */
    private final double horizontal;
    private final double vertical;

    public MouseScrollEvent(long window, double cursorX, double cursorY, double horizontal, double vertical) {
        this.window = window;
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public long window() { return window; }
    public double cursorX() { return cursorX; }
    public double cursorY() { return cursorY; }
    public double horizontal() { return horizontal; }
    public double vertical() { return vertical; }
}
