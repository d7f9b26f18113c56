// Part of the stand-in host: stands in for Minecraft ResourcePackStatusC2SPacket: the client's answer to a server resource pack.
package net.minecraft;

import java.util.UUID;

public record class_2856(UUID comp_2161, class_2857 comp_2162) implements class_2596<Object> {
    public enum class_2857 { field_13016, field_13018, field_13017, field_13015, field_47704, field_47705, field_47706, field_47707 }
}
