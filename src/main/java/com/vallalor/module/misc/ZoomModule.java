/*
 * Tracks whether a configurable key or mouse button is held, and while it is, applyZoom divides
 * the field of view it is given by the zoom factor. Key and mouse button events both go to
 * handleInput. That method compares the event code with the resolved zoom key and cancels the
 * matching event. applyZoom is static and reads the last constructed instance.
 */
package com.vallalor.module.misc;

import com.vallalor.commands.bind.KeyNameResolver;
import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SliderSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ZoomModule extends com.vallalor.module.Module {
    private static volatile ZoomModule instance;

    /**
     * The key is stored as a name. The validator accepts only names that KeyNameResolver can turn
     * into a code.
     */
    private final InputSetting zoomKey = addSetting(new InputSetting("Zoom Key", "C",
            value -> KeyNameResolver.resolve(value) != null));
    /**
     * Divisor from 1.5 to 10 in steps of 0.5, default 4.
     */
    private final SliderSetting zoomFactor = addSetting(new SliderSetting("Zoom Factor", 1.5, 10.0, 4.0, 0.5));

    private boolean zooming;
    private EventBus.EventSubscription keySubscription;
    private EventBus.EventSubscription mouseSubscription;

    public ZoomModule() {
        super("Zoom", "anomatweaks:icons/module/effects", "Narrows the field of view while the zoom key is held.",
                ModuleCategory.MISC, new KeyBinding(-1));
        instance = this;
    }

    @Override
    protected void onEnable() {
        zooming = false;
        // Key codes and mouse button codes go through the same comparison, so the resolved zoom
        // key can match either kind of event.
        keySubscription = Events.KEY_INPUT.subscribe(event -> handleInput(event.key(), event.action(), event::cancel));
        mouseSubscription = Events.MOUSE_BUTTON.subscribe(event -> handleInput(event.button(), event.action(), event::cancel));
    }

    @Override
    protected void onDisable() {
        if (keySubscription != null) {
            keySubscription.unsubscribe();
            keySubscription = null;
        }
        if (mouseSubscription != null) {
            mouseSubscription.unsubscribe();
            mouseSubscription = null;
        }
        zooming = false;
    }

    private void handleInput(int code, int action, Runnable cancel) {
        class_310 client = class_310.method_1551();
        // Having no player or an open screen ends zooming, so a release that happens inside a
        // screen cannot leave the zoom stuck on.
        if (client == null || client.field_1724 == null || client.field_1755 != null) {
            zooming = false;
            return;
        }
        Integer resolved = KeyNameResolver.resolve(zoomKey.getValue());
        // GLFW reports a key repeat as 2. Ignoring it leaves the state the press set and lets
        // repeats reach the game.
        if (resolved == null || resolved != code || action == 2) {
            return;
        }
        // A press (1) starts zooming and a release (0) ends it. Both are cancelled, so the zoom
        // key does nothing else in the game.
        zooming = action == 1;
        cancel.run();
    }

    /** The game's field of view, divided by the zoom factor while zooming. */
    public static float applyZoom(float fov) {
        ZoomModule module = instance;
        if (module == null || !module.isEnabled() || !module.zooming) {
            return fov;
        }
        // A field of view of 70 with factor 4 becomes 17.5.
        return (float) (fov / module.zoomFactor.getValue());
    }
}
