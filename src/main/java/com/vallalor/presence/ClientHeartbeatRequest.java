/*
 * Immutable data record of client, player, server, world and build identifiers, the chosen
 * cosmetic and pet preset ids, and a long timestamp.
 */
package com.vallalor.presence;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record ClientHeartbeatRequest(
    String uuid,
    String playerUuid,
    String username,
    String modVersion,
    String serverFingerprint,
    String worldId,
    String clientBuild,
    String cosmeticPresetId,
    String petPresetId,
    long timestamp
)
{
}
