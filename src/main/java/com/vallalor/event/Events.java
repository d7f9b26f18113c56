/*
 * Holds one static bus per event type, created when the class loads and shared by the whole
 * client. Code that publishes and code that listens meet through these fields. publishClientTick
 * wraps the client in a new ClientTickEvent on each call, and publishEntityImpact forwards an
 * event built by its caller. The other buses have no helper here, so callers publish on the field
 * itself.
 */
package com.vallalor.event;

import com.vallalor.event.combat.EntityImpactEvent;
import com.vallalor.event.input.CharTypedEvent;
import com.vallalor.event.input.CursorLockEvent;
import com.vallalor.event.input.KeyInputEvent;
import com.vallalor.event.input.MouseButtonEvent;
import com.vallalor.event.input.MouseScrollEvent;
import com.vallalor.event.input.MouseUpdateEvent;
import com.vallalor.event.lifecycle.ClientInitializeEvent;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.event.render.WorldRenderLateEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** The channels through which the game reaches the mod. */
@Environment(EnvType.CLIENT)
public final class Events {
    /**
     * Each bus starts with no listeners, and publishing on it calls nothing until something
     * subscribes.
     */
    public static final EventBus<ClientInitializeEvent> CLIENT_INITIALIZE = new EventBus<>();
    public static final EventBus<ClientTickEvent> CLIENT_TICK = new EventBus<>();
    public static final EventBus<KeyInputEvent> KEY_INPUT = new EventBus<>();
    public static final EventBus<CharTypedEvent> CHAR_TYPED = new EventBus<>();
    public static final EventBus<MouseButtonEvent> MOUSE_BUTTON = new EventBus<>();
    public static final EventBus<MouseScrollEvent> MOUSE_SCROLL = new EventBus<>();
    public static final EventBus<MouseUpdateEvent> MOUSE_UPDATE = new EventBus<>();
    public static final EventBus<CursorLockEvent> CURSOR_LOCK = new EventBus<>();
    public static final EventBus<RenderEvent> RENDER = new EventBus<>();
    public static final EventBus<WorldRenderEvent> WORLD_RENDER = new EventBus<>();
    public static final EventBus<WorldRenderLateEvent> WORLD_RENDER_LATE = new EventBus<>();
    public static final EventBus<EntityImpactEvent> ENTITY_IMPACT = new EventBus<>();

    /**
     * The class holds only static members and is never instantiated.
     */
    private Events() {
    }

    public static void publishClientTick(class_310 client) {
        CLIENT_TICK.publish(new ClientTickEvent(client));
    }

    public static void publishEntityImpact(EntityImpactEvent event) {
        ENTITY_IMPACT.publish(event);
    }
}
