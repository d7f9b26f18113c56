// Part of the stand-in host: stands in for Minecraft CharInput (a typed character and its modifiers).
package net.minecraft;

public record class_11905(int comp_4793, int comp_4794) {
    public String method_74226() { return Character.toString(comp_4793); }
}
