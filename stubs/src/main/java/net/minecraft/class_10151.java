// Part of the stand-in host: stands in for Minecraft ShaderLoader: the game's shader sources (the stand-in compiles none).
package net.minecraft;

public class class_10151 {
    /** LoadException: a shader or post-effect failed to load. */
    public static class class_10152 extends Exception {
        public class_10152(String message) { super(message); }
    }
}
