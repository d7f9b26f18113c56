// Part of the stand-in host: stands in for Minecraft Entity: position, rotation, age and name.
package net.minecraft;

import java.util.UUID;

public class class_1297 implements class_1275, class_5568 {
    private static int nextId = 1;

    private int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private class_1937 world;
    private class_243 pos = class_243.field_1353;
    private class_2561 customName;
    public int field_6012;
    private float yaw;
    private float pitch;
    private class_243 velocity = class_243.field_1353;
    private boolean onGround;
    private boolean touchingWater;
    private boolean sprinting;
    private class_1297 vehicle;
    public double field_6017;

    public class_1297(class_1937 world) { this.world = world; }

    public int method_5628() { return id; }
    public void method_5838(int id) { this.id = id; }
    @Override public UUID method_5667() { return uuid; }
    public void method_5826(UUID uuid) { this.uuid = uuid; }
    public class_1937 method_73183() { return world; }
    public void setWorld(class_1937 world) { this.world = world; }

    @Override public class_2561 method_5477() { return customName != null ? customName : class_2561.method_43470(getClass().getSimpleName()); }
    public void method_5665(class_2561 name) { this.customName = name; }
    private boolean customNameVisible;
    public boolean method_5807() { return customNameVisible; }
    public void method_5880(boolean visible) { this.customNameVisible = visible; }

    public class_243 method_73189() { return pos; }
    public double method_23317() { return pos.field_1352; }
    public double method_23318() { return pos.field_1351; }
    public double method_23321() { return pos.field_1350; }
    public void method_5814(double x, double y, double z) { this.pos = new class_243(x, y, z); }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }

    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 velocity) { this.velocity = velocity; }
    public boolean method_24828() { return onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }
    public boolean method_5799() { return touchingWater; }
    public void setTouchingWater(boolean touchingWater) { this.touchingWater = touchingWater; }
    public boolean method_5624() { return sprinting; }
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }
    private boolean invisible;
    public boolean method_5767() { return invisible; }
    public void method_5648(boolean invisible) { this.invisible = invisible; }
    public boolean method_5765() { return vehicle != null; }
    public void setVehicle(class_1297 vehicle) { this.vehicle = vehicle; }

    public float method_17681() { return 0.6F; }
    public float method_17682() { return 1.8F; }
    public float method_5751() { return method_17682() * 0.85F; }
    public class_243 method_33571() { return pos.method_1031(0.0, method_5751(), 0.0); }

    public class_9066 method_56072() { return new class_9066(method_17682()); }
    public float method_61415(float tickDelta) { return yaw; }

    public double method_5858(class_1297 other) { return pos.method_1025(other.pos); }

    public class_238 method_5829() {
        double half = method_17681() / 2.0;
        return new class_238(pos.field_1352 - half, pos.field_1351, pos.field_1350 - half,
                pos.field_1352 + half, pos.field_1351 + method_17682(), pos.field_1350 + half);
    }

    /** One game tick: the entity grows a tick older. */
    public void method_5773() {
        field_6038 = pos.field_1352;
        field_5971 = pos.field_1351;
        field_5989 = pos.field_1350;
        field_6012++;
    }
    private boolean removed;

    public boolean method_31481() { return removed; }
    /** Removes the entity from its world. */
    public void method_31472() {
        removed = true;
        if (world instanceof class_638 clientWorld) clientWorld.method_2945(method_5628());
    }
    public void setRemoved(boolean removed) { this.removed = removed; }
    public boolean method_5805() { return !removed; }
    /** Only players can be spectators. */
    public boolean method_7325() { return false; }
    private boolean sneaking;

    public boolean method_5715() { return sneaking; }
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }
    private boolean onFire;

    public boolean method_5809() { return onFire; }
    public void setOnFire(boolean onFire) { this.onFire = onFire; }
    private boolean submergedInWater;

    public boolean method_5869() { return submergedInWater; }
    public void setSubmergedInWater(boolean submerged) { this.submergedInWater = submerged; }
    /** The position at the start of the current tick (prevX, prevY, prevZ), for interpolation between ticks. */
    public double field_6038;
    public double field_5971;
    public double field_5989;

    /** The position interpolated from the start of the tick to now. */
    public class_243 method_30950(float tickDelta) {
        return new class_243(field_6038 + (pos.field_1352 - field_6038) * tickDelta, field_5971 + (pos.field_1351 - field_5971) * tickDelta,
                field_5989 + (pos.field_1350 - field_5989) * tickDelta);
    }

    /** getPitch / getYaw at a tick delta: the stand-in turns between frames, so the current values. */
    public float method_5695(float tickDelta) { return pitch; }
    public float method_5705(float tickDelta) { return yaw; }
    public double method_23320() { return pos.field_1351 + method_5751(); }
    /** The eye position at the tick delta (getCameraPosVec). */
    public class_243 method_5836(float tickDelta) { return method_30950(tickDelta).method_1031(0.0, method_5751(), 0.0); }

    /** The unit look vector (getRotationVec). */
    public class_243 method_5828(float tickDelta) {
        double pitchRad = Math.toRadians(method_5695(tickDelta));
        double yawRad = Math.toRadians(-method_5705(tickDelta));
        return new class_243(Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad));
    }

    /** The last movement (getMovement); the stand-in moves by its velocity. */
    public class_243 method_60478() { return velocity; }

    public void method_5719(class_1297 other) {
        method_5814(other.method_23317(), other.method_23318(), other.method_23321());
        this.yaw = other.method_36454();
        this.pitch = other.method_36455();
    }

    private class_268 team;

    public class_268 method_5781() { return team; }
    /** Joins the scoreboard team (the game keeps membership in the world's scoreboard). */
    public void setTeam(class_268 team) { this.team = team; }

    private class_1657 touchedBy;

    /** A player walked into this entity (onPlayerCollision); the stand-in remembers who. */
    public void method_5694(class_1657 player) { this.touchedBy = player; }
    public class_1657 touchedBy() { return touchedBy; }

    /** RemovalReason. */
    public enum class_5529 { field_26998, field_26999, field_27000, field_27001, field_27002 }

    /** The body pose (getPose): crouching while sneaking, else standing. */
    public class_4050 method_18376() { return method_5715() ? class_4050.field_18081 : class_4050.field_18076; }
    /** The eye height in a pose (getEyeHeight). */
    public float method_18381(class_4050 pose) { return method_5751(); }
}
