/*
 * Keeps the attack key pressed on every client tick while the module is on, the client is on a
 * server FuntimeServerSupport accepts, and no screen is open. The tick handler subscribed in
 * onEnable sets the key and the holding flag. release lets go of the key only when this module
 * pressed it, so opening a screen or disabling hands the key back. Leaving a supported server
 * makes the module turn itself off.
 */
package com.vallalor.module.misc;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** Holds the attack key down, as if the mouse button were taped, while no screen is open. */
@Environment(EnvType.CLIENT)
public final class TapeMouseModule extends com.vallalor.module.Module {
    private EventBus.EventSubscription tickSubscription;
    /**
     * True only after this module has pressed the attack key, so release never lets go of a press
     * the player made.
     */
    private boolean holding;

    public TapeMouseModule() {
        super("Tape Mouse", "anomatweaks:icons/module/effects", "Keeps the attack button held down while no screen is open.",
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
        tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
    }

    @Override
    protected void onDisable() {
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
        release(class_310.method_1551());
    }

    private void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        if (!FuntimeServerSupport.isSupportedServer(client)) {
            // Turning itself off runs onDisable, which drops this subscription and releases the
            // key.
            setEnabled(false);
            return;
        }
        // An open screen lets go of the key at once, and the press resumes on the first tick after
        // the screen closes.
        if (client.field_1755 != null) {
            release(client);
            return;
        }
        // This is set again every tick rather than once, so a press cleared elsewhere is restored
        // on the next tick.
        client.field_1690.field_1886.method_23481(true);
        holding = true;
    }

    private void release(class_310 client) {
        if (holding && client != null) {
            client.field_1690.field_1886.method_23481(false);
        }
        holding = false;
    }
}
