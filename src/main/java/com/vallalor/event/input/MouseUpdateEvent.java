package com.vallalor.event.input;

import com.vallalor.event.CancellableEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The per-frame mouse-look update with the cursor movement since the last one; cancelling it skips the turn. */
@Environment(EnvType.CLIENT)
public final class MouseUpdateEvent extends CancellableEvent {
    private final double deltaX;
    private final double deltaY;

    public MouseUpdateEvent(double deltaX, double deltaY) {
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    public double deltaX() { return deltaX; }
    public double deltaY() { return deltaY; }
}
