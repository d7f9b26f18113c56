package com.vallalor.event;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Implemented by the hit-overlay texture: a reload refills it. Instances are held weakly, as textures are recreated. */
@Environment(EnvType.CLIENT)
public interface OverlayReloadEvent {
    Set<OverlayReloadEvent> LISTENERS = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    void onOverlayReload();

    static void register(OverlayReloadEvent listener) {
        LISTENERS.add(listener);
    }

    static void callEvent() {
        OverlayReloadEvent[] listeners;
        synchronized (LISTENERS) {
            listeners = LISTENERS.toArray(new OverlayReloadEvent[0]);
        }
        for (OverlayReloadEvent listener : listeners) {
            listener.onOverlayReload();
        }
    }
}
