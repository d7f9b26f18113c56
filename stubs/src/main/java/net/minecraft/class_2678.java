// Part of the stand-in host: stands in for Minecraft GameJoinS2CPacket: the server let the player join.
package net.minecraft;

public class class_2678 implements class_2596<Object> {
}
