/*
 * Checks how the address of the joined server becomes the fingerprint sent with heartbeats, and
 * that three network-specific modules act only on a supported server. The first test reads the
 * last heartbeat body recorded by a StandInBackend. The second drives input through StandInPlay
 * and inspects the packets sent, the client's inventory and each module's enabled state. The third
 * calls ServerFingerprintResolver and PresenceConfig directly.
 */
package com.vallalor.presence;

import static com.vallalor.presence.BackendPeer.awaitTicks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anoma.backend.StandInBackend;

import com.vallalor.module.Modules;
import com.vallalor.module.StandInPlay;
import com.vallalor.module.misc.AutoReissueModule;
import com.vallalor.module.misc.FastXPModule;
import com.vallalor.module.player.AutoSwapModule;
import com.vallalor.module.setting.InputSetting;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2886;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ServerFingerprintTest {
    @Test
    void heartbeatNamesTheFuntimeNetworkOrTheServerHost() throws Exception {
        try (StandInBackend backend = StandInBackend.start(0)) {
            System.setProperty(BackendPeer.BASE_URL_PROPERTY, backend.baseUrl());
            PresenceClient.getInstance().initialize();
            // Each pair is a joined address and the fingerprint it must produce. A mixed-case host
            // with a port maps to the network id, and a mixed-case host with a trailing dot maps
            // to the lowercased host without the dot.
            for (String[] server : new String[][] {{"Mc.FunTime.su:25565", "network:funtime"}, {"Play.Example.NET.", "server:play.example.net"}}) {
                // Reset for each address, so every client session starts without the previous
                // fingerprint.
                PresenceClient.getInstance().resetRuntimeState();
                class_310 client = new class_310(null, class_310.standInSession("Tester"));
                client.joinStandInServer(server[0]);
                // The wait checks that the last heartbeat carries this address's fingerprint,
                // since a heartbeat from the previous pass may still be the last one recorded.
                awaitTicks(client, () -> !backend.received("heartbeat").isEmpty()
                        && backend.received("heartbeat").getLast().get("serverFingerprint").getAsString().equals(server[1]));
            }
        } finally {
            System.clearProperty(BackendPeer.BASE_URL_PROPERTY);
        }
    }

    @Test
    void funtimeModulesActOnlyOnASupportedServer() {
        for (String server : new String[] {"mc.funtime.su", "play.example.net"}) {
            // Every assertion below compares against this flag, so on the other host all three
            // effects must be absent.
            boolean supported = server.endsWith("funtime.su");
            class_310 client = new class_310(null, class_310.standInSession("Tester"));
            client.joinStandInServer(server);
            // Puts stacks of 16 and 3 items into slots 0 and 5 for the modules to act on.
            client.field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_8287, 16));
            client.field_1724.method_31548().method_5447(5, new class_1799(class_1802.field_8463, 3));
            FastXPModule fastXp = Modules.get(FastXPModule.class);
            AutoSwapModule autoSwap = Modules.get(AutoSwapModule.class);
            AutoReissueModule autoReissue = Modules.get(AutoReissueModule.class);
            ((InputSetting) autoSwap.getSetting("Swap Key")).setValue("R");
            fastXp.setEnabled(true);
            autoSwap.setEnabled(true);
            autoReissue.setEnabled(true);

            StandInPlay.mouse(client, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS);
            StandInPlay.key(client, GLFW.GLFW_KEY_R, GLFW.GLFW_PRESS);
            StandInPlay.ticks(client, 3);
            StandInPlay.mouse(client, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE);

            // A class_2886 packet must appear among the sent packets only on the supported server.
            assertEquals(supported, client.method_1562().sent().stream().anyMatch(packet -> packet instanceof class_2886), server);
            assertEquals(supported, client.field_1724.method_6079().method_31574(class_1802.field_8463), server);
            // On the unsupported server the modules must end up disabled, even though they were
            // enabled above.
            assertEquals(supported, fastXp.isEnabled() && autoSwap.isEnabled() && autoReissue.isEnabled(), server);
            // Switched off at the end of each pass, so the next address starts from the same
            // state.
            fastXp.setEnabled(false);
            autoSwap.setEnabled(false);
            autoReissue.setEnabled(false);
        }
    }

    @Test
    void addressesNormalizeAndTheSessionKeepsItsFingerprint() {
        // Leading and trailing spaces and case are ignored. A host that merely ends in the same
        // letters keeps the server: prefix and loses its port, a bracketed IPv6 address keeps its
        // brackets, and a blank address gives "unknown".
        assertEquals("network:funtime", ServerFingerprintResolver.normalizeMultiplayerAddress(" FUNTIME.SU "));
        assertEquals("server:notfuntime.su", ServerFingerprintResolver.normalizeMultiplayerAddress("notfuntime.su:25565"));
        assertEquals("server:[::1]", ServerFingerprintResolver.normalizeMultiplayerAddress("[::1]:25565"));
        assertEquals("unknown", ServerFingerprintResolver.normalizeMultiplayerAddress("  "));
        // When the new resolution is "unknown" the previous one is kept, a known new value
        // replaces the old one, and null for both gives "unknown".
        assertEquals("network:funtime", ServerFingerprintResolver.stabilizeForActiveSession("unknown", "network:funtime"));
        assertEquals("server:b", ServerFingerprintResolver.stabilizeForActiveSession("server:b", "server:a"));
        assertEquals("unknown", ServerFingerprintResolver.stabilizeForActiveSession(null, null));
        // Surrounding spaces and trailing slashes are stripped from the base URL, and the defaults
        // count as unconfigured.
        assertTrue(new PresenceConfig(" http://127.0.0.1:8787// ").isConfigured());
        assertEquals("http://127.0.0.1:8787", new PresenceConfig(" http://127.0.0.1:8787// ").baseUrl());
        assertFalse(PresenceConfig.defaults().isConfigured());
    }
}
