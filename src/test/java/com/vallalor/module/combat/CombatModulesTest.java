/*
 * Drives combat modules through a simulated client: joinWorld builds a client in a world,
 * playerAhead puts a named player under the crosshair, attack left-clicks and ticks runs game
 * ticks. Each test then reads the result from shared singletons, the client's played-sound list or
 * the layers recorded for a frame. Tests that enable a module switch it off in a finally block, so
 * it does not stay on for later tests. The last test calls the static aim-point geometry directly,
 * with no client.
 */
package com.vallalor.module.combat;

import static com.vallalor.module.StandInPlay.attack;
import static com.vallalor.module.StandInPlay.enableByKey;
import static com.vallalor.module.StandInPlay.joinWorld;
import static com.vallalor.module.StandInPlay.playerAhead;
import static com.vallalor.module.StandInPlay.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.module.client.HudNotificationCenter;
import com.vallalor.module.combat.targetesp.TargetTracking;
import com.vallalor.render.world.WorldRenderLayers;

import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4597;
import net.minecraft.class_745;

import org.junit.jupiter.api.Test;

/** Hits, aim and health through the stand-in game: the crosshair on another player, a left click, damage. */
class CombatModulesTest {
    @Test
    void hitTargetStaysCurrentUntilItDiesAndSharedTrackingOutlivesOneStop() {
        class_310 client = joinWorld(null);
        class_745 enemy = playerAhead(client, "Enemy");
        TargetTracking tracking = TargetTracking.getInstance();
        // Starting twice registers two users of the tracking. The first stop inside the try leaves
        // one user, so tracking is still running when the later assertion checks that a dead
        // target is dropped.
        tracking.start();
        tracking.start();
        try {
            // The click makes the player under the crosshair the current target, and it stays the
            // same object.
            attack(client);
            assertSame(enemy, TargetTracking.getCurrentTarget());
            tracking.stop();
            // Dropping the enemy to 0 and then running one tick lets the still-running tracking
            // see the death and clear the target.
            enemy.method_6033(0.0F);
            ticks(client, 1);
            assertNull(TargetTracking.getCurrentTarget(), "a dead target is dropped while another user still tracks");
        } finally {
            // This second stop balances the second start, so tracking is fully stopped even if an
            // assertion failed.
            tracking.stop();
        }
        // Both a missing entity and the player itself are rejected as targets.
        assertFalse(TargetTracking.isValidTarget(null, client.field_1724));
        assertFalse(TargetTracking.isValidTarget(client.field_1724, client.field_1724));
    }

    @Test
    void hitSoundPlaysOncePerClickOnALivingTarget() {
        class_310 client = joinWorld(null);
        playerAhead(client, "Enemy");
        HitSoundModule module = enableByKey(client, HitSoundModule.class);
        try {
            attack(client);
            // Three ticks after one click still give exactly one sound, so the sound follows the
            // click and is not replayed each tick while the target is hit.
            ticks(client, 3);
            assertEquals(1, soundsPlayed(client, "minecraft:entity.arrow.hit_player"));
        } finally {
            module.setEnabled(false);
        }
    }

    @Test
    void lowHealthWarnsOnceAndAgainOnlyAfterHealingPastTheMargin() {
        class_310 client = joinWorld(null);
        LowHealthAlertModule module = enableByKey(client, LowHealthAlertModule.class);
        try {
            // Notifications queued by earlier work are drained first, so the counts below only see
            // what this module raised.
            HudNotificationCenter.drainPending();
            // Health 5 is below the threshold 6, so one tick gives one WARNING and one bass note.
            client.field_1724.method_6033(5.0F);
            ticks(client, 1);
            List<HudNotificationCenter.NotificationEntry> alerts = HudNotificationCenter.drainPending();
            assertEquals(1, alerts.size());
            assertEquals(HudNotificationCenter.Level.WARNING, alerts.get(0).level());
            assertEquals(1, soundsPlayed(client, "minecraft:block.note_block.bass"));

            // Rising to 7.5 does not clear the margin above 6, so the alert is not re-armed and
            // the fall back to 5 stays silent.
            client.field_1724.method_6033(7.5F);
            ticks(client, 1);
            client.field_1724.method_6033(5.0F);
            ticks(client, 1);
            assertTrue(HudNotificationCenter.drainPending().isEmpty(), "7.5 is within the margin above the threshold 6");

            // Health 9 clears the margin and re-arms the alert, so falling to 4 warns exactly once
            // more. The margin therefore ends somewhere between 7.5 and 9.
            client.field_1724.method_6033(9.0F);
            ticks(client, 1);
            client.field_1724.method_6033(4.0F);
            ticks(client, 1);
            assertEquals(1, HudNotificationCenter.drainPending().size());
        } finally {
            module.setEnabled(false);
        }
    }

    @Test
    void aimPointMarksTheHitTargetInTheWorldFrame() {
        class_310 client = joinWorld(null);
        playerAhead(client, "Enemy");
        AimPointModule module = enableByKey(client, AimPointModule.class);
        try {
            attack(client);
            // One frame is run after the hit so the recorded layers hold what the module drew for
            // that frame.
            client.method_1523(true);
            List<class_4597.Recording> drawn = client.method_22940().method_23000().drawnLayers();
            // Only the 2-wide line layer is summed. Three crossing lines at two vertices each give
            // 6.
            assertEquals(6, drawn.stream().filter(layer -> layer.layer() == WorldRenderLayers.getLines(2.0F, true))
                    .mapToInt(layer -> layer.vertices().size()).sum(), "three crossing lines");
        } finally {
            module.setEnabled(false);
        }
    }

    @Test
    void aimPointIsWhereTheRayEntersOrTheNearestBoxPointWhenItMisses() {
        // The box spans x from -0.5 to 0.5, y from 0 to 2 and z from 2 to 3. The eye sits at
        // height 1 in front of it.
        class_238 box = new class_238(-0.5, 0.0, 2.0, 0.5, 2.0, 3.0);
        class_243 eye = new class_243(0.0, 1.0, 0.0);
        // Looking along +z, the ray at x 0 and y 1 first meets the front face z = 2, giving (0, 1,
        // 2).
        assertEquals(new class_243(0.0, 1.0, 2.0), AimPointModule.findAimPoint(eye, new class_243(0.0, 0.0, 1.0), box));
        // Looking along +x, the ray stays at y 1 and z 0 and misses. Every box point has z of at
        // least 2, so the least distance is 2, reached at (0, 1, 2).
        class_243 past = AimPointModule.findAimPoint(eye, new class_243(1.0, 0.0, 0.0), box);
        assertEquals(new class_243(0.0, 1.0, 2.0), past, "looking sideways, the box corner nearest the ray");
    }

    private static long soundsPlayed(class_310 client, String id) {
        // Counts by exact id string over everything the client has played, so any earlier sound
        // with the same id in this client would count too.
        return client.method_1483().played().stream().filter(sound -> sound.method_4775().toString().equals(id)).count();
    }
}
