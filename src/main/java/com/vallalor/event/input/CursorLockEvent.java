package com.vallalor.event.input;

import com.vallalor.event.CancellableEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The game is about to lock (grab) the cursor; cancelling it keeps the cursor free. */
@Environment(EnvType.CLIENT)
public final class CursorLockEvent extends CancellableEvent {
}
