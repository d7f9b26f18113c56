// Part of the stand-in host: stands in for Anoma's backend server, which can't be had: the presence heartbeat
// (who else uses the mod on the same server, with their profiles) and the friends social endpoints (friend requests,
// messages, shared markers), on loopback, with the state kept in memory between calls, so that two clients see each other.
package anoma.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Start: {@code main [port]} (default 8787), or {@link #start(int)} (0 picks a free port). Point the mod at {@link #baseUrl()}. */
public final class StandInBackend implements AutoCloseable {
    private static final String PREFIX = "/api/v1/client/";
    private static final long ONLINE_FOR_MS = 65_000L;
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Set<String> friendships = new HashSet<>();
    private final List<String[]> pendingRequests = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, JsonObject> markers = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();

    private StandInBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public static StandInBackend start(int port) throws IOException { return new StandInBackend(port); }

    public static void main(String[] args) throws IOException {
        StandInBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Stand-in Anoma backend at " + backend.baseUrl() + " (Ctrl+C stops it)");
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The request bodies received on an endpoint ("heartbeat", "social/snapshot", ...), in order. */
    public synchronized List<JsonObject> received(String endpoint) { return List.copyOf(received.getOrDefault(endpoint, List.of())); }

    @Override public void close() { server.stop(0); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject response;
        try (exchange) {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) throw new Failure(405, "POST only");
                String endpoint = exchange.getRequestURI().getPath().substring(PREFIX.length());
                JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                received.computeIfAbsent(endpoint, key -> new ArrayList<>()).add(body);
                response = endpoint.equals("heartbeat") ? heartbeat(body) : social(endpoint, body);
            } catch (Failure failure) {
                status = failure.status;
                response = new JsonObject();
                response.addProperty("error", failure.getMessage());
            } catch (RuntimeException malformed) {
                status = 400;
                response = new JsonObject();
                response.addProperty("error", "Malformed request");
            }
            byte[] bytes = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // Who else sent a heartbeat from the same server fingerprint lately, by their player UUIDs.
    private JsonObject heartbeat(JsonObject body) {
        long now = System.currentTimeMillis();
        JsonObject self = touch(body, now);
        self.addProperty("heartbeatAt", now);
        for (String key : new String[] {"cosmeticPresetId", "petPresetId"}) self.add(key, body.get(key));
        JsonArray uuids = new JsonArray();
        JsonObject profiles = new JsonObject();
        int online = 0;
        for (JsonObject user : users.values()) {
            if (now - number(user, "heartbeatAt") > ONLINE_FOR_MS) continue;
            online++;
            if (user != self && text(user, "serverFingerprint").equals(text(self, "serverFingerprint"))) {
                uuids.add(text(user, "playerUuid"));
                profiles.add(text(user, "playerUuid"), profile(user));
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("globalOnline", online);
        response.add("sameServerUuids", uuids);
        response.add("sameServerProfiles", profiles);
        response.add("selfProfile", profile(self));
        response.addProperty("serverTime", now);
        return response;
    }

    // Every mod user wears the shared cape and the mod-user badge.
    private static JsonObject profile(JsonObject user) {
        JsonObject profile = new JsonObject();
        profile.addProperty("role", "user");
        profile.addProperty("badgeId", "mod-user");
        profile.addProperty("capeId", "anoma-default");
        profile.addProperty("cosmeticPresetId", text(user, "cosmeticPresetId"));
        profile.addProperty("petPresetId", text(user, "petPresetId"));
        return profile;
    }

    private JsonObject social(String endpoint, JsonObject body) throws Failure {
        long now = System.currentTimeMillis();
        if (!body.has("identity") || !body.get("identity").isJsonObject() || text(body.getAsJsonObject("identity"), "uuid").isEmpty()) {
            throw new Failure(400, "Missing identity");
        }
        JsonObject self = touch(body.getAsJsonObject("identity"), now);
        String me = text(self, "uuid");
        switch (endpoint) {
            case "social/snapshot" -> {
                return snapshot(me, now);
            }
            case "social/friends/request" -> {
                String target = findUser(text(body, "targetUuid"), text(body, "targetName"));
                if (target.equals(me)) throw new Failure(400, "You can't add yourself");
                if (friendships.contains(pair(me, target))) throw new Failure(409, "Already friends");
                if (pendingRequests.removeIf(r -> r[0].equals(target) && r[1].equals(me))) {
                    friendships.add(pair(me, target));
                    return status("Friend request accepted", now);
                }
                if (pendingRequests.stream().anyMatch(r -> r[0].equals(me) && r[1].equals(target))) throw new Failure(409, "Request already sent");
                pendingRequests.add(new String[] {me, target, Long.toString(now)});
                return status("Friend request sent", now);
            }
            case "social/friends/respond" -> {
                String requester = text(body, "requesterUuid");
                if (!pendingRequests.removeIf(r -> r[0].equals(requester) && r[1].equals(me))) throw new Failure(404, "No such request");
                boolean accept = body.has("accept") && body.get("accept").getAsBoolean();
                if (accept) friendships.add(pair(me, requester));
                return status(accept ? "Friend added" : "Request declined", now);
            }
            case "social/friends/remove" -> {
                String friend = findUser(text(body, "friendUuid"), text(body, "friendName"));
                if (!friendships.remove(pair(me, friend))) throw new Failure(404, "Not friends");
                return status("Friend removed", now);
            }
            case "social/messages/send" -> {
                String recipient = requireFriend(me, text(body, "recipientUuid"));
                String kind = text(body, "kind").isEmpty() ? "text" : text(body, "kind");
                if (kind.equals("text") && text(body, "body").isBlank()) throw new Failure(400, "Empty message");
                JsonObject message = new JsonObject();
                message.addProperty("id", UUID.randomUUID().toString());
                message.addProperty("senderUuid", me);
                message.addProperty("recipientUuid", recipient);
                message.addProperty("kind", kind);
                for (String key : new String[] {"body", "x", "y", "z", "worldId", "serverFingerprint"}) message.add(key, body.get(key));
                message.addProperty("createdAt", now);
                messages.add(message);
                return status("Message sent", now);
            }
            case "social/messages/list" -> {
                String friend = requireFriend(me, text(body, "friendUuid"));
                int limit = body.has("limit") ? Math.max(1, body.get("limit").getAsInt()) : 100;
                List<JsonObject> between = messages.stream().filter(m -> involves(m, me) && involves(m, friend)).toList();
                JsonObject response = new JsonObject();
                response.add("messages", array(between.subList(Math.max(0, between.size() - limit), between.size())));
                response.addProperty("serverTime", now);
                return response;
            }
            case "social/markers/upsert" -> {
                String id = text(body, "id");
                if (id.isEmpty()) throw new Failure(400, "Missing marker id");
                JsonObject existing = markers.get(id);
                if (existing != null && !text(existing, "ownerUuid").equals(me)) throw new Failure(403, "Not your marker");
                if (number(body, "expiresAt") <= now) throw new Failure(400, "Marker already expired");
                JsonObject marker = new JsonObject();
                marker.addProperty("id", id);
                marker.addProperty("ownerUuid", me);
                marker.addProperty("ownerPlayerUuid", text(self, "playerUuid"));
                marker.addProperty("ownerName", text(self, "username"));
                for (String key : new String[] {"x", "y", "z", "worldId", "serverFingerprint", "expiresAt"}) marker.add(key, body.get(key));
                marker.addProperty("createdAt", existing == null ? now : number(existing, "createdAt"));
                markers.put(id, marker);
                return status("Marker shared", now);
            }
            case "social/markers/delete" -> {
                JsonObject marker = markers.get(text(body, "id"));
                if (marker == null || !text(marker, "ownerUuid").equals(me)) throw new Failure(404, "No such marker");
                markers.remove(text(body, "id"));
                return status("Marker deleted", now);
            }
            default -> throw new Failure(404, "Unknown endpoint " + endpoint);
        }
    }

    private JsonObject snapshot(String me, long now) {
        JsonArray friends = new JsonArray();
        for (JsonObject user : users.values()) {
            if (!friendships.contains(pair(me, text(user, "uuid")))) continue;
            JsonObject friend = new JsonObject();
            for (String key : new String[] {"uuid", "playerUuid", "username", "verified", "serverFingerprint", "worldId", "lastSeenAt"}) friend.add(key, user.get(key));
            friend.addProperty("online", now - number(user, "lastSeenAt") <= ONLINE_FOR_MS);
            friends.add(friend);
        }
        JsonArray incoming = new JsonArray();
        JsonArray outgoing = new JsonArray();
        for (String[] request : pendingRequests) {
            JsonObject entry = new JsonObject();
            entry.addProperty("requesterUuid", request[0]);
            entry.addProperty("requesterName", text(users.get(request[0]), "username"));
            entry.addProperty("addresseeUuid", request[1]);
            entry.addProperty("addresseeName", text(users.get(request[1]), "username"));
            entry.addProperty("createdAt", Long.parseLong(request[2]));
            if (request[1].equals(me)) incoming.add(entry);
            if (request[0].equals(me)) outgoing.add(entry);
        }
        List<JsonObject> mine = messages.stream().filter(m -> involves(m, me)).toList();
        markers.values().removeIf(marker -> number(marker, "expiresAt") <= now);
        JsonObject response = new JsonObject();
        response.add("friends", friends);
        response.add("incomingRequests", incoming);
        response.add("outgoingRequests", outgoing);
        response.add("recentMessages", array(mine.subList(Math.max(0, mine.size() - 50), mine.size())));
        response.add("friendMarkers", array(markers.values().stream().filter(m -> friendships.contains(pair(me, text(m, "ownerUuid")))).toList()));
        response.addProperty("serverTime", now);
        return response;
    }

    // Records who called: account uuid, player uuid, name, server and world.
    private JsonObject touch(JsonObject identity, long now) {
        JsonObject user = users.computeIfAbsent(text(identity, "uuid"), key -> new JsonObject());
        for (String key : new String[] {"uuid", "playerUuid", "username", "serverFingerprint", "worldId"}) user.addProperty(key, text(identity, key));
        user.addProperty("verified", identity.has("verified") && identity.get("verified").getAsBoolean());
        user.addProperty("lastSeenAt", now);
        return user;
    }

    private String findUser(String uuid, String name) throws Failure {
        for (JsonObject user : users.values()) {
            if (!uuid.isEmpty() ? text(user, "uuid").equals(uuid) : text(user, "username").toLowerCase(Locale.ROOT).equals(name.trim().toLowerCase(Locale.ROOT))) {
                return text(user, "uuid");
            }
        }
        throw new Failure(404, "Player not found");
    }

    private String requireFriend(String me, String other) throws Failure {
        if (!friendships.contains(pair(me, other))) throw new Failure(403, "Not friends");
        return other;
    }

    private static boolean involves(JsonObject message, String uuid) {
        return text(message, "senderUuid").equals(uuid) || text(message, "recipientUuid").equals(uuid);
    }

    private static String pair(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

    private static JsonObject status(String message, long now) {
        JsonObject status = new JsonObject();
        status.addProperty("ok", true);
        status.addProperty("message", message);
        status.addProperty("serverTime", now);
        return status;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(item -> array.add(item.deepCopy()));
        return array;
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static long number(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? 0L : element.getAsLong();
    }

    private static final class Failure extends Exception {
        private final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
