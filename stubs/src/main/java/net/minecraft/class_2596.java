// Part of the stand-in host: stands in for Minecraft Packet: anything sent to or from the server.
package net.minecraft;

public interface class_2596<T> {
}
