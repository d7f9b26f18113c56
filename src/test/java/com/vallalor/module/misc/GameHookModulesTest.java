/*
 * Reaches each module through the entry points the game itself calls, then checks the visible
 * result. These entry points are key and mouse callbacks, client ticks, rendered frames, incoming
 * packets and opened screens. The results checked are gamma and status effects, stack sizes, sent
 * packets, shown screens, texture pixels and recorded draw calls. Helpers build input events, join
 * a server by address, open a container screen, tick until a condition holds, and count recorded
 * fills or world text vertices. Tests that change a module setting put it back in a finally block,
 * so later tests start from defaults.
 */
package com.vallalor.module.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.vallalor.module.Modules;
import com.vallalor.module.StandInPlay;
import com.vallalor.module.client.BetterTabModule;
import com.vallalor.module.client.ChatBubblesModule;
import com.vallalor.module.client.DamageIndicatorModule;
import com.vallalor.module.client.EffectNotifyModule;
import com.vallalor.module.combat.LowHealthAlertModule;
import com.vallalor.module.paint.FireFlyModule;
import com.vallalor.module.paint.FullbrightModule;
import com.vallalor.module.paint.GlintColorizerModule;
import com.vallalor.module.paint.HitColorModule;
import com.vallalor.module.player.QuickRespawnModule;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.texture.ColorizedGlintTexture;
import com.vallalor.util.GammaManager;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_10537;
import net.minecraft.class_1049;
import net.minecraft.class_11908;
import net.minecraft.class_1011;
import net.minecraft.class_1277;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1812;
import net.minecraft.class_1828;
import net.minecraft.class_1844;
import net.minecraft.class_2561;
import net.minecraft.class_2720;
import net.minecraft.class_2856;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3288;
import net.minecraft.class_332;
import net.minecraft.class_345;
import net.minecraft.class_410;
import net.minecraft.class_433;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_476;
import net.minecraft.class_490;
import net.minecraft.class_5498;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_7743;
import net.minecraft.class_918;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Modules reached as the game reaches them: keys, mouse, ticks, frames, packets and screens of the stand-in. */
class GameHookModulesTest extends MiscModuleTestSupport {
    private void joinServer(String address) {
        // Replaces the inherited client with a new one joined to the given address. Tests that
        // need a server connection or depend on the address use this instead of joinWorld.
        client = new class_310(null, class_310.standInSession("Tester"));
        client.joinStandInServer(address);
    }

    private void key(int key, int action) {
        // Delivers the key straight to the keyboard handler, the way the window callback would.
        client.field_1774.method_1466(0L, action, new class_11908(key, 0, 0));
    }

    private void tap(int key) {
        // A press followed by a release gives a full keystroke, so the key is not left held for
        // the next step.
        key(key, GLFW.GLFW_PRESS);
        key(key, GLFW.GLFW_RELEASE);
    }

    /** The colours of the 16 x 16 fills drawn at (x, y). */
    private static List<Integer> fillsAt(class_332 frame, int x, int y) {
        // Only 16 by 16 fills at exactly (x, y) count, which matches a slot highlight drawn at an
        // item's corner.
        return frame.drawn().stream().filter(d -> d.kind().equals("fill") && d.x() == x && d.y() == y && d.width() == 16 && d.height() == 16)
                .map(class_332.Drawn::color).toList();
    }

    /** How many vertices a world frame gave the text layer. */
    private long worldTextVertices() {
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        // Clearing the recorded layers first makes the sum cover only the next frame, not earlier
        // ones.
        consumers.drawnLayers().clear();
        client.method_1523(true);
        return consumers.drawnLayers().stream().filter(r -> r.layer().name().equals("text")).mapToLong(r -> r.vertices().size()).sum();
    }

