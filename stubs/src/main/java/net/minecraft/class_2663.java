// Part of the stand-in host: stands in for Minecraft EntityStatusS2CPacket: a status byte for an entity (35: totem pop, 3: death).
package net.minecraft;

public class class_2663 implements class_2596<Object> {
    private final int entityId;
    private final byte status;

    public class_2663(class_1297 entity, byte status) {
        this.entityId = entity.method_5628();
        this.status = status;
    }

    public class_1297 method_11469(class_1937 world) { return world instanceof class_638 clientWorld ? clientWorld.method_8469(entityId) : null; }
    public byte method_11470() { return status; }
}
