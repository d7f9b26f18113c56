/*
 * Holds the result of one heartbeat: the same-server players with their profiles, a few counters,
 * and the client-side time the reply was received. isStale compares that time against a 65-second
 * limit.
 */
package com.vallalor.presence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record PresenceSnapshot(
    int globalOnline,
    Set<UUID> sameServerUuids,
    Map<UUID, PlayerPresenceProfile> sameServerProfiles,
    PlayerPresenceProfile selfProfile,
    long serverTime,
    long receivedAt
) {
    public static final long STALE_AFTER_MS = 65_000L;

    public PresenceSnapshot {
        // Copies into unmodifiable collections so later changes to the caller's set or map do not
        // show through; null becomes empty.
        sameServerUuids = sameServerUuids == null ? Set.of() : Set.copyOf(new LinkedHashSet<>(sameServerUuids));
        sameServerProfiles = sameServerProfiles == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(sameServerProfiles));
        selfProfile = Objects.requireNonNullElseGet(selfProfile, PlayerPresenceProfile::defaults);
    }

    public static PresenceSnapshot empty() {
        return new PresenceSnapshot(0, Set.of(), Map.of(), PlayerPresenceProfile.defaults(), 0L, 0L);
    }

    /**
     * A receivedAt of zero or less, as in empty(), always counts as stale. A snapshot received at
     * 10000 turns stale once now exceeds 75000.
     */
    public boolean isStale(long now) {
        return this.receivedAt <= 0L || now - this.receivedAt > STALE_AFTER_MS;
    }

    public PresenceSnapshot staleSafe(long now) {
        return isStale(now) ? empty() : this;
    }
}
