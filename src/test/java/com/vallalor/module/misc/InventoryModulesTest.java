/*
 * Tests for the inventory modules. They drive the client through cursor moves, key presses, mouse
 * clicks, rendered frames and incoming packets, then check inventory contents, drawn fills and
 * items, notifications and held keys. Most tests join a fresh windowless world through the
 * inherited joinWorld. The shulker test builds its own client with a sized window so it can centre
 * the screen itself. Modules switched on with enable are switched off again by the base class
 * after each test.
 */
package com.vallalor.module.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.lockslot.LockSlotManager;

import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1747;
import net.minecraft.class_1767;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1814;
import net.minecraft.class_1844;
import net.minecraft.class_2480;
import net.minecraft.class_2775;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_746;
import net.minecraft.class_9288;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Inventory screens, hotbar and pickups through the stand-in mouse, keyboard, frames and network handler. */
class InventoryModulesTest extends MiscModuleTestSupport {
    // The inventory screen is 176 x 166, centred in the 427 x 240 GUI of a client without a window.
    private static final int SCREEN_LEFT = (427 - 176) / 2;
    /**
     * With integer division the screen's top-left corner is at (125, 37): (427 - 176) / 2 = 125
     * and (240 - 166) / 2 = 37.
     */
    private static final int SCREEN_TOP = (240 - 166) / 2;

    /**
     * Offsets are relative to the screen's top-left corner, and the extra 8 lands on the middle of
     * a 16-pixel slot, so (8, 142) becomes cursor position (141, 187), passed unscaled. A frame is
     * then rendered and returned so the caller can inspect what it drew.
     */
    private class_332 frameWithMouseOver(int slotX, int slotY) {
        client.field_1729.method_1600(0L, SCREEN_LEFT + slotX + 8, SCREEN_TOP + slotY + 8);
        return client.method_1523(true);
    }

    private void press(int key) {
        // Sends only a press event, with scancode and modifiers zero; this helper never sends a
        // release.
        client.field_1774.method_1466(0L, GLFW.GLFW_PRESS, new class_11908(key, 0, 0));
    }

