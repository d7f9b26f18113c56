/*
 * Keeps a client-side view of friends, friend requests, shared markers and per-friend message
 * history in step with an HTTP backend, and sends social actions to it. Once initialize subscribes
 * it to client ticks, handleClientTick posts a snapshot request at most every three seconds. It
 * does so only while the player is in a world with a known server fingerprint and the backend is
 * configured, and it hands each accepted response to FriendsManager, MarkerManager and the local
 * message cache. Action methods go through postStatus, which records lastStatus and
 * lastStatusError, then call pollSoon so the next tick polls early. A change of server fingerprint
 * wipes the snapshot and message cache, and snapshot responses to requests made under an older
 * fingerprint are dropped.
 */
package com.vallalor.friends;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.marker.MarkerManager;
import com.vallalor.presence.PresenceConfig;
import com.vallalor.presence.PresenceConfigManager;
import com.vallalor.presence.ServerFingerprintResolver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Environment(EnvType.CLIENT)
public final class FriendSocialClient {
    private static final Logger LOGGER = LogManager.getLogger("AnomaFriendsSocial");
    /**
     * HTML escaping is disabled so characters such as < and & in names or message bodies are sent
     * as written instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Used as both the connect timeout and the per-request timeout, so a slow backend fails the
     * future instead of leaving it pending.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(5);
    /**
     * Minimum gap between snapshot attempts, counted from the start of the previous attempt;
     * pollSoon bypasses it by zeroing that start time.
     */
    private static final long SNAPSHOT_INTERVAL_MS = 3000L;
    private static final FriendSocialClient INSTANCE = new FriendSocialClient();

    /**
     * One client serves every request; sendAsync completes its futures off the client thread,
     * which is why the cache map is locked and the shared state fields are volatile.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(REQUEST_TIMEOUT)
            .build();
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set while a snapshot request is outstanding so ticks never start a second one; the
     * completion handler clears it in a finally block.
     */
    private final AtomicBoolean snapshotInFlight = new AtomicBoolean(false);

    /**
     * Message history keyed by lower-case canonical friend UUID, each list sorted by createdAt.
     * HTTP completions write it while callers read it, so every access synchronizes on the map
     * itself.
     */
    private final Map<String, List<FriendSocialModels.FriendMessage>> messagesByFriendUuid = new LinkedHashMap<>();

    private volatile EventBus.EventSubscription tickSubscription;
    /**
     * Replaced whole and never mutated, so readers see either the old or the new snapshot; reset
     * to empty when the fingerprint changes.
     */
    private volatile FriendSocialModels.SnapshotResponse snapshot = FriendSocialModels.SnapshotResponse.empty();
    /**
     * Epoch millis of the last snapshot attempt; 0 lets the next eligible tick send at once, since
     * now minus 0 exceeds the interval.
     */
    private volatile long lastSnapshotAttemptAt = 0L;
    /**
     * Starts as "unknown", so the first real fingerprint seen counts as a change and runs the
     * reset path.
     */
    private volatile String lastFingerprint = "unknown";
    /**
     * Message and failure flag of the most recent postStatus result; snapshot and message-list
     * requests do not touch these.
     */
    private volatile String lastStatus = "";
    private volatile boolean lastStatusError = false;

    private FriendSocialClient() {
    }

    public static FriendSocialClient getInstance() {
        return INSTANCE;
    }

    /**
     * Compare-and-set makes repeated or concurrent calls subscribe only once.
     */
    public void initialize() {
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        this.tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
    }

