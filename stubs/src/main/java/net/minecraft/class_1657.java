// Part of the stand-in host: stands in for Minecraft PlayerEntity.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);
    private final class_1702 hungerManager = new class_1702();
    private final class_1796 itemCooldownManager = new class_1796();
    public final class_1723 field_7498 = new class_1723(inventory);
    public class_1703 field_7512 = field_7498;
    private class_1297 lastAttacked;

    public class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        method_5826(profile.id());
    }

    public GameProfile method_7334() { return profile; }
    public class_1799 method_6047() { return inventory.method_7391(); }
    public class_1799 method_6079() { return inventory.method_5438(40); }

    /** What the player wears or holds in the slot: armour sits in inventory slots 36 (feet) to 39 (head), the offhand in 40. */
    public class_1799 method_6118(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> method_6047();
            case field_6171 -> method_6079();
            case field_6166 -> inventory.method_5438(36);
            case field_6172 -> inventory.method_5438(37);
            case field_6174 -> inventory.method_5438(38);
            case field_6169 -> inventory.method_5438(39);
        };
    }
    public class_1661 method_31548() { return inventory; }
    public class_1702 method_7344() { return hungerManager; }
    public class_1796 method_7357() { return itemCooldownManager; }
    public boolean method_7340() { return false; }

    /** Attacks the target (the stand-in records it; damage is the server's business). */
    public void method_7324(class_1297 target) { this.lastAttacked = target; }
    public class_1297 lastAttacked() { return lastAttacked; }

    @Override public class_2561 method_5477() { return class_2561.method_43470(profile.name()); }
    private boolean spectator;

    public boolean method_7325() { return spectator; }
    public void setSpectator(boolean spectator) { this.spectator = spectator; }
    /** Equips a stack: into the selected hotbar slot, the offhand (40) or an armour slot (36 feet .. 39 head). */
    @Override public void method_5673(class_1304 slot, class_1799 stack) {
        inventory.method_5447(slot == class_1304.field_6173 ? inventory.method_67532() : inventorySlot(slot), stack);
    }

    private static int inventorySlot(class_1304 slot) {
        return switch (slot) {
            case field_6171 -> 40;
            case field_6166 -> 36;
            case field_6172 -> 37;
            case field_6174 -> 38;
            default -> 39;
        };
    }

    private boolean creative;
    private int itemUseTicks;

    public boolean method_7337() { return creative; }
    public void setCreative(boolean creative) { this.creative = creative; }

    /** Ticks the held item has been used for (getItemUseTime); 0 while not using one. */
    public int method_6048() { return method_6115() ? itemUseTicks : 0; }

    /** The player walked into the entity (collideWithEntity). */
    public void method_7341(class_1297 entity) { entity.method_5694(this); }

    /** One tick: item use goes on, cooldowns run down, and the player touches the entities next to it (tickMovement). */
    @Override public void method_5773() {
        super.method_5773();
        itemUseTicks = method_6115() ? itemUseTicks + 1 : 0;
        itemCooldownManager.method_7903();
        if (!method_29504() && !method_7325() && method_73183() instanceof class_638 world) {
            class_238 reach = method_5829().method_1009(1.0, 0.5, 1.0);
            java.util.List<class_1297> touching = new java.util.ArrayList<>();
            for (class_1297 entity : world.method_18112()) {
                if (entity != this && !entity.method_31481() && entity.method_5829().method_994(reach)) touching.add(entity);
            }
            touching.forEach(this::method_7341);
        }
    }
}
