/*
 * Checks that three HUD cards follow game state: the effects card replaces the vanilla effect
 * icons, the cooldown card shows during an item cooldown, and the target card shows after the
 * player hits someone. Each test joins the shared hidden window, turns the module on with
 * enableByKey, and renders a frame with method_1523(true). It then inspects either the frame's
 * draw list or DraggableManager's hit test for the card's drag id, and switches the module off in
 * finally. HUD edit mode is forced off before each test, so a card counts only if its module shows
 * it in normal play.
 */
package com.vallalor.module.client;

import static com.vallalor.module.StandInPlay.attack;
import static com.vallalor.module.StandInPlay.enableByKey;
import static com.vallalor.module.StandInPlay.joinWorld;
import static com.vallalor.module.StandInPlay.playerAhead;
import static com.vallalor.module.StandInPlay.ticks;
import static com.vallalor.module.StandInPlay.window;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.ui.draggable.DraggableManager;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_6880;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * HUD cards drawn by the mod's renderer in the hidden stand-in window. A card is seen where the HUD layout placed it
 * in the frame.
 */
class HudModulesTest {
    @BeforeEach
    void leaveHudEditMode() {
        DraggableManager.getInstance().setHudEditMode(false);
    }

    @Test
    void effectsCardReplacesTheVanillaEffectIcons() {
        class_310 client = joinWorld(window());
        // Speed lasting 600 ticks, long enough to still be active in every frame below.
        client.field_1724.method_6092(new class_1293(class_6880.method_40223(new class_1291("speed")), 600, 1));
        client.method_1523(true);
        // Before the module is on, the vanilla icon must be drawn; this shows that its absence
        // later comes from the module.
        assertTrue(vanillaEffectIconDrawn(client));
        EffectsModule module = enableByKey(client, EffectsModule.class);
        try {
            client.method_1523(true);
            assertFalse(vanillaEffectIconDrawn(client));
            assertTrue(cardShown(client, "module.effects"));
        } finally {
            module.setEnabled(false);
        }
    }

    @Test
    void cooldownCardShowsWhileAnItemCoolsDown() {
        class_310 client = joinWorld(window());
        CooldownHUDModule module = enableByKey(client, CooldownHUDModule.class);
        try {
            // A 20-tick cooldown; after 21 ticks it has ended, so the card must be gone.
            client.field_1724.method_7357().method_62835(new class_1799(class_1802.field_8634), 20);
            client.method_1523(true);
            assertTrue(cardShown(client, "module.cooldown_hud"));
            ticks(client, 21);
            client.method_1523(true);
            assertFalse(cardShown(client, "module.cooldown_hud"));
        } finally {
            module.setEnabled(false);
        }
    }

    @Test
    void targetCardAppearsOnceYouHitSomeone() {
        class_310 client = joinWorld(window());
        playerAhead(client, "Enemy");
        TargetHUDModule module = enableByKey(client, TargetHUDModule.class);
        try {
            client.method_1523(true);
            // Having a player in front is not enough; the card appears only after the attack.
            assertFalse(cardShown(client, "module.target_hud"));
            attack(client);
            client.method_1523(true);
            assertTrue(cardShown(client, "module.target_hud"));
        } finally {
            module.setEnabled(false);
        }
    }

    /** The vanilla overlay draws a dark square per effect at the top right. */
    private static boolean vanillaEffectIconDrawn(class_310 client) {
        return client.field_1773.lastFrame().drawn().stream().anyMatch(d -> d.kind().equals("fill") && d.color() == 0xFF333333);
    }

    /**
     * Hit-tests the window in 4-pixel steps and returns at the first point with the drag id, so a
     * card narrower or shorter than 4 pixels can be missed.
     */
    private static boolean cardShown(class_310 client, String dragId) {
        DraggableManager layout = DraggableManager.getInstance();
        for (int y = 0; y < client.method_22683().method_4506(); y += 4) {
            for (int x = 0; x < client.method_22683().method_4489(); x += 4) {
                if (dragId.equals(layout.findHoveredComponentIdAtFramebuffer(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }
}
