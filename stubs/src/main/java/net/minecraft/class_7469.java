// Part of the stand-in host: stands in for Minecraft MessageSignatureData.
package net.minecraft;

public record class_7469(byte[] comp_925) {
}
