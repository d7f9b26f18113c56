/*
 * handlePickupAnimation is the only hook. For a pickup packet whose id equals the local player's,
 * it looks up the packet's entity in the client world and, if that is an item entity with a
 * non-empty stack, publishes a short HUD notification with the packet's number and the item's
 * name.
 */
package com.vallalor.module.misc;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.Modules;
import com.vallalor.module.client.HudNotificationCenter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_2775;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ItemPickupLoggerModule extends com.vallalor.module.Module {
    public ItemPickupLoggerModule() {
        super("Item Pickup Logger", "anomatweaks:icons/module/effects",
                "Shows a notification for every item you pick up.",
                ModuleCategory.MISC, new KeyBinding(-1));
    }

    /**
     * Runs before the game handles the pickup, while the item entity still holds its whole stack. The game first
     * passes the packet on to the client thread, so only that call is logged.
     */
    public static void handlePickupAnimation(class_2775 packet) {
        ItemPickupLoggerModule module = Modules.get(ItemPickupLoggerModule.class);
        class_310 client = class_310.method_1551();
        // The id comparison drops packets that name another entity instead of the player.
        if (module == null || !module.isEnabled() || packet == null || client == null || !client.method_18854()
                || client.field_1724 == null || client.field_1687 == null
                || packet.method_11912() != client.field_1724.method_5628()) {
            return;
        }
        class_1297 entity = client.field_1687.method_8469(packet.method_11915());
        // Anything but an item entity holding a non-empty stack is skipped.
        if (!(entity instanceof class_1542 itemEntity) || itemEntity.method_6983().method_7960()) {
            return;
        }
        String itemName = itemEntity.method_6983().method_7964().getString();
        HudNotificationCenter.publish(HudNotificationCenter.NotificationEntry.of(
                "Item Pickup", "+" + packet.method_11913() + " " + itemName,
                HudNotificationCenter.Level.INFO, null, 2500L));
    }
}
