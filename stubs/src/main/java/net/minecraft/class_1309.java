// Part of the stand-in host: stands in for Minecraft LivingEntity: health.
package net.minecraft;

public class class_1309 extends class_1297 {
    private float health = 20.0F;
    private final java.util.Map<class_6880<class_1291>, class_1293> effects = new java.util.LinkedHashMap<>();
    private boolean climbing;

    public class_1309(class_1937 world) { super(world); }

    public float method_6032() { return health; }
    public void method_6033(float health) { this.health = Math.max(0.0F, Math.min(method_6063(), health)); }
    public float method_6063() { return 20.0F; }
    private float absorption;
    public float method_6067() { return absorption; }
    public void method_6073(float absorption) { this.absorption = Math.max(0.0F, absorption); }
    public boolean method_6059(class_6880<class_1291> effect) { return effects.containsKey(effect); }
    public class_1293 method_6112(class_6880<class_1291> effect) { return effects.get(effect); }
    public java.util.Collection<class_1293> method_6026() { return effects.values(); }
    public java.util.Map<class_6880<class_1291>, class_1293> method_6088() { return effects; }
    public void method_6092(class_1293 effect) { effects.put(effect.method_5579(), effect); }

    /** The living part of a tick (the game's baseTick). */
    public void method_5670() { }

    @Override public void method_5773() {
        super.method_5773();
        method_5670();
        if (field_6235 > 0) field_6235--;
        if (field_6279 > 0 && ++field_6279 > method_6028()) field_6279 = 0;
        if (method_29504()) field_6213++;
        effects.values().removeIf(effect -> !effect.tick());
    }
    @Override public boolean method_5805() { return super.method_5805() && health > 0.0F; }
    public boolean method_6101() { return climbing; }
    public void setClimbing(boolean climbing) { this.climbing = climbing; }

    /** Deals damage: a positive amount to a living entity lowers its health and succeeds. */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (amount <= 0.0F || health <= 0.0F) {
            return false;
        }
        method_6033(health - amount);
        if (source != null && source.method_5529() instanceof class_1309 living) attacker = living;
        field_6254 = 10;
        field_6235 = field_6254;
        return true;
    }
    private final java.util.EnumMap<class_1304, class_1799> equipment = new java.util.EnumMap<>(class_1304.class);
    private class_1268 activeHand;

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    public class_1306 method_6068() { return class_1306.field_6183; }

    /** Using an item (eating, drinking...) with a hand, or not. */
    public boolean method_6115() { return activeHand != null; }
    public void method_6019(class_1268 hand) { this.activeHand = hand; }
    public void method_6021() { this.activeHand = null; }
    public class_1799 method_6030() {
        return activeHand == null ? class_1799.field_8037 : activeHand == class_1268.field_5808 ? method_6047() : method_6079();
    }
    public boolean method_6016(class_6880<class_1291> effect) { return method_6088().remove(effect) != null; }
    /** Hurt ticks left (hurtTime), of maxHurtTime; deathTime counts the ticks since death. */
    public int field_6235;
    public int field_6254 = 10;
    public int field_6213;
    /** Body yaw. */
    public float field_6283;
    private boolean gliding;

    public boolean method_6128() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    /** Ticks into the current hand swing; 0 while not swinging. */
    public int field_6279;

    public boolean method_29504() { return method_6032() <= 0.0F; }
    /** The yaw the hurt tilt turns about (getDamageTiltYaw). */
    public float method_48157() { return 0.0F; }
    /** The swing length in ticks (getHandSwingDuration). */
    public int method_6028() { return 6; }

    /** Starts a hand swing (swingHand). */
    public void method_6104(class_1268 hand) { field_6279 = 1; }
    /** The swing progress 0..1 (getHandSwingProgress). */
    public float method_6055(float tickDelta) {
        return field_6279 == 0 ? 0.0F : Math.min(1.0F, (field_6279 - 1 + tickDelta) / method_6028());
    }

    /** Head yaw. */
    public float field_6241;

    public float method_5791() { return field_6241; }
    public void method_5847(float headYaw) { this.field_6241 = headYaw; }
    public void method_5636(float bodyYaw) { this.field_6283 = bodyYaw; }

    /** Whether splash potions act on this entity (isAffectedBySplashPotions). */
    public boolean method_6086() { return true; }
    private class_1309 attacker;
    /** The living entity that last hurt this one (getAttacker). */
    public class_1309 method_6065() { return attacker; }
}
