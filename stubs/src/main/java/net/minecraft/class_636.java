// Part of the stand-in host: stands in for Minecraft ClientPlayerInteractionManager: the player's clicks and attacks.
package net.minecraft;

public class class_636 {
    private final class_310 client;

    public class_636(class_310 client) { this.client = client; }

    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
        if (player.field_7512 != null && player.field_7512.field_7763 == syncId) {
            player.field_7512.method_7593(slotId, button, actionType, player);
        }
    }

    public void method_2918(class_1657 player, class_1297 target) {
        player.method_7324(target);
    }
}
