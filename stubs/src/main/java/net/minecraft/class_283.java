// Part of the stand-in host: stands in for Minecraft PostEffectPass.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import java.util.HashMap;
import java.util.Map;

public class class_283 {
    private final Map<String, GpuBuffer> field_60123 = new HashMap<>();
}
