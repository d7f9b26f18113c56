/*
 * Turns a heartbeat reply body into a PresenceSnapshot with Gson, dropping missing or malformed
 * entries instead of failing on them.
 */
package com.vallalor.presence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class PresenceResponseParser {
    private static final Gson GSON = new GsonBuilder()
        .disableHtmlEscaping()
        .create();

    private PresenceResponseParser() {
    }

    /**
     * Throws for a null body, for Gson errors, and for a body that deserialises to null, such as
     * an empty string. PresenceClient's completion handler treats all of these as failed
     * heartbeats.
     */
    public static PresenceSnapshot parseSnapshot(String json, long receivedAt) {
        Objects.requireNonNull(json, "json");

        ClientHeartbeatResponse response = GSON.fromJson(json, ClientHeartbeatResponse.class);
        if (response == null) {
            throw new JsonParseException("Heartbeat response is empty");
        }

        Set<UUID> uuids = new LinkedHashSet<>();
        Map<UUID, PlayerPresenceProfile> profiles = new LinkedHashMap<>();

        if (response.sameServerUuids() != null) {
            for (String rawUuid : response.sameServerUuids()) {
                UUID parsedUuid = tryParseUuid(rawUuid);
                if (parsedUuid != null) {
                    uuids.add(parsedUuid);
                }
            }
        }

        // Every valid profile key also joins the UUID set, so a player listed only in profiles
        // still counts as on the same server. A null profile becomes the default one.
        if (response.sameServerProfiles() != null) {
            for (Map.Entry<String, PlayerPresenceProfile> entry : response.sameServerProfiles().entrySet()) {
                UUID parsedUuid = tryParseUuid(entry.getKey());
                if (parsedUuid == null) {
                    continue;
                }
                uuids.add(parsedUuid);
                profiles.put(parsedUuid, Objects.requireNonNullElseGet(entry.getValue(), PlayerPresenceProfile::defaults));
            }
        }

        // Gives every listed UUID a profile; a UUID present only in sameServerUuids gets the
        // default badge.
        for (UUID uuid : uuids) {
            profiles.putIfAbsent(uuid, PlayerPresenceProfile.defaults());
        }

        // A missing or negative globalOnline becomes 0, and a missing serverTime becomes 0.
        // receivedAt is the client clock value passed in, from which staleness is measured.
        return new PresenceSnapshot(
            response.globalOnline() == null ? 0 : Math.max(response.globalOnline(), 0),
            uuids,
            profiles,
            response.selfProfile(),
            response.serverTime() == null ? 0L : response.serverTime(),
            receivedAt
        );
    }

    private static UUID tryParseUuid(String rawUuid) {
        if (rawUuid == null || rawUuid.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(rawUuid.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
