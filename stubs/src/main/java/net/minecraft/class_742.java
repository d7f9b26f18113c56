// Part of the stand-in host: stands in for Minecraft AbstractClientPlayerEntity.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 implements class_11890 {
    public class_742(class_638 world, GameProfile profile) { super(world, profile); }
}