    public FriendSocialModels.SnapshotResponse getSnapshot() {
        FriendSocialModels.SnapshotResponse current = snapshot;
        return current == null ? FriendSocialModels.SnapshotResponse.empty() : current;
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public boolean isLastStatusError() {
        return lastStatusError;
    }

    /**
     * Reads the cache only, with no network request; a blank or malformed UUID yields an empty
     * list, and the copy is taken under the lock so later cache updates do not affect it.
     */
    public List<FriendSocialModels.FriendMessage> getMessagesWith(String friendUuid) {
        String normalized = normalizeUuidString(friendUuid);
        if (normalized == null) {
            return List.of();
        }

        synchronized (messagesByFriendUuid) {
            List<FriendSocialModels.FriendMessage> messages = messagesByFriendUuid.get(normalized);
            return messages == null ? List.of() : List.copyOf(messages);
        }
    }

    /**
     * postStatus turns a failed request into a status with ok false rather than an exceptional
     * future, so pollSoon here runs after failures too.
     */
    public CompletableFuture<FriendSocialModels.StatusResponse> sendFriendRequest(String targetName) {
        return postStatus(
                "friends/request",
                new FriendSocialModels.FriendRequestRequest(currentIdentity(), targetName, null)
        ).thenApply(response -> {
            pollSoon();
            return response;
        });
    }

    public CompletableFuture<FriendSocialModels.StatusResponse> respondToRequest(String requesterUuid, boolean accept) {
        return postStatus(
                "friends/respond",
                new FriendSocialModels.FriendRespondRequest(currentIdentity(), requesterUuid, accept)
        ).thenApply(response -> {
            pollSoon();
            return response;
        });
    }

    public CompletableFuture<FriendSocialModels.StatusResponse> removeFriend(String friendUuid) {
        return postStatus(
                "friends/remove",
                new FriendSocialModels.FriendRemoveRequest(currentIdentity(), friendUuid, null)
        ).thenApply(response -> {
            pollSoon();
            return response;
        });
    }

    public CompletableFuture<FriendSocialModels.StatusResponse> removeFriendByName(String friendName) {
        return postStatus(
                "friends/remove",
                new FriendSocialModels.FriendRemoveRequest(currentIdentity(), null, friendName)
        ).thenApply(response -> {
            pollSoon();
            return response;
        });
    }

    /**
     * The conversation is refetched after the send whatever its outcome, and that refresh is
     * started without being awaited.
     */
    public CompletableFuture<FriendSocialModels.StatusResponse> sendTextMessage(String friendUuid, String message) {
        return postStatus(
                "messages/send",
                new FriendSocialModels.MessageSendRequest(
                        currentIdentity(),
                        friendUuid,
                        "text",
                        message,
                        null,
                        null,
                        null,
                        currentWorldId(),
                        currentFingerprint()
                )
        ).thenApply(response -> {
            refreshMessages(friendUuid);
            pollSoon();
            return response;
        });
    }

    /**
     * Reads the position at call time; if the client or either checked field is null it returns a
     * completed "Player is not in world" failure without any request.
     */
    public CompletableFuture<FriendSocialModels.StatusResponse> shareCurrentCoordinates(String friendUuid) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return CompletableFuture.completedFuture(status(false, "Player is not in world"));
        }

