// Part of the stand-in host: stands in for Minecraft PlayerEntity.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
    private final GameProfile profile;

    public class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        method_5826(profile.id());
    }

    public GameProfile method_7334() { return profile; }

    @Override public class_2561 method_5477() { return class_2561.method_43470(profile.name()); }
}
