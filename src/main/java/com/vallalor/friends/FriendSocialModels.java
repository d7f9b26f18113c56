/*
 * Defines the immutable records exchanged with the social backend as JSON. These are request
 * bodies, each beginning with the caller's SocialIdentity, plus response shapes for snapshots,
 * message lists and action status. FriendSocialClient serializes requests and decodes responses
 * with a default-named Gson, so component names are the JSON keys.
 */
package com.vallalor.friends;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class FriendSocialModels {
    private FriendSocialModels() {
    }

    /**
     * Sent in every request; FriendSocialClient sets uuid to the account UUID only when verified
     * is true, uses a fallback otherwise, and stamps timestamp with the local clock.
     */
    @Environment(EnvType.CLIENT)
    public record SocialIdentity(
            String uuid,
            String playerUuid,
            String username,
            String serverFingerprint,
            String worldId,
            boolean verified,
            long timestamp
    ) {
    }

    @Environment(EnvType.CLIENT)
    public record SnapshotRequest(
            SocialIdentity identity
    ) {
    }

    /**
     * FriendSocialClient fills only targetName and sends targetUuid as null.
     */
    @Environment(EnvType.CLIENT)
    public record FriendRequestRequest(
            SocialIdentity identity,
            String targetName,
            String targetUuid
    ) {
    }

    @Environment(EnvType.CLIENT)
    public record FriendRespondRequest(
            SocialIdentity identity,
            String requesterUuid,
            boolean accept
    ) {
    }

    /**
     * FriendSocialClient sets exactly one of friendUuid and friendName and leaves the other null.
     */
    @Environment(EnvType.CLIENT)
    public record FriendRemoveRequest(
            SocialIdentity identity,
            String friendUuid,
            String friendName
    ) {
    }

    @Environment(EnvType.CLIENT)
    public record MessageListRequest(
            SocialIdentity identity,
            String friendUuid,
            int limit
    ) {
    }

    /**
     * Coordinates are boxed Double so text messages can send null; FriendSocialClient sets kind to
     * either "text" or "coordinates".
     */
    @Environment(EnvType.CLIENT)
    public record MessageSendRequest(
            SocialIdentity identity,
            String recipientUuid,
            String kind,
            String body,
            Double x,
            Double y,
            Double z,
            String worldId,
            String serverFingerprint
    ) {
    }

    @Environment(EnvType.CLIENT)
    public record MarkerUpsertRequest(
            SocialIdentity identity,
            String id,
            double x,
            double y,
            double z,
            String worldId,
            String serverFingerprint,
            long expiresAt
    ) {
    }

    @Environment(EnvType.CLIENT)
    public record MarkerDeleteRequest(
            SocialIdentity identity,
            String id
    ) {
    }

    @Environment(EnvType.CLIENT)
    public record FriendEntry(
            String uuid,
            String playerUuid,
            String username,
            boolean verified,
            boolean online,
            String serverFingerprint,
            String worldId,
            long lastSeenAt
    ) {
    }

    @Environment(EnvType.CLIENT)
    public record FriendRequestEntry(
            String requesterUuid,
            String requesterName,
            String addresseeUuid,
            String addresseeName,
            long createdAt
    ) {
    }

    /**
     * FriendSocialClient removes duplicate cached messages using record equality, so two copies
     * that differ in any component count as different messages.
     */
    @Environment(EnvType.CLIENT)
    public record FriendMessage(
            String id,
            String senderUuid,
            String recipientUuid,
            String kind,
            String body,
            Double x,
            Double y,
            Double z,
            String worldId,
            String serverFingerprint,
            long createdAt
    ) {
        /**
         * True only for kind "coordinates" in any letter case with all three axes present; a
         * coordinates message missing an axis is treated as non-coordinate.
         */
        public boolean isCoordinateMessage() {
            return "coordinates".equalsIgnoreCase(kind) && x != null && y != null && z != null;
        }
    }

    /**
     * expiresAt is compared with System.currentTimeMillis when snapshots are normalized, so
     * expired markers never reach MarkerManager.
     */
    @Environment(EnvType.CLIENT)
    public record SharedMarker(
            String id,
            String ownerUuid,
            String ownerPlayerUuid,
            String ownerName,
            double x,
            double y,
            double z,
            String worldId,
            String serverFingerprint,
            long createdAt,
            long expiresAt
    ) {
    }

    @Environment(EnvType.CLIENT)
    public record SnapshotResponse(
            List<FriendEntry> friends,
            List<FriendRequestEntry> incomingRequests,
            List<FriendRequestEntry> outgoingRequests,
            List<FriendMessage> recentMessages,
            List<SharedMarker> friendMarkers,
            long serverTime
    ) {
        /**
         * Fallback with every list empty and serverTime 0, used when there is no response or when
         * the server changes.
         */
        public static SnapshotResponse empty() {
            return new SnapshotResponse(List.of(), List.of(), List.of(), List.of(), List.of(), 0L);
        }
    }

    @Environment(EnvType.CLIENT)
    public record MessagesResponse(
            List<FriendMessage> messages,
            long serverTime
    ) {
    }

    @Environment(EnvType.CLIENT)
    public record StatusResponse(
            boolean ok,
            String message,
            long serverTime
    ) {
    }
}
