// Part of the stand-in host: stands in for Minecraft MouseInput (button and modifiers).
package net.minecraft;

public record class_11910(int comp_4800, int comp_4801) {
}
