/*
 * Plays a second mod user by sending the backend the JSON requests the mod itself sends,
 * identified by the given class_742's uuid and name and by a fixed fingerprint. heartbeat and
 * social each build a body and pass it to post, which sends it synchronously and parses the reply
 * into a JsonObject for the test to inspect. awaitTicks is the shared wait loop that lets the
 * local client run until an asynchronous answer has been applied.
 */
package com.vallalor.presence;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vallalor.friends.FriendSocialModels;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import net.minecraft.class_742;

/** The second mod user: another client on the same server, talking to the stand-in backend in the mod's own wire format. */
public final class BackendPeer {
    /**
     * Tests set this property before a client joins and clear it afterwards.
     */
    public static final String BASE_URL_PROPERTY = "anoma.presence.base-url";
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final String baseUrl;
    private final class_742 player;
    private final String fingerprint;

    public BackendPeer(String baseUrl, class_742 player, String fingerprint) {
        this.baseUrl = baseUrl;
        this.player = player;
        this.fingerprint = fingerprint;
    }

    public String uuid() {
        return player.method_5667().toString();
    }

    public JsonObject heartbeat(String cosmeticPresetId, String petPresetId) {
        // uuid() fills the first two fields. The world is fixed to minecraft:overworld and the
        // timestamp is the current wall-clock time, as in social's identity.
        return post("heartbeat", new ClientHeartbeatRequest(uuid(), uuid(), name(), "test", fingerprint, "minecraft:overworld", "test",
                cosmeticPresetId, petPresetId, System.currentTimeMillis()));
    }

    /** Posts to a social endpoint ("snapshot", "friends/respond", ...) with this peer's identity first in the body. */
    public JsonObject social(String path, Object... keysAndValues) {
        JsonObject body = new JsonObject();
        body.add("identity", GSON.toJsonTree(new FriendSocialModels.SocialIdentity(uuid(), uuid(), name(), fingerprint, "minecraft:overworld", true,
                System.currentTimeMillis())));
        // Reads the varargs as alternating key and value pairs. For example, ("requesterUuid", id,
        // "accept", true) adds two fields; each value goes through Gson, so numbers, booleans and
        // strings keep their JSON types.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return post("social/" + path, body);
    }

    private String name() {
        return player.method_7334().name();
    }

    private JsonObject post(String endpoint, Object body) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/v1/client/" + endpoint))
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build();
            // The reply body is parsed as one JSON object whatever the status code.
            return GSON.fromJson(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body(), JsonObject.class);
        } catch (Exception exception) {
            // Any failure while building, sending or parsing becomes an AssertionError, so the
            // calling test fails at that step.
            throw new AssertionError(exception);
        }
    }

    /** Lets game ticks pass until the condition holds (answers arrive on the HTTP client's threads), for at most 5 s. */
    public static void awaitTicks(class_310 client, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000L;
        // The condition is checked before the first call to method_1574, so a condition that
        // already holds returns without touching the client.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 5 s");
            }
            // The 20 ms sleep between rounds gives the HTTP client's threads time to deliver
            // answers.
            client.method_1574();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }
}
