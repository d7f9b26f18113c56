/*
 * Runs the local client's presence and social features against a StandInBackend, with a
 * BackendPeer posting as a second player, Bob, who stands near the tester. joinWithBob is the
 * setup each test calls: it sets the base-URL property, resets PresenceClient, builds a fresh
 * class_310 joined to the server and adds Bob to its world, in that order. Tests then observe the
 * client through the requests the backend recorded and through the managers' state, using
 * awaitTicks where an answer arrives asynchronously. The property is cleared after each test, so
 * nothing leaks into the next one.
 */
package com.vallalor.presence;

import static com.vallalor.presence.BackendPeer.awaitTicks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anoma.backend.StandInBackend;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.vallalor.friends.FriendSocialClient;
import com.vallalor.friends.FriendSocialModels;
import com.vallalor.friends.FriendsManager;
import com.vallalor.marker.MarkerManager;
import com.vallalor.module.Modules;
import com.vallalor.module.client.MarkersModule;
import com.vallalor.module.StandInPlay;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_745;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Two mod users on one server against the stand-in backend: the local client (the mod) and a peer. */
class PresenceAndFriendsTest {
    private static final String SERVER = "play.example.net";
    private static StandInBackend backend;
    private class_310 client;
    private class_745 bob;
    private BackendPeer peer;

    @BeforeAll
    static void startBackend() throws Exception {
        // Port 0 picks a free port. Both clients are initialized once for the class, before any
        // class_310 exists.
        backend = StandInBackend.start(0);
        PresenceClient.getInstance().initialize();
        FriendSocialClient.getInstance().initialize();
    }

    @AfterAll
    static void stopBackend() {
        backend.close();
    }

    @AfterEach
    void clearBaseUrl() {
        System.clearProperty(BackendPeer.BASE_URL_PROPERTY);
    }

    private void joinWithBob(String baseUrl) {
        System.setProperty(BackendPeer.BASE_URL_PROPERTY, baseUrl);
        // Reset before the new client joins, so the previous test's presence state is not carried
        // into this one.
        PresenceClient.getInstance().resetRuntimeState();
        client = new class_310(null, class_310.standInSession("Tester"));
        client.joinStandInServer(SERVER);
        // A new random UUID on each call makes Bob a different player to the backend in every
        // test.
        bob = new class_745(client.field_1687, new GameProfile(UUID.randomUUID(), "Bob"));
        bob.method_5814(0.5, 64.0, 2.0);
        client.field_1687.method_53875(bob);
        // The peer always talks to the class backend and reports the same "server:"-prefixed
        // fingerprint the client is expected to send, so both land on one server in the backend.
        peer = new BackendPeer(backend.baseUrl(), bob, "server:" + SERVER);
    }

    private long heartbeatsFromTester() {
        // Keeps only the tester's heartbeats; the peer's, sent as Bob, are filtered out.
        return backend.received("heartbeat").stream().filter(body -> body.get("username").getAsString().equals("Tester")).count();
    }

    @Test
    void heartbeatFindsTheOtherModUserAndBadgesTheirNameTagAndTabName() {
        joinWithBob(backend.baseUrl());
        // Bob announces himself first, so that a later heartbeat from the tester can learn of him.
        peer.heartbeat("", "");
        long before = heartbeatsFromTester();
        awaitTicks(client, () -> PresenceClient.getInstance().shouldShowBadgeForPlayerUuid(bob.method_5667()));
        // Once the badge shows, 20 more ticks must add exactly one heartbeat from the tester.
        StandInPlay.ticks(client, 20);
        assertEquals(1, heartbeatsFromTester() - before, "one heartbeat per 20 s");
        JsonObject heartbeat = backend.received("heartbeat").getLast();
        assertEquals("server:" + SERVER, heartbeat.get("serverFingerprint").getAsString());

        // Labels are read from field_1769's entityCommandQueue after method_1523(true). Exactly
        // one is expected, Bob's name with the prefix, and the tab list name for Bob must match
        // it.
        client.method_1523(true);
        List<String> labels = client.field_1769.entityCommandQueue().labels().stream().map(class_2561::getString).toList();
        assertEquals(List.of("\uE000 Bob"), labels);
        class_2561 tabName = client.field_1705.method_1750().method_1918(new class_640(bob.method_7334(), 0));
        assertEquals("\uE000 Bob", tabName.getString());
    }

