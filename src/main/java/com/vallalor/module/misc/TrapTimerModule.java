/*
 * Starts a countdown when the player freshly presses the use key while holding netherite scrap in
 * either hand. The time left is shown both as the module list suffix and as a small HUD pill. The
 * tick handler detects the press and sets an end time in wall-clock milliseconds.
 * getModuleListSuffix turns that end time into m:ss text, and the render handler draws whatever it
 * returns. The module is only visible and usable on a supported server and turns itself off when
 * the client leaves one.
 */
package com.vallalor.module.misc;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.client.CompactHudPillRenderer;
import com.vallalor.module.client.HudScreenVisibility;
import com.vallalor.module.setting.SliderSetting;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class TrapTimerModule extends com.vallalor.module.Module {
    /**
     * Sets the countdown length in seconds: 5 to 60 in steps of 1, default 15, labelled as whole
     * seconds.
     */
    private final SliderSetting duration = addSetting(new SliderSetting("Duration", 5.0, 60.0, 15.0, 1.0,
            value -> String.format(Locale.ROOT, "%.0fs", value)));

    private EventBus.EventSubscription tickSubscription;
    private EventBus.EventSubscription renderSubscription;
    /**
     * Holds the use key state from the previous tick, so holding the key down starts the countdown
     * only once.
     */
    private boolean useWasPressed;
    /**
     * This is an absolute end time from System.currentTimeMillis. Zero, or any time already past,
     * means no trap is running.
     */
    private long trapEndsAtMs;
    /**
     * Stores the pill position. It is replaced each frame by the position the renderer reports
     * back.
     */
    private float panelX = 12.0f;
    private float panelY = 176.0f;

    public TrapTimerModule() {
        super("Trap Timer", "anomatweaks:icons/module/effects",
                "Counts down the trap after you use a trapka on Funtime.",
                ModuleCategory.FUNTIME, new KeyBinding(-1));
    }

    @Override
    public boolean isVisibleInModuleList() {
        return FuntimeServerSupport.isSupportedServer(class_310.method_1551());
    }

    @Override
    public boolean isVisibleInClickGui() {
        return FuntimeServerSupport.isSupportedServer(class_310.method_1551());
    }

    @Override
    public boolean isAvailableForInteraction() {
        return FuntimeServerSupport.isSupportedServer(class_310.method_1551());
    }

    @Override
    protected void onEnable() {
        useWasPressed = false;
        trapEndsAtMs = 0L;
        tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 0);
    }

    @Override
    protected void onDisable() {
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
        // Clearing the end time here, as well as in onEnable, makes sure the suffix is null until
        // the next use.
        trapEndsAtMs = 0L;
    }

    /** A fresh press of the use key while holding a trapka (netherite scrap) starts the countdown. */
    private void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        if (!FuntimeServerSupport.isSupportedServer(client)) {
            setEnabled(false);
            return;
        }
        boolean usePressed = client.field_1690.field_1904.method_1434();
        class_746 player = client.field_1724;
        // Needs a fresh press (held now but not last tick), no open screen and a player. Every new
        // use restarts the countdown at full length, even if one is still running.
        if (usePressed && !useWasPressed && client.field_1755 == null && player != null
                && (player.method_6047().method_31574(class_1802.field_22021) || player.method_6079().method_31574(class_1802.field_22021))) {
            // Converts slider seconds to milliseconds: 15.0 sets the end 15000 ms from now.
            trapEndsAtMs = System.currentTimeMillis() + Math.round(duration.getValue() * 1000.0);
        }
        // Updated on every tick, including ticks that start nothing, so the press check compares
        // against the true previous state.
        useWasPressed = usePressed;
    }

    private void handleRenderEvent(RenderEvent event) {
        String value = getModuleListSuffix();
        // The suffix doubles as the running check: null means there is nothing to draw.
        if (value == null || event.client().field_1724 == null || HudScreenVisibility.shouldHide(event.client())) {
            return;
        }
        CompactHudPillRenderer.Layout layout = CompactHudPillRenderer.render(event, "module.trap_timer_hud", panelX, panelY, true, "Trap", value);
        panelX = layout.x();
        panelY = layout.y();
    }

    /** The time left on the trap, rounded up to whole seconds, or null when no trap is running. */
    @Override
    public String getModuleListSuffix() {
        long remainingMs = trapEndsAtMs - System.currentTimeMillis();
        if (!isEnabled() || remainingMs <= 0L) {
            return null;
        }
        // Ceiling division: 14001 ms shows as 15 seconds and 1 ms as 1, so the display reaches
        // 0:00 only once the time is up.
        long seconds = (remainingMs + 999L) / 1000L;
        // 75 seconds becomes "1:15".
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
