// Part of the stand-in host: stands in for Minecraft SilverfishEntityModel: a row of body segments that wiggle.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_604 extends class_583<class_10017> {
    private static final int SEGMENTS = 7;
    private final List<class_630> segments = new ArrayList<>();

    public class_604(class_630 root) {
        super(root);
        for (int i = 0; i < SEGMENTS; i++) segments.add(root.method_32086("segment" + i));
    }

    public static class_5607 method_32042() {
        class_5609 data = new class_5609();
        float z = -3.5F;
        for (int i = 0; i < SEGMENTS; i++) {
            float size = i < 3 ? 3.0F - i * 0.5F + 1.0F : 4.0F - (i - 2) * 0.5F;
            data.method_32111().method_32117("segment" + i, class_5606.method_32108().method_32101(0, i * 4)
                    .method_32098(-size / 2, 0.0F, -1.0F, size, 2.0F, 2.0F, class_5605.field_27715), class_5603.method_32090(0.0F, 22.0F, z));
            z += 2.0F;
        }
        return class_5607.method_32110(data, 64, 32);
    }

    /** Wiggles the segments with the state's age. */
    public void method_72863(class_10017 state) {
        // Only each segment's yaw is set here; vanilla SilverfishEntityModel also shifts each
        // segment's pivot sideways with the wiggle.
        for (int i = 0; i < SEGMENTS; i++) segments.get(i).field_3675 = class_3532.method_15362(state.field_53328 * 0.9F + i * 0.15F * (float) Math.PI) * 0.05F * (1 + Math.abs(i - 2));
    }
}
