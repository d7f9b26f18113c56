// Part of the stand-in host: stands in for Minecraft GameMessageS2CPacket: a system message for the chat or the action bar (overlay).
package net.minecraft;

public record class_7439(class_2561 comp_763, boolean comp_906) implements class_2596<Object> {
}
