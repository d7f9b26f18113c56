// Part of the stand-in host: stands in for Minecraft DeathScreen: shown while the local player is dead; it does not pause the game.
package net.minecraft;

public class class_418 extends class_437 {
    private final boolean field_18974;

    public class_418(class_2561 message, boolean isHardcore, class_746 player) {
        super(class_2561.method_43471(isHardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.field_18974 = isHardcore;
    }

    @Override public boolean method_25421() { return false; }
    @Override public boolean method_25422() { return false; }
}
