// Part of the stand-in host: stands in for Minecraft EntityLike.
package net.minecraft;

import java.util.UUID;

public interface class_5568 {
    UUID method_5667();
}
