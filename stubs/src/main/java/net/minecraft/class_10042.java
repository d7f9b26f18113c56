// Part of the stand-in host: stands in for Minecraft LivingEntityRenderState.
package net.minecraft;

public class class_10042 extends class_10017 {
}
