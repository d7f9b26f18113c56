/*
 * Shared set-up for the misc module tests. joinWorld builds a windowless client, joins its world
 * and clears pending HUD notifications. enable fetches the shared module instance from Modules,
 * switches it on and records it. After each test, every recorded module is switched off.
 */
package com.vallalor.module.misc;

import com.vallalor.module.Module;
import com.vallalor.module.Modules;
import com.vallalor.module.client.HudNotificationCenter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;

/** A stand-in client in a singleplayer world (a supported server); modules switched on by a test are switched off after it. */
abstract class MiscModuleTestSupport {
    private final List<Module> enabled = new ArrayList<>();
    protected class_310 client;

    protected class_310 joinWorld() {
        client = new class_310(null, class_310.standInSession("Tester"));
        client.joinStandInWorld();
        // Clearing here keeps messages from earlier tests, or from joining, out of
        // notifications().
        HudNotificationCenter.clear();
        return client;
    }

    protected <T extends Module> T enable(Class<T> type) {
        T module = Modules.get(type);
        module.setEnabled(true);
        enabled.add(module);
        return module;
    }

    /**
     * Draining empties the pending queue, so each call returns only the messages raised since the
     * previous call.
     */
    protected List<String> notifications() {
        return HudNotificationCenter.drainPending().stream().map(HudNotificationCenter.NotificationEntry::message).toList();
    }

    @AfterEach
    void disableModules() {
        enabled.forEach(module -> module.setEnabled(false));
    }
}