    /**
     * Alt locks the slot under the cursor, and a second alt press unlocks it again. While the slot
     * is locked, a left click must leave the slot untouched and the cursor stack empty, and the
     * module's overlay colour must be filled over it.
     */
    @Test
    void lockSlotLocksTheHoveredSlotSoAClickCannotTakeItsItem() {
        joinWorld();
        LockSlotModule module = enable(LockSlotModule.class);
        class_746 player = client.field_1724;
        class_1799 totem = new class_1799(class_1802.field_8288);
        player.method_31548().method_5447(0, totem);
        client.method_1507(new class_490(player));

        // The frame with the cursor over hotbar slot 0 is rendered before the alt press, so the
        // press acts on the slot hovered in that frame.
        frameWithMouseOver(8, 142);
        press(GLFW.GLFW_KEY_LEFT_ALT);
        assertTrue(LockSlotManager.getInstance().isLocked(0));

        client.field_1729.method_1601(0L, new class_11910(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        // assertSame checks object identity, so the slot must still hold the very stack put there,
        // not a replacement.
        assertSame(totem, player.method_31548().method_5438(0));
        assertTrue(player.field_7498.method_34255().method_7960(), "nothing was picked up");
        assertTrue(frameWithMouseOver(8, 142).drawn().stream()
                .anyMatch(drawn -> drawn.kind().equals("fill") && drawn.color() == module.getOverlayColor()));

        press(GLFW.GLFW_KEY_LEFT_ALT);
        assertFalse(LockSlotManager.getInstance().isLocked(0));
    }

    /**
     * Only slot 9 gets the class_1814.field_8904 component under class_9334.field_50073; slot 10
     * holds a plain stack and must stay untinted.
     */
    @Test
    void valuableItemsHighlightsEpicStacksInInventorySlots() {
        joinWorld();
        enable(ValuableItemsModule.class);
        class_1799 apple = new class_1799(class_1802.field_8367);
        apple.method_57379(class_9334.field_50073, class_1814.field_8904);
        client.field_1724.method_31548().method_5447(9, apple);
        client.field_1724.method_31548().method_5447(10, new class_1799(class_1802.field_8463));
        client.method_1507(new class_490(client.field_1724));

        List<class_332.Drawn> fills = client.method_1523(true).drawn().stream()
                .filter(drawn -> drawn.kind().equals("fill") && drawn.color() == 0x66E0B040).toList();
        assertEquals(1, fills.size());
        // The single fill sits at (8, 84), slot 9's position relative to the screen; in absolute
        // GUI coordinates it would be shifted by SCREEN_LEFT and SCREEN_TOP.
        assertEquals(List.of(8, 84), List.of(fills.getFirst().x(), fills.getFirst().y()));
    }

    @Test
    void shulkerPreviewDrawsTheBoxContentsInsteadOfTheTooltipLines() {
        // This test replaces the inherited client with one that has an 854 x 480 window, so
        // joinWorld is not used. The base class still switches the module off afterwards.
        class_1041 window = new class_1041(854, 480, "shulker preview test", false);
        try {
            client = new class_310(window, class_310.standInSession("Tester"));
            client.joinStandInWorld();
            enable(ShulkerPreviewModule.class);
            class_1799 box = new class_1799(new class_1747(new class_2480(class_1767.field_7955), class_2960.method_60656("blue_shulker_box"), 1));
            // The box holds three entries: 16 of one item, an empty stack, and one of another
            // item.
            box.method_57379(class_9334.field_49622, class_9288.method_57493(List.of(
                    new class_1799(class_1802.field_8634, 16), class_1799.field_8037, new class_1799(class_1802.field_8288))));
            client.field_1724.method_31548().method_5447(9, box);
            client.method_1507(new class_490(client.field_1724));
            int left = (window.method_4486() - 176) / 2;
            int top = (window.method_4502() - 166) / 2;
            // An offset of (16, 92) is slot 9's screen position (8, 84) plus 8 on each axis, so
            // the cursor rests on the box.
            client.field_1729.method_1600(0L, left + 16, top + 92);

            // Drawn entries name items as "<count> <id>", so the string matches only the 16-item
            // stack.
            assertFalse(client.method_1523(true).drawn().stream().anyMatch(drawn -> drawn.what().equals("16 minecraft:ender_pearl")),
                    "without the preview key the contents are only listed");
            // Tab is held from here until the release in the finally block.
            press(GLFW.GLFW_KEY_TAB);
            List<class_332.Drawn> drawn = client.method_1523(true).drawn();
            assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("item") && d.what().equals("16 minecraft:ender_pearl")));
            assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("item") && d.what().equals("1 minecraft:totem_of_undying")));
            assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.color() == 0x663C44AA), "panel tinted with the dye colour");
            // Content lines in the tooltip end with a count such as " x16", so none may appear
            // once the preview replaces them.
            assertFalse(drawn.stream().anyMatch(d -> d.what().endsWith(" x16")), "the tooltip keeps only its first line");
        } finally {
            // Tab is released here so the key is not left down even when an assertion fails.
            client.field_1774.method_1466(0L, GLFW.GLFW_RELEASE, new class_11908(GLFW.GLFW_KEY_TAB, 0, 0));
            window.close();
        }
    }

    /**
     * The first packet names a collector id 1000 above the player's id, so it must produce no
     * notification. The second packet names the player and a count of 3, and must give exactly one
     * message, "+3 <name>".
     */
    @Test
    void itemPickupLoggerReportsOnlyTheLocalPlayersPickups() {
        joinWorld();
        enable(ItemPickupLoggerModule.class);
        class_1542 pearls = new class_1542(client.field_1687, 1.0, 64.0, 1.0, new class_1799(class_1802.field_8634, 5));
        client.field_1687.method_53875(pearls);
        // The name is read before any pickup packet, so the expected text does not depend on the
        // stack as it stands after them.
        String name = pearls.method_6983().method_7964().getString();

        client.method_1562().method_11150(new class_2775(pearls.method_5628(), client.field_1724.method_5628() + 1000, 2));
        client.method_1562().method_11150(new class_2775(pearls.method_5628(), client.field_1724.method_5628(), 3));
        assertEquals(List.of("+3 " + name), notifications());
        assertTrue(pearls.method_31481(), "the emptied item entity is gone");
    }

    /**
     * The stack in slot 2 is put on a 20-tick cooldown and five ticks then run, leaving 15 of 20
     * ticks, which is 75%. Slot 5 holds the same item, yet the suffix must contain one entry only.
     */
    @Test
    void cooldownsShowsWhatIsLeftOfEachCoolingHotbarItem() {
        joinWorld();
        CooldownsModule module = enable(CooldownsModule.class);
        class_1799 pearl = new class_1799(class_1802.field_8634, 16);
        client.field_1724.method_31548().method_5447(2, pearl);
        client.field_1724.method_31548().method_5447(5, new class_1799(class_1802.field_8634, 4));
        client.field_1724.method_7357().method_62835(pearl, 20);
        for (int tick = 0; tick < 5; tick++) {
            client.field_1724.method_7357().method_7903();
        }
        assertEquals(pearl.method_7964().getString() + " 75%", module.getModuleListSuffix());
    }

    /**
     * Slot 4 holds a potion whose contents component carries class_1294.field_5905 for 3600 ticks.
     */
    @Test
    void autoInviseDrinksAnInvisibilityPotionFromTheHotbarThenSwitchesBack() {
        joinWorld();
        enable(AutoInviseModule.class);
        class_1661 inventory = client.field_1724.method_31548();
        class_1799 potion = new class_1799(class_1802.field_8436);
        potion.method_57379(class_9334.field_49651, new class_1844(List.of(new class_1293(class_1294.field_5905, 3600, 0))));
        inventory.method_5447(4, potion);

        // On the first client tick the module selects slot 4 and holds the use binding field_1904.
        client.method_1574();
        assertEquals(4, inventory.method_67532());
        assertTrue(client.field_1690.field_1904.method_1434(), "use is held to drink");

        // Once the player has that effect, the next tick must select slot 0 again and release use.
        client.field_1724.method_6092(new class_1293(class_1294.field_5905, 3600, 0));
        client.method_1574();
        assertEquals(0, inventory.method_67532());
        assertFalse(client.field_1690.field_1904.method_1434());
    }
}