    @Test
    void fullbrightRaisesTheGammaOrGivesNightVisionAndRestoresOnDisable() {
        joinWorld();
        // The gamma saved before enabling is the value that disabling must put back.
        double original = GammaManager.getOriginalGamma();
        FullbrightModule module = enable(FullbrightModule.class);
        ComboSetting mode = (ComboSetting) module.getSetting("Mode");
        try {
            // One tick and one frame let the module apply brightness, and the lightmap then
            // reports the raised value 15.
            client.method_1574();
            client.method_1523(true);
            assertEquals(15.0F, client.field_1773.method_22974().appliedGamma(), "the lightmap is built with the slider's gamma");

            // The Potion path skips gamma altogether. A tick grants night vision with a remaining
            // value above 1,000,000,000, and gamma stays at the saved value.
            mode.setValue("Potion");
            client.method_1574();
            class_1293 nightVision = client.field_1724.method_6112(class_1294.field_5925);
            assertTrue(nightVision != null && nightVision.method_5584() > 1_000_000_000, "an endless night vision");
            assertEquals(original, GammaManager.getGamma());
        } finally {
            // Mode goes back to Brightness even if an assertion failed, so the shared setting is
            // at its default for other tests.
            mode.setValue("Brightness");
        }
        // Disabling while in Brightness mode still removes the night vision granted earlier and
        // restores gamma, so cleanup does not depend on the current mode.
        module.setEnabled(false);
        assertFalse(client.field_1724.method_6059(class_1294.field_5925));
        assertEquals(original, GammaManager.getGamma());
    }

    @Test
    void potionFixLetsPotionsStackToSixtyFour() {
        class_1799 potions = new class_1799(new class_1812(class_2960.method_60656("potion")), 2);
        // Without the module a potion stack holds 1. Enabling raises both the stack's and the
        // item's maximum to 64.
        assertEquals(1, potions.method_7914());
        enable(PotionFixModule.class);
        assertEquals(64, potions.method_7914());
        assertEquals(64, potions.method_7909().method_7882());
        assertEquals(16, new class_1799(class_1802.field_8634).method_7914(), "other items keep their size");
    }

    @Test
    void serverPackUnlockerUnpinsTheServerPackAndAnswersADisabledOneAsLoaded() {
        joinServer("play.example.net");
        client.method_1558().method_2995(class_642.class_643.field_3764);
        class_3288 serverPack = new class_3288("server", true);
        UUID id = UUID.randomUUID();
        class_2720 offer = new class_2720(id, "https://packs.example.net/pack.zip", "", true, null);
        ServerPackUnlockerModule module = enable(ServerPackUnlockerModule.class);

        // The pack was built pinned with true, and enabling the module unpins it.
        assertFalse(serverPack.method_14465(), "the server pack can be moved");
        // With the module on, handling the offer sends exactly one response, for the offer's id,
        // and keeps no offered pack.
        offer.method_11774(client.method_1562());
        assertEquals(List.of(new class_2856(id, class_2856.class_2857.field_13017)),
                client.method_1562().sent().stream().filter(p -> p instanceof class_2856).toList());
        assertEquals(List.of(), client.method_1562().offeredPacks(), "the packet is dropped");

        // After disabling, the pack is pinned again and the same offer reaches the handler's
        // offered list unchanged.
        module.setEnabled(false);
        assertTrue(serverPack.method_14465());
        offer.method_11774(client.method_1562());
        assertEquals(List.of(offer), client.method_1562().offeredPacks());
    }

    @Test
    void quickLeaveLeavesOnItsKeyAtOnceOrAfterConfirming() {
        joinWorld();
        QuickLeaveModule module = enable(QuickLeaveModule.class);
        // While a sign edit screen is open, Delete is typed into the screen. After closing it and
        // ticking, the world is still there.
        client.method_1507(new class_7743() { });
        tap(GLFW.GLFW_KEY_DELETE);
        client.method_1507(null);
        client.method_1574();
        assertNotNull(client.field_1687, "the key typed on a sign stays");

        // Tick listeners after Quick Leave's run on the tick that leaves, when the player is gone.
        enable(EffectNotifyModule.class);
        enable(LowHealthAlertModule.class);
        enable(FireFlyModule.class);
        enable(QuickRespawnModule.class);
        // The inventory screen does not take the key, so the following tick leaves. The other
        // enabled modules' tick code also runs on that tick.
        client.method_1507(new class_490(client.field_1724));
        tap(GLFW.GLFW_KEY_DELETE);
        client.method_1574();
        assertNull(client.field_1687, "leaves from the inventory");

        SwitchSetting confirm = (SwitchSetting) module.getSetting("Confirm");
        // With Confirm on, each round needs its own key press and tick, because answering closes
        // the question screen.
        confirm.setValue(true);
        try {
            joinWorld();
            tap(GLFW.GLFW_KEY_DELETE);
            client.method_1574();
            // Answering no closes the question and leaves nothing open.
            assertInstanceOf(class_410.class, client.field_1755).answer(false);
            assertNull(client.field_1755);
            assertNotNull(client.field_1687, "No stays in the world");
            tap(GLFW.GLFW_KEY_DELETE);
            client.method_1574();
            assertInstanceOf(class_410.class, client.field_1755).answer(true);
            assertNull(client.field_1687);
        } finally {
            // Confirm is switched off even on failure, so later tests leave without a question.
            confirm.setValue(false);
        }
    }

