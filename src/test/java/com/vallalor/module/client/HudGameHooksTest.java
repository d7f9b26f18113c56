package com.vallalor.module.client;

import static com.vallalor.module.StandInPlay.attack;
import static com.vallalor.module.StandInPlay.joinWorld;
import static com.vallalor.module.StandInPlay.playerAhead;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vallalor.module.ModuleRegistry;

import java.util.List;

import net.minecraft.class_1282;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_745;

import org.junit.jupiter.api.Test;

/** What the HUD modules read from the game: the player's attacks, and the hunger bar they draw on. */
class HudGameHooksTest {
    @Test
    void attacksCountIntoComboAndReachUntilAnEnemyHitsThePlayer() {
        class_310 client = joinWorld(null);
        class_745 enemy = playerAhead(client, "Enemy");
        class_1282 enemyHit = new class_1282(enemy, enemy, enemy.method_73189());
        CombatHudTracker.getComboCount();
        // Being hit ends a combo; this also clears attacks other tests made moments ago.
        client.field_1724.method_64397(null, enemyHit, 1.0F);
        assertEquals(0, CombatHudTracker.getComboCount());

        attack(client);
        attack(client);
        assertEquals(2, CombatHudTracker.getComboCount());
        // The player looks straight along +z from z = 0.5: the crosshair meets the enemy's box at its near face.
        assertEquals(enemy.method_5829().field_1321 - 0.5, CombatHudTracker.getLastReach(), 1.0e-6);

        client.field_1724.method_64397(null, enemyHit, 1.0F);
        assertEquals(0, CombatHudTracker.getComboCount());
    }

    @Test
    void saturationHudDrawsTheHiddenSaturationAboveTheHungerBar() {
        class_310 client = joinWorld(null);
        ModuleRegistry.initialize();
        client.field_1724.method_7344().method_7581(5.0F);
        List<class_332.Drawn> sprites = client.method_1523(true).drawn().stream().filter(d -> d.what().startsWith("minecraft:hud/food")).toList();
        int hungerY = sprites.get(0).y();
        // 5 saturation: two full shanks and a half one, each over an empty one, 10 pixels above the hunger bar.
        List<String> overlay = sprites.stream().filter(d -> d.y() == hungerY - 10).map(class_332.Drawn::what).toList();
        assertEquals(List.of("minecraft:hud/food_empty", "minecraft:hud/food_full", "minecraft:hud/food_empty", "minecraft:hud/food_full",
                "minecraft:hud/food_empty", "minecraft:hud/food_half"), overlay);
    }
}
