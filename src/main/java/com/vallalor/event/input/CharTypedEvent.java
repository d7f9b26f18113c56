/*
 * Carries one typed character together with the window handle and modifier bits. The fields are
 * set once in the constructor, so the cancelled flag inherited from CancellableEvent is the only
 * state that changes.
 */
package com.vallalor.event.input;

import com.vallalor.event.CancellableEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A typed character; cancelling it keeps it from the game. */
@Environment(EnvType.CLIENT)
public final class CharTypedEvent extends CancellableEvent {
    private final long window;
    private final int codePoint;
    private final int modifiers;

    public CharTypedEvent(long window, int codePoint, int modifiers) {
        this.window = window;
        this.codePoint = codePoint;
        this.modifiers = modifiers;
    }

    public long window() { return window; }
    public int codePoint() { return codePoint; }
    public int modifiers() { return modifiers; }
}
