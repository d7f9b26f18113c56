/*
 * Tracks which players on the current server also report presence, and uses that to add badges to
 * name labels, player-list names and chat lines. initialize subscribes handleClientTick to client
 * ticks. Each tick resolves a server fingerprint and clears state when it changes; when a
 * heartbeat is due, it posts JSON through an async HttpClient call whose parsed reply replaces the
 * shared volatile snapshot. Readers go through getSnapshot, which hides a stale snapshot unless
 * heartbeats have been failing, and through getProfileForPlayerUuid for badge ids.
 */
package com.vallalor.presence;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.client.CosmeticsModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_742;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Environment(EnvType.CLIENT)
public final class PresenceClient {
    private static final Logger LOGGER = LogManager.getLogger("AnomaPresence");
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(5);
    /**
     * The gap is measured from the start of the previous attempt, whether or not that attempt
     * succeeded.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 20_000L;
    /**
     * Added to PresenceSnapshot.STALE_AFTER_MS, this lets a snapshot stay visible during failures
     * until 155 seconds after it was received.
     */
    private static final long SNAPSHOT_FAILURE_GRACE_MS = 90_000L;
    private static final PresenceClient INSTANCE = new PresenceClient();

    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(REQUEST_TIMEOUT)
        .build();
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Allows one outstanding heartbeat at a time. It is cleared in the completion handler, when
     * the endpoint is unusable, or by resetRuntimeState.
     */
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);

    private volatile EventBus.EventSubscription tickSubscription;

    /**
     * Written by the tick handler and by the HTTP completion handler, always by replacing the
     * whole record.
     */
    private volatile PresenceSnapshot snapshot = PresenceSnapshot.empty();
    private volatile long lastHeartbeatAttemptAt;
    private volatile long lastHeartbeatFailureAt;
    /**
     * "unknown" means no resolved server: shouldSendHeartbeat refuses to send for it, and the next
     * resolved fingerprint is stabilised against this value.
     */
    private volatile String lastFingerprint = "unknown";
    private volatile int consecutiveHeartbeatFailures;

    private PresenceClient() {
    }

    public static PresenceClient getInstance() {
        return INSTANCE;
    }

    public void initialize() {
        if (initialized.compareAndSet(false, true)) {
            PresenceConfigManager.getInstance().getConfig();
            this.tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
        }
    }

    /**
     * A fresh snapshot is returned as is. A stale one survives only while shouldKeepStaleSnapshot
     * allows it; otherwise callers get an empty snapshot, and every badge check then returns
     * false.
     */
    public PresenceSnapshot getSnapshot() {
        PresenceSnapshot currentSnapshot = this.snapshot;
        long now = System.currentTimeMillis();
        if (!currentSnapshot.isStale(now)) {
            return currentSnapshot;
        }

        if (shouldKeepStaleSnapshot(currentSnapshot, now)) {
            return currentSnapshot;
        }

        return PresenceSnapshot.empty();
    }

    /**
     * With the attempt time back at 0, the first tick with a resolved fingerprint may send
     * immediately.
     */
    public void resetRuntimeState() {
        this.snapshot = PresenceSnapshot.empty();
        this.lastHeartbeatAttemptAt = 0L;
        this.lastHeartbeatFailureAt = 0L;
        this.lastFingerprint = "unknown";
        this.consecutiveHeartbeatFailures = 0;
        this.requestInFlight.set(false);
    }

    public boolean shouldShowBadgeForEntity(int entityId) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return false;
        }

        class_1297 entity = client.field_1687.method_8469(entityId);
        if (entity instanceof class_742 player) {
            return shouldShowBadgeForPlayerUuid(player.method_5667());
        }

        return false;
    }

    public boolean shouldShowBadgeForPlayerUuid(UUID uuid) {
        if (uuid == null) {
            return false;
        }

        PresenceSnapshot currentSnapshot = getSnapshot();
        return !currentSnapshot.sameServerUuids().isEmpty()
            && currentSnapshot.sameServerUuids().contains(uuid);
    }

    /**
     * Returns the text unchanged unless the entity is a class_742 whose UUID is listed in the
     * snapshot. The badge id comes from that player's profile, or the default badge when the
     * snapshot has no profile for them.
     */
    public class_2561 decorateLabel(int entityId, class_2561 original) {
        if (original == null) {
            return original;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return original;
        }

        class_1297 entity = client.field_1687.method_8469(entityId);
        if (!(entity instanceof class_742 player) || !shouldShowBadgeForPlayerUuid(player.method_5667())) {
            return original;
        }

        return EmbeddedBadgeRegistry.decorateLabel(original, getProfileForPlayerUuid(player.method_5667()).badgeId());
    }

    public class_2561 decoratePlayerListName(class_640 entry, class_2561 original) {
        if (original == null || entry == null || entry.method_2966() == null) {
            return original;
        }

        if (!shouldShowBadgeForPlayerUuid(entry.method_2966().id())) {
            return original;
        }

        return EmbeddedBadgeRegistry.decorateCompactLabel(
            original,
            getProfileForPlayerUuid(entry.method_2966().id()).badgeId()
        );
    }

    /**
     * Skipping lines that already carry a badge keeps a message from being decorated twice. The
     * speaker is guessed from the plain text by PresenceChatMatcher.
     */
    public class_2561 decorateChatMessage(class_2561 original) {
        if (original == null || EmbeddedBadgeRegistry.hasBadge(original)) {
            return original;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return original;
        }

        PresenceSnapshot currentSnapshot = getSnapshot();
        Set<UUID> sameServerUuids = currentSnapshot.sameServerUuids();
        UUID speakerUuid = PresenceChatMatcher.findSpeakerUuid(
            client.field_1687,
            original.getString(),
            sameServerUuids
        );
        // The UUID set was read once above, so the matcher and this check work on the same set
        // even if a heartbeat replaces the snapshot in between.
        if (speakerUuid != null && sameServerUuids.contains(speakerUuid)) {
            return EmbeddedBadgeRegistry.decorateCompactLabel(
                original,
                getProfileForPlayerUuid(speakerUuid).badgeId()
            );
        }

        return original;
    }

    private void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        // A changed fingerprint wipes the snapshot and timers, so badges from the previous server
        // disappear and a heartbeat can go out on this same tick.
        String fingerprint = ServerFingerprintResolver.stabilizeForActiveSession(
            ServerFingerprintResolver.resolve(client),
            this.lastFingerprint
        );
        if (!Objects.equals(fingerprint, this.lastFingerprint)) {
            this.lastFingerprint = fingerprint;
            this.snapshot = PresenceSnapshot.empty();
            this.lastHeartbeatAttemptAt = 0L;
            this.lastHeartbeatFailureAt = 0L;
            this.consecutiveHeartbeatFailures = 0;
        }

        long now = System.currentTimeMillis();
        if (!shouldSendHeartbeat(now, fingerprint)) {
            return;
        }

        // When the config is not configured, no attempt time is recorded, so this check repeats on
        // later ticks.
        PresenceConfig config = PresenceConfigManager.getInstance().getConfig();
        if (!config.isConfigured()) {
            return;
        }

        sendHeartbeatAsync(client, config, fingerprint, now);
    }

    /**
     * Sending needs a real fingerprint, no request outstanding, and 20 seconds since the last
     * attempt; an attempt at t=100000 blocks sends until t=120000.
     */
    private boolean shouldSendHeartbeat(long now, String fingerprint) {
        if (fingerprint == null || fingerprint.isBlank() || "unknown".equals(fingerprint)) {
            return false;
        }
        if (this.requestInFlight.get()) {
            return false;
        }
        return now - this.lastHeartbeatAttemptAt >= HEARTBEAT_INTERVAL_MS;
    }

    private void sendHeartbeatAsync(class_310 client, PresenceConfig config, String fingerprint, long now) {
        if (!this.requestInFlight.compareAndSet(false, true)) {
            return;
        }

        // The attempt time is recorded before anything can fail, so an unsent or failed attempt
        // still waits a full interval.
        this.lastHeartbeatAttemptAt = now;
        ClientHeartbeatRequest payload = createRequest(client, fingerprint, now);
        URI endpoint = buildEndpoint(config.baseUrl());
        if (endpoint == null) {
            this.requestInFlight.set(false);
            return;
        }

        HttpRequest request = HttpRequest.newBuilder(endpoint)
            .timeout(REQUEST_TIMEOUT)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(toJson(payload), StandardCharsets.UTF_8))
            .build();

        // Parsing runs inside the async chain, so a body that fails to parse reaches whenComplete
        // as a throwable and counts as a failure, just like a network error.
        this.httpClient
            .sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .thenApply(HttpResponse::body)
            .thenApply(body -> PresenceResponseParser.parseSnapshot(body, System.currentTimeMillis()))
            .whenComplete((parsedSnapshot, throwable) -> {
                try {
                    if (throwable != null) {
                        this.consecutiveHeartbeatFailures++;
                        this.lastHeartbeatFailureAt = System.currentTimeMillis();
                        LOGGER.debug("Presence heartbeat failed", throwable);
                        return;
                    }
                    // A reply for a fingerprint that is no longer current is dropped, so switching
                    // servers mid-request cannot bring back the old server's players.
                    if (!Objects.equals(fingerprint, this.lastFingerprint)) {
                        return;
                    }
                    this.snapshot = parsedSnapshot;
                    this.consecutiveHeartbeatFailures = 0;
                    this.lastHeartbeatFailureAt = 0L;
                } finally {
                    // Because the flag is cleared in finally, every outcome frees the way for the
                    // next heartbeat.
                    this.requestInFlight.set(false);
                }
            });
    }

    // While heartbeats are failing, a stale snapshot stays usable for a grace period.
    private boolean shouldKeepStaleSnapshot(PresenceSnapshot currentSnapshot, long now) {
        // An empty snapshot, whose receivedAt is 0, is never kept.
        if (currentSnapshot.receivedAt() <= 0L) {
            return false;
        }

        // Without recorded failures, a snapshot simply ages out after STALE_AFTER_MS.
        if (this.consecutiveHeartbeatFailures <= 0 || this.lastHeartbeatFailureAt <= 0L) {
            return false;
        }

        // A snapshot received at t=0 while failures continue is kept until t=155000 and dropped
        // after that.
        long hardExpiryAt = currentSnapshot.receivedAt() + PresenceSnapshot.STALE_AFTER_MS + SNAPSHOT_FAILURE_GRACE_MS;
        return now <= hardExpiryAt;
    }

    /**
     * The account data from method_1548() is preferred for both name and UUID, with the local
     * player in field_1724 as fallback. worldId is the string form of
     * field_1687.method_27983().method_29177(), or "unknown".
     */
    private static ClientHeartbeatRequest createRequest(class_310 client, String fingerprint, long timestamp) {
        String modVersion = FabricLoader.getInstance()
            .getModContainer("anomatweaks")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");

        String username = client.method_1548() != null && client.method_1548().method_1676() != null
            ? client.method_1548().method_1676()
            : client.field_1724 != null && client.field_1724.method_7334() != null
            ? client.field_1724.method_7334().name()
            : "";

        UUID accountUuid = client.method_1548() != null && client.method_1548().method_44717() != null
            ? client.method_1548().method_44717()
            : client.field_1724 != null
            ? client.field_1724.method_5667()
            : new UUID(0L, 0L);

        UUID playerUuid = client.field_1724 != null ? client.field_1724.method_5667() : accountUuid;
        String worldId = client.field_1687 != null
            ? client.field_1687.method_27983().method_29177().toString()
            : "unknown";

        // The mod version string fills both modVersion and clientBuild.
        return new ClientHeartbeatRequest(
            accountUuid.toString(),
            playerUuid.toString(),
            username,
            modVersion,
            fingerprint,
            worldId,
            modVersion,
            CosmeticsModule.getSharedCosmeticPresetId(),
            CosmeticsModule.getSharedPetPresetId(),
            timestamp
        );
    }

    /**
     * Appends the fixed heartbeat path to baseUrl as given. A null or blank base, or a string
     * URI.create rejects, gives null, and sendHeartbeatAsync then skips the request.
     */
    private static URI buildEndpoint(String baseUrl) {
        if (baseUrl == null || baseUrl.isBlank()) {
            return null;
        }

        try {
            return URI.create(baseUrl + "/api/v1/client/heartbeat");
        } catch (IllegalArgumentException exception) {
            LOGGER.error("Invalid presence base URL '{}'", baseUrl, exception);
            return null;
        }
    }

    /**
     * Builds the body by text formatting: string fields pass through escapeJson, null ones become
     * empty strings, and timestamp is written as a bare number.
     */
    private static String toJson(ClientHeartbeatRequest request) {
        return """
            {
              "uuid":"%s",
              "playerUuid":"%s",
              "username":"%s",
              "modVersion":"%s",
              "serverFingerprint":"%s",
              "worldId":"%s",
              "clientBuild":"%s",
              "cosmeticPresetId":"%s",
              "petPresetId":"%s",
              "timestamp":%d
            }
            """.formatted(
            escapeJson(request.uuid()),
            escapeJson(request.playerUuid()),
            escapeJson(request.username()),
            escapeJson(request.modVersion()),
            escapeJson(request.serverFingerprint()),
            escapeJson(request.worldId()),
            escapeJson(request.clientBuild()),
            escapeJson(request.cosmeticPresetId()),
            escapeJson(request.petPresetId()),
            request.timestamp()
        );
    }

    /**
     * Backslashes are replaced before quotes so the backslash added in front of each quote is not
     * doubled again.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return "";
        }

        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns the default profile for a null UUID or for a player absent from the current
     * snapshot's profiles.
     */
    public PlayerPresenceProfile getProfileForPlayerUuid(UUID playerUuid) {
        if (playerUuid == null) {
            return PlayerPresenceProfile.defaults();
        }

        return getSnapshot().sameServerProfiles()
            .getOrDefault(playerUuid, PlayerPresenceProfile.defaults());
    }
}
