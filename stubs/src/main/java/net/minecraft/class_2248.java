// Part of the stand-in host: stands in for Minecraft Block.
package net.minecraft;

public class class_2248 {
}
