package com.vallalor.event;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** An event a listener can cancel; the publisher then skips the game's own handling. */
@Environment(EnvType.CLIENT)
public abstract class CancellableEvent {
    private boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
