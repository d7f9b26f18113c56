// Part of the stand-in host: stands in for Minecraft GameRenderer.
package net.minecraft;

public class class_757 {
    private final class_310 field_4015;
    private final class_9920 field_53066 = new class_9920(3);
    private final class_4184 camera = new class_4184();
    private final class_765 lightmap = new class_765();

    public class_757(class_310 client) { this.field_4015 = client; }

    public class_4184 method_19418() { return camera; }
    public class_765 method_22974() { return lightmap; }

    public float method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        return changingFov ? field_4015.field_1690.method_41808().method_41753().floatValue() : 70.0F;
    }

    /** A world frame: the lightmap is rebuilt, then the world would be drawn. */
    public void method_3192(float tickDelta) {
        lightmap.method_3313(tickDelta);
    }
}
