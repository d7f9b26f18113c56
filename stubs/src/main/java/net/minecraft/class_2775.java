// Part of the stand-in host: stands in for Minecraft ItemPickupAnimationS2CPacket: an entity picked up (part of) an item entity.
package net.minecraft;

public class class_2775 implements class_2596<Object> {
    private final int entityId;
    private final int collectorId;
    private final int amount;

    public class_2775(int entityId, int collectorId, int amount) {
        this.entityId = entityId;
        this.collectorId = collectorId;
        this.amount = amount;
    }

    public int method_11915() { return entityId; }
    public int method_11912() { return collectorId; }
    public int method_11913() { return amount; }
}
