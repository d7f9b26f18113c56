// Part of the stand-in host: stands in for Minecraft CameraRenderState: the camera as entity renderers see it.
package net.minecraft;

public class class_12075 {
}