    @Test
    void safeLeaveAsksBeforeThePauseMenuDisconnectsDuringAPvpBossBar() {
        joinWorld();
        enable(SafeLeaveModule.class);
        // A boss bar with a PvP countdown title marks combat, which is what makes the module ask.
        client.field_1705.bossBarHud().addBossBar(new class_345(UUID.randomUUID(), class_2561.method_43470("Режим ПВП: 12 сек."), 1.0F));
        // Escape opens the pause menu whose disconnect routine is called below.
        tap(GLFW.GLFW_KEY_ESCAPE);
        class_2561 reason = class_2561.method_43471("menu.disconnect");

        // The pause menu's disconnect routine first shows a question instead of leaving. No
        // returns to the pause menu and keeps the world.
        class_433.method_72130(client, reason);
        assertInstanceOf(class_410.class, client.field_1755).answer(false);
        assertInstanceOf(class_433.class, client.field_1755, "No goes back to the pause menu");
        assertNotNull(client.field_1687);

        // Calling it again asks again, so a refusal is not remembered, and yes then disconnects.
        class_433.method_72130(client, reason);
        assertInstanceOf(class_410.class, client.field_1755).answer(true);
        assertNull(client.field_1687);
    }

    /** Opens a six-row container screen, as the server would, with an item in the slot to be clicked. */
    private class_1707 openContainer(int syncId, String title, int slot) {
        // The 54-slot container is six rows of nine. It holds one item at the slot the module
        // should click, and that item is what lets the later check see the click.
        class_1277 container = new class_1277(54);
        container.method_5447(slot, new class_1799(class_1802.field_8695));
        class_1661 inventory = client.field_1724.method_31548();
        class_1707 handler = new class_1707(syncId, inventory, container, 6);
        // The handler becomes the player's open handler before the screen opens, in the same order
        // as a server-sent open.
        client.field_1724.field_7512 = handler;
        client.method_1507(new class_476(handler, inventory, class_2561.method_43470(title)));
        return handler;
    }

