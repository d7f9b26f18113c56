// Part of the stand-in host: stands in for Minecraft TitleScreen (empty: the game's title menu is not rebuilt).
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43471("narrator.screen.title")); }

    @Override public boolean method_25422() { return false; }
}
