// Part of the stand-in host: stands in for Minecraft UniformValue: a post-effect uniform's value.
package net.minecraft;

import org.joml.Vector4f;

public interface class_11287 {
    /** A float. */
    record class_11288(float comp_4205) implements class_11287 {
    }

    /** A vec4. */
    record class_11295(Vector4f comp_4212) implements class_11287 {
    }
}
