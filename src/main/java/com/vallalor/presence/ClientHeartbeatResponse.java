/*
 * Immutable data record of an online count, same-server player ids and profiles, the player's own
 * profile and a server time; the boxed fields may hold null.
 */
package com.vallalor.presence;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record ClientHeartbeatResponse(
    Integer globalOnline,
    List<String> sameServerUuids,
    Map<String, PlayerPresenceProfile> sameServerProfiles,
    PlayerPresenceProfile selfProfile,
    Long serverTime
)
{
}
