// Part of the stand-in host: stands in for Minecraft RotationAxis: quaternions about the axes (JOML).
package net.minecraft;

import org.joml.Quaternionf;

@FunctionalInterface
public interface class_7833 {
    class_7833 field_40713 = radians -> new Quaternionf().rotationX(-radians);
    class_7833 field_40714 = radians -> new Quaternionf().rotationX(radians);
    class_7833 field_40715 = radians -> new Quaternionf().rotationY(-radians);
    class_7833 field_40716 = radians -> new Quaternionf().rotationY(radians);
    class_7833 field_40717 = radians -> new Quaternionf().rotationZ(-radians);
    class_7833 field_40718 = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf method_23626(float radians) { return rotation(radians); }

    default Quaternionf method_23214(float degrees) { return rotation((float) Math.toRadians(degrees)); }
    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
