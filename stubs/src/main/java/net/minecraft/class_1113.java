// Part of the stand-in host: stands in for Minecraft SoundInstance: one sound to play.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();
}
