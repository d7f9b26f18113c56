// Part of the stand-in host: stands in for Minecraft KeyInput (key, scancode and modifiers).
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}
