// Part of the stand-in host: stands in for Minecraft ResourcePackSendS2CPacket: the server asks the client to load a resource pack.
package net.minecraft;

import java.util.UUID;

public record class_2720(UUID comp_2158, String comp_2159, String comp_2160, boolean comp_2161, class_2561 comp_2162) implements class_2596<class_8705> {
    public void method_11774(class_8705 listener) {
        listener.method_52784(this);
    }
}
