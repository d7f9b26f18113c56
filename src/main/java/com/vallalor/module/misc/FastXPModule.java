/*
 * Sends one extra use action for each hand holding a stack that matches class_1802.field_8287, on
 * each client tick while the module is on. The sends happen only if the supported-server check
 * passes, field_1755 is unset and the field_1904 binding reports pressed through method_1434. The
 * subscription made in onEnable drives handleClientTick, and onDisable removes it. If the server
 * check fails during a tick, the module switches itself off from inside the handler.
 */
package com.vallalor.module.misc;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2886;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class FastXPModule extends com.vallalor.module.Module {
    /**
     * Set in onEnable and cleared in onDisable, so a second disable finds null and does not
     * unsubscribe twice.
     */
    private EventBus.EventSubscription tickSubscription;

    public FastXPModule() {
        super("FastXP", "anomatweaks:icons/module/effects",
                "Accelerates experience bottle throwing while you hold use on Funtime.",
                ModuleCategory.FUNTIME, new KeyBinding(-1));
    }

    /**
     * All three visibility and interaction checks use the same server test, so the module is
     * hidden and unusable on any other server.
     */
    @Override
    public boolean isVisibleInModuleList() {
        return isSupportedServer(class_310.method_1551());
    }

    @Override
    public boolean isVisibleInClickGui() {
        return isSupportedServer(class_310.method_1551());
    }

    @Override
    public boolean isAvailableForInteraction() {
        return isSupportedServer(class_310.method_1551());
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
    }

    private void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        // The server check comes before the null check on client, and FuntimeServerSupport returns
        // false for null, so a null client disables the module instead of just skipping the tick.
        if (!isSupportedServer(client)) {
            setEnabled(false);
            return;
        }
        if (client == null || client.field_1755 != null || client.field_1690 == null) {
            return;
        }
        // Acts only while the field_1904 binding is held, so sends stop on the first tick after it
        // is released.
        if (!client.field_1690.field_1904.method_1434()) {
            return;
        }

        class_746 player = client.field_1724;
        if (player == null || player.field_3944 == null) {
            return;
        }

        // The hands are checked independently, so matching stacks in both hands give two sends in
        // the same tick.
        sendFastXpPacket(player, class_1268.field_5808, player.method_6047());
        sendFastXpPacket(player, class_1268.field_5810, player.method_6079());
    }

    private void sendFastXpPacket(class_746 player, class_1268 hand, class_1799 stack) {
        if (stack == null || !stack.method_31574(class_1802.field_8287)) {
            return;
        }
        // The sequence argument is fixed at 0, and method_5705 and method_5695 are read with 1.0f
        // at the moment of sending.
        player.field_3944.method_52787(new class_2886(hand, 0, player.method_5705(1.0f), player.method_5695(1.0f)));
    }

    private boolean isSupportedServer(class_310 client) {
        return FuntimeServerSupport.isSupportedServer(client);
    }
}
