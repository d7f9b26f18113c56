package com.vallalor.module.paint;

import com.vallalor.event.Events;
import com.vallalor.event.OverlayReloadEvent;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import org.lwjgl.glfw.GLFW;

/**
 * Hit color module for customizing the color of entities when they are being attacked.
 */
@Environment(EnvType.CLIENT)
public final class HitColorModule extends com.vallalor.module.Module {

    private final ColorSetting hitColor = addSetting(new ColorSetting(
        "Hit Color",
        ColorSetting.ColorValue.fromRgba(0xFFFF0000)
    ));

    /** Subscription for cleanup */
    private AutoCloseable tickSubscription;

    public HitColorModule() {
        super(
            "Hit Color",
            "anomatweaks:icons/module/hitcolor",
            "Changes the color when entities take damage.",
            ModuleCategory.PAINT,
            new KeyBinding(GLFW.GLFW_KEY_UNKNOWN)
        );
    }

    /** Returns the hit color as {r, g, b, a}. */
    public int[] getHitColorRGBA() {
        // The shifts read the packed value as ARGB and return it reordered as r, g, b, a. For
        // example, 0xFFFF0000 gives {255, 0, 0, 255}.
        int rgba = hitColor.getValue().toRgba();          // 0xAARRGGBB
        int r = (rgba >> 16) & 0xFF;
        int g = (rgba >> 8)  & 0xFF;
        int b = (rgba)       & 0xFF;
        // The mask keeps alpha within 0 to 255 whatever shift is used.
        int a = (rgba >>> 24) & 0xFF;                     // extract A
        return new int[] { r, g, b, a };
    }

    @Override
    protected void onEnable() {
        // Apply the current color immediately
        OverlayReloadEvent.callEvent();

        // Register for client tick to poll for changes
        unsubscribe();
        // Fires an overlay reload on every tick while enabled, whether or not the color changed.
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick, 0);
    }

    @Override
    protected void onDisable() {
        // Unsubscribing first ensures no tick reload can follow the final reload below.
        unsubscribe();
        // Reload resources
        OverlayReloadEvent.callEvent();
    }

    /**
     * Safely unsubscribes from events.
     */
    private void unsubscribe() {
        if (tickSubscription == null) return;
        try {
            // A failing close is ignored. The field is cleared anyway, so the next enable starts
            // without a stale subscription.
            tickSubscription.close();
        } catch (Exception ignored) {}
        tickSubscription = null;
    }

    /**
     * Client tick handler that fires an overlay reload.
     * 
     * @param event the tick event (unused)
     */
    private void onTick(ClientTickEvent event) {
        OverlayReloadEvent.callEvent();
    }
}
