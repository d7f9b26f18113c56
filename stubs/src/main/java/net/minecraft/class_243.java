// Part of the stand-in host: stands in for Minecraft Vec3d.
package net.minecraft;

public class class_243 {
    public static final class_243 field_1353 = new class_243(0, 0, 0);

    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) { this.field_1352 = x; this.field_1351 = y; this.field_1350 = z; }

    public double method_10216() { return field_1352; }
    public double method_10214() { return field_1351; }
    public double method_10215() { return field_1350; }

    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); }
    public class_243 method_1019(class_243 o) { return method_1031(o.field_1352, o.field_1351, o.field_1350); }
    public class_243 method_1023(double x, double y, double z) { return method_1031(-x, -y, -z); }
    public class_243 method_1020(class_243 o) { return method_1031(-o.field_1352, -o.field_1351, -o.field_1350); }
    public class_243 method_1021(double f) { return new class_243(field_1352 * f, field_1351 * f, field_1350 * f); }
    public double method_1033() { return Math.sqrt(method_1027()); }
    public double method_37268() { return field_1352 * field_1352 + field_1350 * field_1350; }
    public class_243 method_35590(class_243 to, double delta) {
        return new class_243(field_1352 + (to.field_1352 - field_1352) * delta, field_1351 + (to.field_1351 - field_1351) * delta, field_1350 + (to.field_1350 - field_1350) * delta);
    }
    /** Rotated about the Y axis by the angle (radians). */
    public class_243 method_1024(float angle) {
        // Uses exact Math trig; Minecraft uses its float sine table, so results differ slightly.
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new class_243(field_1352 * cos + field_1350 * sin, field_1351, field_1350 * cos - field_1352 * sin);
    }
    public double method_1027() { return field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350; }
    public double method_1026(class_243 o) { return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350; }
    public double method_1022(class_243 o) { return Math.sqrt(method_1025(o)); }
    public double method_1025(class_243 o) {
        double dx = field_1352 - o.field_1352, dy = field_1351 - o.field_1351, dz = field_1350 - o.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }
    public class_243 method_1029() {
        double length = method_1033();
        return length < 1.0E-5 ? field_1353 : method_1021(1.0 / length);
    }

    @Override public boolean equals(Object o) {
        // Comparing with == makes 0.0 equal -0.0 and NaN unequal to itself; Minecraft's
        // Double.compare does the reverse.
        return o instanceof class_243 v && v.field_1352 == field_1352 && v.field_1351 == field_1351 && v.field_1350 == field_1350;
    }
    @Override public int hashCode() { return Double.hashCode(field_1352) * 961 + Double.hashCode(field_1351) * 31 + Double.hashCode(field_1350); }
    @Override public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