        class_243 pos = client.field_1724.method_73189();
        // Rounded text for display, e.g. a position of (10.4, 64.0, -3.6) gives "10, 64, -4"; the
        // exact doubles travel separately in the x, y and z fields.
        String body = Math.round(pos.field_1352) + ", " + Math.round(pos.field_1351) + ", " + Math.round(pos.field_1350);
        return postStatus(
                "messages/send",
                new FriendSocialModels.MessageSendRequest(
                        currentIdentity(),
                        friendUuid,
                        "coordinates",
                        body,
                        pos.field_1352,
                        pos.field_1351,
                        pos.field_1350,
                        currentWorldId(),
                        currentFingerprint()
                )
        ).thenApply(response -> {
            refreshMessages(friendUuid);
            pollSoon();
            return response;
        });
    }

    public CompletableFuture<FriendSocialModels.StatusResponse> publishMarker(
            String id,
            double x,
            double y,
            double z,
            String worldId,
            String serverFingerprint,
            long expiresAt
    ) {
        return postStatus(
                "markers/upsert",
                new FriendSocialModels.MarkerUpsertRequest(
                        currentIdentity(),
                        id,
                        x,
                        y,
                        z,
                        worldId,
                        serverFingerprint,
                        expiresAt
                )
        ).thenApply(response -> {
            pollSoon();
            return response;
        });
    }

    public CompletableFuture<FriendSocialModels.StatusResponse> deleteMarker(String id) {
        return postStatus(
                "markers/delete",
                new FriendSocialModels.MarkerDeleteRequest(currentIdentity(), id)
        ).thenApply(response -> {
            pollSoon();
            return response;
        });
    }

    /**
     * Fetches up to 100 messages with this friend and replaces that friend's cache entry with
     * them, sorted by createdAt. A blank or invalid UUID returns an empty response without a
     * request; on failure the cache is left as it was and an empty response is returned.
     */
    public CompletableFuture<FriendSocialModels.MessagesResponse> refreshMessages(String friendUuid) {
        String normalized = normalizeUuidString(friendUuid);
        if (normalized == null) {
            return CompletableFuture.completedFuture(new FriendSocialModels.MessagesResponse(List.of(), 0L));
        }

        return post(
                "messages/list",
                new FriendSocialModels.MessageListRequest(currentIdentity(), normalized, 100),
                FriendSocialModels.MessagesResponse.class
        ).thenApply(response -> {
            // A null body, as Gson yields for an empty reply, is treated as no messages, which
            // empties this friend's cached list.
            List<FriendSocialModels.FriendMessage> messages = normalizeMessages(response == null ? List.of() : response.messages());
            synchronized (messagesByFriendUuid) {
                messagesByFriendUuid.put(normalized, messages);
            }
            // Returns the normalized list rather than the raw one, so callers see the same sorted,
            // null-free list as the cache.
            return response == null
                    ? new FriendSocialModels.MessagesResponse(messages, 0L)
                    : new FriendSocialModels.MessagesResponse(messages, response.serverTime());
        }).exceptionally(throwable -> {
            LOGGER.debug("Failed to refresh friend messages", throwable);
            return new FriendSocialModels.MessagesResponse(List.of(), 0L);
        });
    }

    /**
     * Sends nothing itself; it only lets the next qualifying tick pass the interval check.
     */
    public void pollSoon() {
        lastSnapshotAttemptAt = 0L;
    }

    /**
     * Order matters here: the fingerprint comparison comes before the "unknown" check so that
     * leaving a server still clears state, and only then are configuration and throttling checked.
     */
    private void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        String fingerprint = currentFingerprint();
        // On a server change the snapshot, every cached conversation and the throttle are reset,
        // so nothing from the previous server lingers and the new one is polled on the next
        // eligible tick.
        if (!Objects.equals(fingerprint, lastFingerprint)) {
            lastFingerprint = fingerprint;
            snapshot = FriendSocialModels.SnapshotResponse.empty();
            synchronized (messagesByFriendUuid) {
                messagesByFriendUuid.clear();
            }
            lastSnapshotAttemptAt = 0L;
        }

        if (fingerprint == null || fingerprint.isBlank() || "unknown".equals(fingerprint)) {
            return;
        }

        PresenceConfig config = PresenceConfigManager.getInstance().getConfig();
        if (!config.isConfigured()) {
            return;
        }

        long now = System.currentTimeMillis();
        // With the last attempt at 8000 ms and now at 10000 ms, 2000 is below 3000 and the tick is
        // skipped; at 11000 ms a request goes out.
        if (snapshotInFlight.get() || now - lastSnapshotAttemptAt < SNAPSHOT_INTERVAL_MS) {
            return;
        }

        sendSnapshotAsync(config, now);
    }

    private void sendSnapshotAsync(PresenceConfig config, long now) {
        // Second guard for the window between the tick's check and this point.
        if (!snapshotInFlight.compareAndSet(false, true)) {
            return;
        }

        // Recorded before sending, so a failed or slow snapshot still waits the full interval
        // instead of retrying on every tick.
        lastSnapshotAttemptAt = now;
        // Captured so the response can be compared with the fingerprint in effect when it arrives.
        String requestFingerprint = lastFingerprint;
        post(
                "snapshot",
                new FriendSocialModels.SnapshotRequest(currentIdentity()),
                FriendSocialModels.SnapshotResponse.class
        ).whenComplete((response, throwable) -> {
            try {
                if (throwable != null) {
                    LOGGER.debug("Friend social snapshot failed", throwable);
                    return;
                }
                // The server changed while the request was in flight; applying this response would
                // mix old data into the freshly cleared state.
                if (!Objects.equals(requestFingerprint, lastFingerprint)) {
                    return;
                }
                FriendSocialModels.SnapshotResponse normalized = normalizeSnapshot(response);
                // The snapshot field is set before the managers and the message cache are updated
                // from the same normalized response.
                snapshot = normalized;
                FriendsManager.getInstance().applySocialSnapshot(normalized);
                MarkerManager.getInstance().applyFriendMarkers(normalized.friendMarkers());
                cacheRecentMessages(normalized.recentMessages());
            } finally {
                // Cleared on every path, including failures and stale responses; without this,
                // polling would stop for good.
                snapshotInFlight.set(false);
            }
        });
    }

    /**
     * Merges the snapshot's recent messages into the per-friend cache without dropping messages
     * already fetched by refreshMessages.
     */
    private void cacheRecentMessages(List<FriendSocialModels.FriendMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        Map<String, List<FriendSocialModels.FriendMessage>> grouped = new LinkedHashMap<>();
        String selfUuid = currentIdentity().uuid();
        for (FriendSocialModels.FriendMessage message : messages) {
            // The conversation partner is the recipient when this account sent the message and the
            // sender otherwise; with self A, messages A to B and B to A both file under B.
            String otherUuid = selfUuid.equals(message.senderUuid()) ? message.recipientUuid() : message.senderUuid();
            String normalized = normalizeUuidString(otherUuid);
            if (normalized == null) {
                continue;
            }
            grouped.computeIfAbsent(normalized, ignored -> new ArrayList<>()).add(message);
        }

        synchronized (messagesByFriendUuid) {
            for (Map.Entry<String, List<FriendSocialModels.FriendMessage>> entry : grouped.entrySet()) {
                List<FriendSocialModels.FriendMessage> merged = new ArrayList<>(messagesByFriendUuid.getOrDefault(entry.getKey(), List.of()));
                for (FriendSocialModels.FriendMessage message : entry.getValue()) {
                    // Duplicates are found by record equality, so a message is skipped only if
                    // every field matches; the merged list is then re-sorted by createdAt.
                    if (!merged.contains(message)) {
                        merged.add(message);
                    }
                }
                messagesByFriendUuid.put(entry.getKey(), normalizeMessages(merged));
            }
        }
    }

    /**
     * Wraps post for action endpoints: a null body becomes a "No response" failure, and any
     * exception, including one thrown while mapping, becomes a failure status carrying
     * friendlyError's text, so the returned future completes normally.
     */
    private CompletableFuture<FriendSocialModels.StatusResponse> postStatus(String path, Object payload) {
        return post(path, payload, FriendSocialModels.StatusResponse.class)
                .thenApply(response -> {
                    FriendSocialModels.StatusResponse resolved = response == null
                            ? status(false, "No response")
                            : response;
                    lastStatus = resolved.message() == null ? "" : resolved.message();
                    lastStatusError = !resolved.ok();
                    return resolved;
                })
                .exceptionally(throwable -> {
                    LOGGER.debug("Social action failed", throwable);
                    FriendSocialModels.StatusResponse response = status(false, friendlyError(throwable));
                    lastStatus = response.message();
                    lastStatusError = true;
                    return response;
                });
    }

    /**
     * Fails at once, with no network work, when the backend is unconfigured or its URL invalid. A
     * 2xx body is decoded into responseType and may be null when the body is empty.
     */
    private <T> CompletableFuture<T> post(String path, Object payload, Class<T> responseType) {
        PresenceConfig config = PresenceConfigManager.getInstance().getConfig();
        if (!config.isConfigured()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Presence backend is not configured"));
        }

        URI endpoint = buildEndpoint(config.baseUrl(), path);
        if (endpoint == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Invalid presence backend URL"));
        }

        HttpRequest request = HttpRequest.newBuilder(endpoint)
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload), StandardCharsets.UTF_8))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    // Any status outside 200 to 299 fails the future with extractError's text as
                    // the exception message, which friendlyError later surfaces.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw new IllegalStateException(extractError(response.body()));
                    }
                    try {
                        return GSON.fromJson(response.body(), responseType);
                    } catch (JsonParseException exception) {
                        throw new IllegalStateException("Invalid social response", exception);
                    }
                });
    }

    /**
     * Built fresh for each request. accountUuid is marked verified only when it comes from
     * method_1548's result; otherwise it falls back to field_1724's UUID, then to the constant on
     * the next line. playerUuid falls back to accountUuid, and username to field_1724's name or an
     * empty string.
     */
    private FriendSocialModels.SocialIdentity currentIdentity() {
        class_310 client = class_310.method_1551();
        UUID zero = new UUID(0L, 0L);
        boolean verified = client != null && client.method_1548() != null && client.method_1548().method_44717() != null;
        UUID accountUuid = verified
                ? client.method_1548().method_44717()
                : client != null && client.field_1724 != null ? client.field_1724.method_5667() : zero;
        UUID playerUuid = client != null && client.field_1724 != null ? client.field_1724.method_5667() : accountUuid;
        String username = client != null && client.method_1548() != null && client.method_1548().method_1676() != null
                ? client.method_1548().method_1676()
                : client != null && client.field_1724 != null && client.field_1724.method_7334() != null
                ? client.field_1724.method_7334().name()
                : "";

        return new FriendSocialModels.SocialIdentity(
                accountUuid.toString(),
                playerUuid.toString(),
                username,
                currentFingerprint(),
                currentWorldId(),
                verified,
                System.currentTimeMillis()
        );
    }

    /**
     * Falls back to "unknown" when there is no client or field_1687 is null.
     */
    private String currentWorldId() {
        class_310 client = class_310.method_1551();
        return client != null && client.field_1687 != null
                ? client.field_1687.method_27983().method_29177().toString()
                : "unknown";
    }

    /**
     * The resolved fingerprint is passed together with the previous one to
     * stabilizeForActiveSession, and handleClientTick compares the result against lastFingerprint
     * on each tick.
     */
    private String currentFingerprint() {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return "unknown";
        }
        return ServerFingerprintResolver.stabilizeForActiveSession(
                ServerFingerprintResolver.resolve(client),
                lastFingerprint
        );
    }

    /**
     * Replaces null lists with empty unmodifiable ones, sorts messages and drops expired markers,
     * so consumers never meet null lists.
     */
    private static FriendSocialModels.SnapshotResponse normalizeSnapshot(FriendSocialModels.SnapshotResponse response) {
        if (response == null) {
            return FriendSocialModels.SnapshotResponse.empty();
        }
        return new FriendSocialModels.SnapshotResponse(
                response.friends() == null ? List.of() : List.copyOf(response.friends()),
                response.incomingRequests() == null ? List.of() : List.copyOf(response.incomingRequests()),
                response.outgoingRequests() == null ? List.of() : List.copyOf(response.outgoingRequests()),
                normalizeMessages(response.recentMessages()),
                response.friendMarkers() == null ? List.of() : normalizeMarkers(response.friendMarkers()),
                response.serverTime()
        );
    }

    /**
     * Drops null entries and sorts ascending by createdAt; the sort is stable, so messages with
     * equal timestamps keep their input order, and the result is unmodifiable.
     */
    private static List<FriendSocialModels.FriendMessage> normalizeMessages(List<FriendSocialModels.FriendMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return List.of();
        }
        return messages.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(FriendSocialModels.FriendMessage::createdAt))
                .toList();
    }

    /**
     * Keeps only markers whose expiresAt is strictly after the local clock; a marker expiring
     * exactly now is dropped.
     */
    private static List<FriendSocialModels.SharedMarker> normalizeMarkers(List<FriendSocialModels.SharedMarker> markers) {
        long now = System.currentTimeMillis();
        return markers.stream()
                .filter(Objects::nonNull)
                .filter(marker -> marker.expiresAt() > now)
                .toList();
    }

    /**
     * Strips one trailing slash so the join never doubles it: base/ and base both give
     * base/api/v1/client/social/snapshot for path snapshot. Returns null for a blank base or when
     * URI.create rejects the result.
     */
    private static URI buildEndpoint(String baseUrl, String path) {
        if (baseUrl == null || baseUrl.isBlank()) {
            return null;
        }
        String normalizedBase = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        try {
            return URI.create(normalizedBase + "/api/v1/client/social/" + path);
        } catch (IllegalArgumentException exception) {
            LOGGER.error("Invalid social base URL '{}'", baseUrl, exception);
            return null;
        }
    }

    /**
     * A null message becomes an empty string, and the time is the local clock.
     */
    private static FriendSocialModels.StatusResponse status(boolean ok, String message) {
        return new FriendSocialModels.StatusResponse(ok, message == null ? "" : message, System.currentTimeMillis());
    }

    // Pulls the string value of an "error" field out of the body without full JSON parsing.
    private static String extractError(String body) {
        if (body == null || body.isBlank()) {
            return "Social request failed";
        }
        int marker = body.indexOf("\"error\"");
        if (marker < 0) {
            return "Social request failed";
        }
        // Finds the colon after the key, then takes the text between the next two quotes; for
        // {"error":"Not found"} that is Not found. A body lacking the key, the colon or a closing
        // quote gives the generic text.
        int colon = body.indexOf(':', marker);
        int firstQuote = colon < 0 ? -1 : body.indexOf('"', colon + 1);
        int secondQuote = firstQuote < 0 ? -1 : body.indexOf('"', firstQuote + 1);
        if (firstQuote >= 0 && secondQuote > firstQuote) {
            return body.substring(firstQuote + 1, secondQuote);
        }
        return "Social request failed";
    }

    // Uses the message of the innermost cause.
    private static String friendlyError(Throwable throwable) {
        // Walking down skips CompletableFuture's CompletionException wrapper, so a non-2xx reply
        // shows the server's error text rather than the wrapper's message.
        Throwable cursor = throwable;
        while (cursor != null && cursor.getCause() != null) {
            cursor = cursor.getCause();
        }
        String message = cursor == null ? null : cursor.getMessage();
        return message == null || message.isBlank() ? "Social request failed" : message;
    }

    /**
     * Returns the canonical lower-case form so cache keys match regardless of letter case or
     * surrounding spaces; blank or malformed input gives null.
     */
    private static String normalizeUuidString(String rawUuid) {
        if (rawUuid == null || rawUuid.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(rawUuid.trim().toLowerCase(Locale.ROOT)).toString();
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
