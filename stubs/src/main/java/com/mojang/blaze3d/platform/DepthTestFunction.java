// Part of the stand-in host: stands in for Minecraft DepthTestFunction (blaze3d).
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
    NO_DEPTH_TEST,
    LEQUAL_DEPTH_TEST
}
