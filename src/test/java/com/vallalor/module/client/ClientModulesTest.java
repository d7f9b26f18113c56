package com.vallalor.module.client;

import static com.vallalor.module.StandInPlay.enableByKey;
import static com.vallalor.module.StandInPlay.joinWorld;
import static com.vallalor.module.StandInPlay.playerAhead;
import static com.vallalor.module.StandInPlay.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.vallalor.friends.FriendsManager;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.Modules;
import com.vallalor.module.client.cape.CapeLibrary;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SwitchSetting;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_310;
import net.minecraft.class_6880;
import net.minecraft.class_745;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.DiscordIpcStandIn;

/** Friends, effect notifications, Discord presence and capes through the stand-in game and the Discord stand-in. */
class ClientModulesTest {
    @Test
    void friendsCountOnlyWhileTheModuleIsOnAndCanBeLeftOutOfVisuals() {
        class_310 client = joinWorld(null);
        class_745 buddy = playerAhead(client, "Buddy");
        FriendsManager friends = FriendsManager.getInstance();
        friends.initialize();
        // Buddy is added only when missing, so the list never gets the name twice.
        if (!friends.isFriend("Buddy")) {
            friends.addFriend("Buddy");
        }
        ModuleRegistry.initialize();
        // Buddy is already listed, yet isFriend answers false while the module is off.
        assertFalse(FriendsModule.isFriend(buddy), "off: nobody is a friend");
        FriendsModule module = enableByKey(client, FriendsModule.class);
        SwitchSetting ignore = (SwitchSetting) module.getSetting("Ignore In Visuals");
        try {
            assertTrue(FriendsModule.isFriend(buddy));
            // The local player is never reported as a friend, even with the module on.
            assertFalse(FriendsModule.isFriend(client.field_1724));
            assertFalse(FriendsModule.shouldIgnoreFriendForVisuals(buddy));
            // With Ignore In Visuals off, a friend still counts for visuals; switching it on makes
            // shouldIgnoreFriendForVisuals true.
            ignore.setValue(true);
            assertTrue(FriendsModule.shouldIgnoreFriendForVisuals(buddy));
        } finally {
            // Restores the switch, the module and the friend list so other tests see the state
            // they expect.
            ignore.setValue(false);
            module.setEnabled(false);
            friends.removeFriend("Buddy");
        }
    }

    @Test
    void effectNotifyTellsWhenAnEffectStartsRunsOutAndEnds() {
        class_310 client = joinWorld(null);
        EffectNotifyModule module = enableByKey(client, EffectNotifyModule.class);
        try {
            // One tick plus a drain throws away notifications left over from earlier state, so
            // only the effect's notifications are counted.
            ticks(client, 1);
            HudNotificationCenter.drainPending();
            // Speed lasting 103 ticks at amplifier 1, shown as " II"; the 110-tick loop outlasts
            // it, so the effect starts, runs low and ends inside the loop.
            client.field_1724.method_6092(new class_1293(class_6880.method_40223(new class_1291("speed")), 103, 1));
            List<HudNotificationCenter.NotificationEntry> seen = new ArrayList<>();
            for (int tick = 0; tick < 110; tick++) {
                ticks(client, 1);
                seen.addAll(HudNotificationCenter.drainPending());
            }
            // Exactly three in order: started, a WARNING while it runs out, then ended; the list
            // is printed on failure.
            assertEquals(3, seen.size(), seen.toString());
            assertTrue(seen.get(0).message().endsWith(" II started"));
            assertEquals(HudNotificationCenter.Level.WARNING, seen.get(1).level());
            assertTrue(seen.get(2).message().endsWith(" II ended"));
        } finally {
            module.setEnabled(false);
        }
    }

    @Test
    void discordShowsWhereYouPlayAndClearsItWhenTurnedOff() throws Exception {
        try (DiscordIpcStandIn discord = DiscordIpcStandIn.start()) {
            class_310 client = joinWorld(null);
            ModuleRegistry.initialize();
            ((InputSetting) Modules.get(DiscordRpcModule.class).getSetting("Application ID")).setValue("123456789012345678");
            DiscordRpcModule module = enableByKey(client, DiscordRpcModule.class);
            try {
                // Presence arrives asynchronously, so the test polls for up to 10 seconds.
                await(() -> discord.currentActivity() != null);
                JsonObject activity = discord.currentActivity();
                assertEquals("Singleplayer", activity.get("details").getAsString());
                assertEquals("123456789012345678", discord.clientIds().get(0));
            } finally {
                module.setEnabled(false);
            }
            await(() -> discord.activities().get(discord.activities().size() - 1).isJsonNull());
        }
    }

    @Test
    void droppedPngBecomesACapeOnceWithItsTexture(@TempDir Path folder) throws Exception {
        class_310 client = joinWorld(null);
        CapeModule module = Modules.get(CapeModule.class);
        assertTrue(CapeModule.getAvailableCapes().stream().anyMatch(cape -> cape.id().equals("japan_cape")));
        // The nanoTime suffix gives each run a new file name, so the first import is never a
        // duplicate; the cape's id is "imported_" plus that name.
        String name = "cape" + System.nanoTime();
        Path png = folder.resolve(name + ".png");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        // A .png name over text content must be rejected.
        Path notAnImage = Files.writeString(folder.resolve("notes.png"), "not an image");
        try {
            assertTrue(module.importCape(png));
            assertFalse(module.importCape(png), "the same cape again adds nothing");
            assertFalse(module.importCape(notAnImage));
            // The texture is registered on a client tick, so one tick passes before the lookup.
            ticks(client, 1);
            CapeLibrary.CapeVariant imported = CapeLibrary.getInstance().resolveSelected("imported_" + name);
            assertNotNull(imported);
            assertNotNull(client.method_1531().method_4619(imported.texture()), "texture registered on the client tick");
        } finally {
            // Deletes the copy the import put in the config's capes folder, so later runs do not
            // find it already present.
            Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("anoma").resolve("capes").resolve(name + ".png"));
        }
    }

    /**
     * Checks the condition before each 50 ms sleep, returning at once when it already holds, and
     * fails with "timed out" after 10 seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50L);
        }
    }
}