    private void tickUntil(BooleanSupplier done, String what) throws InterruptedException {
        // Ticks with 50 ms pauses until the condition holds or 4 seconds of wall time pass. The
        // final assertion then fails with the given description if it never held.
        long deadline = System.currentTimeMillis() + 4000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            client.method_1574();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean(), what);
    }

    @Test
    void autoReissueOpensTheAuctionAndRelistsOnFunTime() throws Exception {
        joinServer("mc.funtime.su");
        AutoReissueModule module = enable(AutoReissueModule.class);
        // The minute to the first run has passed.
        var nextRun = AutoReissueModule.class.getDeclaredField("nextAutoRunAtMs");
        nextRun.setAccessible(true);
        // Reflection sets the private next-run time to now, so the next tick runs at once instead
        // of waiting.
        nextRun.setLong(module, System.currentTimeMillis());
        client.method_1574();
        // That first tick sends only the auction command.
        assertEquals(List.of("command:ah"), client.method_1562().sent());

        // Each screen is opened only after the previous step is seen, in the order a server would
        // reply. Slot 46 is clicked first, then slot 52, then the screen closes and the last
        // notification reports success.
        class_1703 auction = openContainer(1, "Auction", 46);
        tickUntil(() -> !auction.method_34255().method_7960(), "slot 46 (my auctions) is clicked");
        class_1703 myAuctions = openContainer(2, "My auctions", 52);
        tickUntil(() -> !myAuctions.method_34255().method_7960(), "slot 52 (relist) is clicked");
        tickUntil(() -> client.field_1755 == null, "the screen is closed");
        assertEquals("Relisted successfully", notifications().getLast());
    }

    @Test
    void glintColorRecoloursTheGlintTextureAndRestoresVanilla() {
        joinWorld();
        GlintColorizerModule module = Modules.get(GlintColorizerModule.class);
        ColorSetting itemColor = (ColorSetting) module.getSetting("Item Glint Color");
        // The colour is set before enabling, so the recoloured texture is built green from the
        // start.
        itemColor.setValue(ColorSetting.ColorValue.fromRgba(0xFF00FF00));
        try {
            enable(GlintColorizerModule.class);
            // Enabling swaps the glint texture for a ColorizedGlintTexture.
            assertInstanceOf(ColorizedGlintTexture.class, client.method_1531().method_4619(class_918.field_43087));
            // The stand-in glint is mid grey (0x80), so the tint comes out at half its brightness.
            assertEquals(0xFF008000, glintPixel());
            // A colour change is picked up on the next tick. Red at half brightness gives
            // 0xFF800000.
            itemColor.setValue(ColorSetting.ColorValue.fromRgba(0xFFFF0000));
            client.method_1574();
            assertEquals(0xFF800000, glintPixel());
            // Disabling puts back a class_1049 texture with the untinted grey pixel 0xFF808080.
            module.setEnabled(false);
            assertInstanceOf(class_1049.class, client.method_1531().method_4619(class_918.field_43087));
            assertEquals(0xFF808080, glintPixel());
        } finally {
            // The colour goes back to its default even if an assertion failed.
            itemColor.reset();
        }
    }

    private int glintPixel() {
        // Pixel (1, 1) is read through the same cast for the module's texture and the restored
        // one, so the test needs both to be class_10537.
        return ((class_10537) client.method_1531().method_4619(class_918.field_43087)).contents().comp_3447().method_61940(1, 1);
    }

    @Test
    void hitColorRefillsTheHitRowsOfTheOverlayTexture() {
        joinWorld();
        class_4608 overlay = new class_4608();
        // The module edits this same image in place, so it is read again after each change without
        // being fetched anew.
        class_1011 image = overlay.texture().method_4525();
        assertEquals(0xB2FF0000, image.method_61940(0, 0), "vanilla red");
        HitColorModule module = Modules.get(HitColorModule.class);
        ColorSetting color = (ColorSetting) module.getSetting("Hit Color");
        color.setValue(ColorSetting.ColorValue.fromRgba(0xFF0000FF));
        try {
            enable(HitColorModule.class);
            // The stored alpha byte is 255 minus the colour's alpha. An opaque 0xFF0000FF becomes
            // 0x000000FF, and below 0x80 becomes 0x7F.
            assertEquals(0x000000FF, image.method_61940(3, 7), "an opaque colour replaces the entity's own");
            color.setValue(ColorSetting.ColorValue.fromRgba(0x8000FF00));
            client.method_1574();
            assertEquals(0x7F00FF00, image.method_61940(3, 7));
            // The module leaves row 8 untouched.
            assertEquals(0xFFFFFFFF, image.method_61940(0, 8), "the white flash rows stay");
            module.setEnabled(false);
            // Disabling rewrites the hit rows with the vanilla red.
            assertEquals(0xB2FF0000, image.method_61940(3, 7));
        } finally {
            color.reset();
        }
    }

    @Test
    void freelookTurnsTheCameraWithTheMouseWhileThePlayerKeepsLooking() {
        joinWorld();
        enable(FreelookModule.class);
        float yaw = client.field_1724.method_36454();
        // Holding left Alt switches the view to the front view.
        key(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_PRESS);
        assertEquals(class_5498.field_26666, client.field_1690.method_31044(), "front view");

        // A 200 px mouse move is followed by twenty frames, which give the camera time to apply
        // the whole movement.
        client.field_1729.method_1600(0L, 200.0, 0.0);
        for (int frame = 0; frame < 20; frame++) {
            client.method_1523(true);
        }
        // The player's yaw is unchanged while the camera turned 200 × 0.15 = 30 degrees.
        assertEquals(yaw, client.field_1724.method_36454());
        assertEquals(yaw + 30.0F, client.field_1773.method_19418().method_19330(), 0.5F, "200 px at 0.15 degrees each");

        key(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_RELEASE);
        // Releasing Alt restores the view. 300 px then turn the player 15 degrees, which is 0.05
        // degrees per pixel on this path.
        assertEquals(class_5498.field_26664, client.field_1690.method_31044());
        client.field_1729.method_1600(0L, 300.0, 0.0);
        client.method_1523(true);
        assertEquals(yaw + 15.0F, client.field_1724.method_36454(), 0.01F, "the mouse turns the player again");
    }

    @Test
    void betterTabShowsAPageOfTheTabListThatTheWheelScrolls() {
        joinServer("play.example.net");
        // 25 entries with pings 40 to 64, more than one page holds.
        for (int i = 0; i < 25; i++) {
            client.method_1562().addPlayerListEntry(new class_640(new GameProfile(UUID.randomUUID(), "Player" + i), 40 + i));
        }
        enable(BetterTabModule.class);
        key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_PRESS);
        try {
            List<String> shown = tabNames();
            // The first page shows 20 of the 25 entries, starting at the first.
            assertEquals(20, shown.size(), "Visible Entries");
            assertEquals("Player0", shown.getFirst());
            assertTrue(client.field_1773.lastFrame().drawn().stream().anyMatch(d -> d.kind().equals("text") && d.what().equals("40")),
                    "the ping as a number");

            // One wheel step down, vertical -1, shifts the page by one entry, so it now runs from
            // Player1 to Player20.
            client.field_1729.method_1598(0L, 0.0, -1.0);
            List<String> scrolled = tabNames();
            assertEquals(List.of("Player1", "Player20"), List.of(scrolled.getFirst(), scrolled.getLast()));

            // Releasing Tab hides the list, and reopening starts again at the top.
            key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_RELEASE);
            assertEquals(List.of(), tabNames());
            key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_PRESS);
            assertEquals("Player0", tabNames().getFirst(), "opened again at the top");
        } finally {
            // Tab is released in finally so the key is not left held for later tests.
            key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_RELEASE);
        }
    }

    private List<String> tabNames() {
        // Runs one frame and keeps only drawn strings starting with Player, which are the tab
        // rows. Pings and other text are filtered out.
        return client.method_1523(true).drawn().stream().map(class_332.Drawn::what).filter(what -> what.startsWith("Player")).toList();
    }

    @Test
    void chatBubblesShowWhatAPlayerSaysAboveThem() throws InterruptedException {
        joinWorld();
        StandInPlay.playerAhead(client, "Steve");
        enable(ChatBubblesModule.class);
        // Text vertices are counted before the message, then the test waits 250 ms of wall time.
        // The expected growth is 4 per character, 44 for the 11 characters.
        long before = worldTextVertices();
        client.field_1705.method_1743().method_1812(class_2561.method_43470("<Steve> hello there"));
        Thread.sleep(250);
        assertEquals(before + 4 * "hello there".length(), worldTextVertices(), "one quad per character");
    }

    @Test
    void damageIndicatorShowsDamageDealtWhileItIsOn() {
        joinWorld();
        var target = StandInPlay.playerAhead(client, "Target");
        // Damage taken before enabling, down to 15, is ticked through first, so the module's first
        // tick sees no change.
        target.method_6033(15.0F);
        client.method_1574();
        enable(DamageIndicatorModule.class);
        client.method_1574();
        long before = worldTextVertices();
        assertEquals(0, before, "damage from before it was on is not shown");

        // Going from 15 to 10 is 5 damage: one character, 4 vertices.
        target.method_6033(10.0F);
        client.method_1574();
        assertEquals(4, worldTextVertices(), "\"5\" above the target");

        // Going from 10 to 0 adds the two-character 10, 8 vertices. With the earlier 5 still
        // shown, that makes 4 + 8 = 12.
        target.method_6033(0.0F);
        client.method_1574();
        assertEquals(12, worldTextVertices(), "\"5\" and the killing blow's \"10\"");
    }

    @Test
    void healHelperHighlightsTheSuggestedItemInTheHotbarAndTheInventory() {
        joinWorld();
        enable(HealHelperModule.class);
        class_1661 inventory = client.field_1724.method_31548();
        // The hotbar gets an item in slot 0 and the main inventory one in slot 20.
        inventory.method_5447(0, new class_1799(class_1802.field_8463));
        inventory.method_5447(20, new class_1799(class_1802.field_8367));
        client.field_1724.method_6033(5.0F);

        class_332 hud = client.method_1523(true);
        // The first drawn item is hotbar slot 0. Its highlight colour is compared with the alpha
        // masked off.
        class_332.Drawn apple = hud.drawn().stream().filter(d -> d.kind().equals("item")).findFirst().orElseThrow();
        assertEquals(0x8F5BFF, fillsAt(hud, apple.x(), apple.y()).getFirst() & 0xFFFFFF, "the golden apple, the best in the hotbar");

        client.method_1507(new class_490(client.field_1724));
        class_332 screen = client.method_1523(true);
        // Inventory slot 20 is index 11 of the main rows, so row 1, column 2. That puts it at x 8
        // + 2 × 18 = 44, y 84 + 18 = 102.
        assertEquals(0x8F5BFF, fillsAt(screen, 8 + 2 * 18, 84 + 18).getFirst() & 0xFFFFFF, "the enchanted apple, the best of all");
        // Hotbar slot 0 sits at (8, 142) on this screen and has no highlight here, since the
        // enchanted apple outranks it.
        assertEquals(List.of(), fillsAt(screen, 8, 142));

        client.method_1507(null);
        // Two potions carrying the same effect go in slots 1 and 2, and health rises to 8.
        inventory.method_5447(1, potion(new class_1828(class_2960.method_60656("splash_potion")), new class_1293(class_1294.field_5915, 1, 0)));
        inventory.method_5447(2, potion(new class_1812(class_2960.method_60656("potion")), new class_1293(class_1294.field_5915, 1, 0)));
        client.field_1724.method_6033(8.0F);
        hud = client.method_1523(true);
        List<class_332.Drawn> items = hud.drawn().stream().filter(d -> d.kind().equals("item")).toList();
        assertEquals(List.of(), fillsAt(hud, items.get(0).x(), items.get(0).y()), "at 8 health a healing potion comes before the apple");
        // Both potions are marked, so more than one suggestion can be highlighted at once.
        assertEquals(0x8F5BFF, fillsAt(hud, items.get(1).x(), items.get(1).y()).getFirst() & 0xFFFFFF, "the splash potion");
        assertEquals(0x8F5BFF, fillsAt(hud, items.get(2).x(), items.get(2).y()).getFirst() & 0xFFFFFF, "the drinkable potion");
    }

    @Test
    void potionHighlightMarksSplashPotionsByTheirEffectsInTheHotbarAndTheInventory() {
        joinWorld();
        PotionHighlightModule module = enable(PotionHighlightModule.class);
        class_1828 splash = new class_1828(class_2960.method_60656("splash_potion"));
        class_1661 inventory = client.field_1724.method_31548();
        inventory.method_5447(0, potion(splash, new class_1293(class_1294.field_5915, 1, 0)));
        inventory.method_5447(1, potion(splash, new class_1293(class_1294.field_5903, 600, 0)));
        inventory.method_5447(2, potion(new class_1812(class_2960.method_60656("potion")), new class_1293(class_1294.field_5915, 1, 0)));
        // The colours are read from the settings, so the test holds whatever their defaults are.
        int beneficial = ((ColorSetting) module.getSetting("Beneficial Color")).getValue().toRgba();
        int harmful = ((ColorSetting) module.getSetting("Harmful Color")).getValue().toRgba();

        class_332 hud = client.method_1523(true);
        List<class_332.Drawn> items = hud.drawn().stream().filter(d -> d.kind().equals("item")).toList();
        // Each marked slot has exactly one fill, in the colour matching its effect.
        assertEquals(List.of(beneficial), fillsAt(hud, items.get(0).x(), items.get(0).y()));
        assertEquals(List.of(harmful), fillsAt(hud, items.get(1).x(), items.get(1).y()));
        assertEquals(List.of(), fillsAt(hud, items.get(2).x(), items.get(2).y()), "a drinkable potion is not marked");

        client.method_1507(new class_490(client.field_1724));
        class_332 screen = client.method_1523(true);
        // The hotbar row of the inventory screen is at y 142, with slots 0 and 1 at x 8 and 26.
        assertEquals(List.of(beneficial), fillsAt(screen, 8, 142));
        assertEquals(List.of(harmful), fillsAt(screen, 8 + 18, 142));
    }

    private static class_1799 potion(class_1812 item, class_1293 effect) {
        class_1799 stack = new class_1799(item);
        // The new stack carries a class_1844 built from just the given effect.
        stack.method_57379(class_9334.field_49651, new class_1844(List.of(effect)));
        return stack;
    }
}
