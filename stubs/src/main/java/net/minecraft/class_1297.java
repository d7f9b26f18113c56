// Part of the stand-in host: stands in for Minecraft Entity: position, rotation, age and name.
package net.minecraft;

import java.util.UUID;

public class class_1297 implements class_1275, class_5568 {
    private static int nextId = 1;

    private final int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private class_1937 world;
    private class_243 pos = class_243.field_1353;
    private class_2561 customName;
    public int field_6012;
    private float yaw;
    private float pitch;

    public class_1297(class_1937 world) { this.world = world; }

    public int method_5628() { return id; }
    @Override public UUID method_5667() { return uuid; }
    public void method_5826(UUID uuid) { this.uuid = uuid; }
    public class_1937 method_73183() { return world; }
    public void setWorld(class_1937 world) { this.world = world; }

    @Override public class_2561 method_5477() { return customName != null ? customName : class_2561.method_43470(getClass().getSimpleName()); }
    public void method_5665(class_2561 name) { this.customName = name; }

    public class_243 method_73189() { return pos; }
    public double method_23317() { return pos.field_1352; }
    public double method_23318() { return pos.field_1351; }
    public double method_23321() { return pos.field_1350; }
    public void method_5814(double x, double y, double z) { this.pos = new class_243(x, y, z); }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }

    /** One game tick: the entity grows a tick older. */
    public void method_5773() { field_6012++; }
}
