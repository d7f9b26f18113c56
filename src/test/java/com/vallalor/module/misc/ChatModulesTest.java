/*
 * Feeds plain-text server messages into the client's network handler and checks what chat modules
 * make of them. The modules under test merge repeated lines, notify on mentions, turn event
 * announcements into temporary waypoints and rewrite drawn text. client, joinWorld, enable and
 * notifications come from MiscModuleTestSupport. The last test calls the saved-option migration
 * directly, without a world.
 */
package com.vallalor.module.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.mixin.ChatHudAccessor;
import com.vallalor.waypoint.WaypointDefinition;
import com.vallalor.waypoint.WaypointManager;

import java.util.List;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_2678;
import net.minecraft.class_303;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_634;
import net.minecraft.class_7439;

import org.junit.jupiter.api.Test;

/** Chat lines, server messages and drawn text through the stand-in network handler, chat HUD and draw context. */
class ChatModulesTest extends MiscModuleTestSupport {
    private void serverMessage(String text) {
        // Wraps the text as a literal component and hands it to the handler as an incoming
        // message. Every chat test here injects server chat this way.
        client.method_1562().method_43596(new class_7439(class_2561.method_43470(text), false));
    }

    @Test
    void betterChatStacksARepeatedLineAndKeepsChatWhenTheGameClearsIt() {
        joinWorld();
        enable(BetterChatModule.class);
        class_338 chat = client.field_1705.method_1743();
        serverMessage("Welcome");
        serverMessage("Welcome");
        serverMessage("Welcome");

        // The accessor exposes chat's own message list. Three identical lines end up as one entry
        // with a count suffix.
        List<class_303> lines = ((ChatHudAccessor) chat).anoma$getMessages();
        assertEquals(1, lines.size());
        assertEquals("Welcome [x3]", lines.get(0).comp_893Content().getString());

        // lines is the live list, so its size right after the clear call shows whether the clear
        // went through.
        chat.method_1808(true);
        assertEquals(1, lines.size(), "the game's clear is cancelled");
    }

    @Test
    void chatNotifyReportsAMentionButNotTheEchoOfAnOwnMessage() {
        joinWorld();
        enable(ChatNotifyModule.class);
        // The player sends a line and the server echoes it back under the player's own name. That
        // echo must not count as a mention.
        client.method_1562().method_45729("see you later");
        serverMessage("<Tester> see you later");
        assertEquals(List.of(), notifications());

        // Another sender writing the player's name in lower case is a mention. It gives one
        // notification and one played sound.
        serverMessage("<Bob> tester, come here");
        assertEquals(List.of("<Bob> tester, come here"), notifications());
        assertEquals(1, client.method_1483().played().size());
    }

    @Test
    void autoWaypointSetsClearsAndDropsOnJoinTheEventWaypoint() {
        joinWorld();
        enable(AutoWaypointModule.class);
        class_634 handler = client.method_1562();
        // A join packet comes before any event message. The second one, at the end of the test,
        // checks that a join drops temporary waypoints.
        handler.method_11120(new class_2678());

        // Coordinates in brackets give one waypoint named by the event text before the countdown,
        // at 120, 64, -340.
        serverMessage("Метеоритный дождь начнётся через 5 минут [120 64 -340]");
        WaypointDefinition waypoint = temporaryWaypoints().getFirst();
        assertEquals("Метеоритный дождь", waypoint.getName());
        assertEquals(List.of(120.0, 64.0, -340.0), List.of(waypoint.getX(), waypoint.getY(), waypoint.getZ()));

        // A second announcement with bare coordinates replaces the first, so only its waypoint is
        // left.
        serverMessage("Вулкан извергается на 10 70 20");
        assertEquals(List.of("Вулкан"), temporaryWaypoints().stream().map(WaypointDefinition::getName).toList());

        serverMessage("Портал на резню активирован на 10 70 20");
        assertEquals(List.of(), temporaryWaypoints(), "an event start clears even with coordinates");

        // A waypoint created just before a join is gone after it.
        serverMessage("Маяк убийца появился на 1 2 3");
        handler.method_11120(new class_2678());
        assertEquals(List.of(), temporaryWaypoints());
    }

    private static List<WaypointDefinition> temporaryWaypoints() {
        // Only temporary waypoints are kept, matched by id, so saved waypoints in the shared
        // manager do not disturb the assertions.
        WaypointManager manager = WaypointManager.getInstance();
        return manager.getWaypoints().stream().filter(waypoint -> manager.isTemporaryWaypoint(waypoint.getId())).toList();
    }

    @Test
    void nameProtectReplacesThePlayersNameInDrawnText() {
        joinWorld();
        enable(NameProtectModule.class);
        class_332 context = new class_332(client);
        // Both the capitalised and the lower-case spelling of the name are replaced in the text
        // the draw context records.
        context.method_51439(client.field_1772, class_2561.method_43470("Tester joined, tester left"), 0, 0, -1, false);
        assertEquals("Protected joined, Protected left", context.drawn().getFirst().what());
    }

    @Test
    void nameProtectMigratesSavedTargetsToCurrentOptions() {
        // Saved values are matched ignoring case and surrounding spaces and mapped to the current
        // option names. An unknown value such as Enemies is dropped, and null gives an empty set.
        assertEquals(Set.of("Self", "Friends"), NameProtectModule.migrateTargetValues(Set.of("self", " FRIENDS", "Enemies")));
        assertTrue(NameProtectModule.migrateTargetValues(null).isEmpty());
    }
}
