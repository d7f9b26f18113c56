/*
 * Starts the mod the way the launcher does and checks that each step of start-up left a trace.
 * StandInLauncher.createClientEntrypoints must yield exactly one entrypoint, an Anoma, which is
 * then run. After that, the "bind" command and the Zoom module must be registered, the config read
 * with Default.json written, and the friends list loaded. Finally the client joins a world and
 * renders one frame while a RENDER subscriber records each event's viewport width.
 */
package com.vallalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.commands.CommandManager;
import com.vallalor.config.ConfigManager;
import com.vallalor.event.Events;
import com.vallalor.friends.FriendsManager;
import com.vallalor.module.ModuleRegistry;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** The game starts the mod through fabric.mod.json's client entrypoint, and a frame reaches the mod's RENDER channel. */
class StartupTest {
    @Test
    void entrypointRunsTheStartupChainAndAFrameReachesRender() throws Exception {
        class_1041 window = new class_1041(854, 480, "Anoma start-up", false);
        class_310 client = new class_310(window, class_310.standInSession("Tester"));

        List<ClientModInitializer> entrypoints = StandInLauncher.createClientEntrypoints();
        assertEquals(1, entrypoints.size());
        assertInstanceOf(Anoma.class, entrypoints.getFirst());
        // The asserts below test state left behind by this single call.
        entrypoints.getFirst().onInitializeClient();

        assertNotNull(CommandManager.getInstance().find("bind"), "commands registered");
        assertNotNull(ModuleRegistry.getByName("Zoom"), "modules registered");
        assertTrue(ConfigManager.getInstance().isInitialized(), "config read");
        assertTrue(Files.exists(ConfigManager.getInstance().getConfigDirectory().resolve("Default.json")), "config written");
        assertTrue(FriendsManager.getInstance().isInitialized(), "friends loaded");

        // The world is joined before the subscription, so the only frame the listener sees is the
        // one rendered inside the try block.
        client.joinStandInWorld();
        List<Integer> renderedWidths = new ArrayList<>();
        // Closing the resource ends the subscription right after that frame, so the listener does
        // not stay on the shared RENDER channel.
        try (AutoCloseable render = Events.RENDER.subscribe(event -> renderedWidths.add(event.viewportWidth()))) {
            client.method_1523(true);
        }
        // Exactly one RENDER event arrived, and its width equals the window's method_4489 value.
        assertEquals(List.of(window.method_4489()), renderedWidths);
        window.close();
    }
}
