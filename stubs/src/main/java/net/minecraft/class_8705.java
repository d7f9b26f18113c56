// Part of the stand-in host: stands in for Minecraft ClientCommonPacketListener.
package net.minecraft;

public interface class_8705 {
    void method_52784(class_2720 packet);
}