    @Test
    void friendsRequestMessageShareCoordinatesAndMarkers() {
        assertTrue(Modules.get(MarkersModule.class).isEnabled());
        joinWithBob(backend.baseUrl());
        FriendSocialClient social = FriendSocialClient.getInstance();
        // Bob's first snapshot is sent before the tester asks for him by name.
        peer.social("snapshot");
        assertTrue(social.sendFriendRequest("Bob").join().ok());
        String testerUuid = client.field_1724.method_5667().toString();
        // The first incoming request in Bob's snapshot must carry the tester's UUID.
        assertEquals(testerUuid, peer.social("snapshot").getAsJsonArray("incomingRequests").get(0).getAsJsonObject().get("requesterUuid").getAsString());
        peer.social("friends/respond", "requesterUuid", testerUuid, "accept", true);
        // The acceptance reaches the client only through its own polling, hence the wait with
        // ticks.
        awaitTicks(client, () -> FriendsManager.getInstance().isFriend(bob));

        assertTrue(social.sendTextMessage(peer.uuid(), "hi Bob").join().ok());
        assertTrue(social.shareCurrentCoordinates(peer.uuid()).join().ok());
        peer.social("messages/send", "recipientUuid", testerUuid, "kind", "text", "body", "hi");
        List<FriendSocialModels.FriendMessage> messages = social.refreshMessages(peer.uuid()).join().messages();
        // Messages come back in send order: the tester's text, then its shared coordinates, then
        // Bob's reply.
        assertEquals(List.of("hi Bob", "1, 64, 1", "hi"), messages.stream().map(FriendSocialModels.FriendMessage::body).toList());
        assertTrue(messages.get(1).isCoordinateMessage());

        // With MarkersModule enabled, pressing V must make one marker owned by Tester appear among
        // Bob's friend markers. Bob stands at z 2.0, and the marker's z is expected to be 1.0.
        StandInPlay.key(client, GLFW.GLFW_KEY_V, GLFW.GLFW_PRESS);
        awaitTicks(client, () -> peer.social("snapshot").getAsJsonArray("friendMarkers").size() == 1);
        JsonObject marker = peer.social("snapshot").getAsJsonArray("friendMarkers").get(0).getAsJsonObject();
        assertEquals("Tester", marker.get("ownerName").getAsString());
        assertEquals(1.0, marker.get("z").getAsDouble(), "the marker sits in the block where the crosshair met Bob");
        // Bob's marker expires a minute from now, so it is still live when the client picks it up.
        peer.social("markers/upsert", "id", "bob-marker", "x", 5.0, "y", 64.0, "z", 5.0, "worldId", "minecraft:overworld",
                "serverFingerprint", "server:" + SERVER, "expiresAt", System.currentTimeMillis() + 60_000L);
        awaitTicks(client, () -> MarkerManager.getInstance().getFriendMarkers().stream().anyMatch(m -> m.id().equals("bob-marker")));
        // Deletes by the id the backend gave the tester's marker; Bob's next snapshot must then
        // list none.
        assertTrue(social.deleteMarker(marker.get("id").getAsString()).join().ok());
        assertEquals(0, peer.social("snapshot").getAsJsonArray("friendMarkers").size());

        assertTrue(social.removeFriend(peer.uuid()).join().ok());
        awaitTicks(client, () -> !FriendsManager.getInstance().isFriend(bob));
    }

    @Test
    void withoutBaseUrlOrWithTheBackendDownNothingIsSentAndNothingBreaks() throws Exception {
        // A separate backend, so the counts below include only this client's requests.
        try (StandInBackend fresh = StandInBackend.start(0)) {
            joinWithBob(fresh.baseUrl());
            // First shows that a configured client does send both heartbeats and social snapshots.
            awaitTicks(client, () -> !fresh.received("heartbeat").isEmpty() && !fresh.received("social/snapshot").isEmpty());
            System.clearProperty(BackendPeer.BASE_URL_PROPERTY);
            // After this count, the property is cleared, presence is reset, an early social poll
            // is requested and five ticks run. The total must not grow, and a friend request must
            // complete with ok() false.
            int before = fresh.received("heartbeat").size() + fresh.received("social/snapshot").size();
            PresenceClient.getInstance().resetRuntimeState();
            FriendSocialClient.getInstance().pollSoon();
            StandInPlay.ticks(client, 5);
            assertFalse(FriendSocialClient.getInstance().sendFriendRequest("Bob").join().ok());
            assertEquals(before, fresh.received("heartbeat").size() + fresh.received("social/snapshot").size());
        }

        // Starting and then closing a backend leaves a base URL on a port that no longer answers.
        StandInBackend down = StandInBackend.start(0);
        down.close();
        joinWithBob(down.baseUrl());
        StandInPlay.ticks(client, 5);
        // Against the closed port, the message completes with ok() false, and Bob gets no badge
        // after a frame.
        assertFalse(FriendSocialClient.getInstance().sendTextMessage(peer.uuid(), "hi").join().ok());
        client.method_1523(true);
        assertFalse(PresenceClient.getInstance().shouldShowBadgeForPlayerUuid(bob.method_5667()));
    }
}
