// Part of the stand-in host: stands in for Minecraft ClientPlayerEntity (the local player).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_634 field_3944;

    public class_746(class_638 world, GameProfile profile) { super(world, profile); }

    @Override public boolean method_7340() { return true; }

    /** Asks the server to respawn the dead player; the stand-in server brings it back at once with full health. */
    public void method_7331() { method_6033(method_6063()); }

    /** One tick; a player who died gets the death screen, as the server's death message brings it. */
    @Override public void method_5773() {
        super.method_5773();
        class_310 client = class_310.method_1551();
        if (method_29504() && client != null && client.field_1724 == this && !(client.field_1755 instanceof class_418)) {
            client.method_1507(new class_418(null, false, this));
        }
    }
}
