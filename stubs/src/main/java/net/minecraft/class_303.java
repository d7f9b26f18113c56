// Part of the stand-in host: stands in for Minecraft ChatHudLine.
package net.minecraft;

public record class_303(int comp_893, class_2561 comp_893Content) {
    public record class_7590(int comp_895, class_5481 comp_896, boolean comp_897) {
    }
}
