// Part of the stand-in host: stands in for Minecraft LimbAnimator.
package net.minecraft;

public class class_8080 {
    private float field_42109;
    private float field_42110;
    private float field_42111;

    public void method_48568(float speed, float multiplier, float scale) {
        field_42109 = field_42110;
        field_42110 += (Math.min(speed * 4.0F, 1.0F) - field_42110) * multiplier;
        field_42111 += field_42110 * scale;
    }
}
