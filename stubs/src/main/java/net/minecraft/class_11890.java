// Part of the stand-in host: stands in for Minecraft the player-like entity a player renderer draws (players and mannequins).
package net.minecraft;

public interface class_11890 {
}
