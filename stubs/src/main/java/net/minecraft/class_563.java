// Part of the stand-in host: stands in for Minecraft ElytraEntityModel: two wings.
package net.minecraft;

public class class_563 extends class_583<class_10034> {
    private final class_630 leftWing;
    private final class_630 rightWing;

    public class_563(class_630 root) {
        super(root);
        this.leftWing = root.method_32086("left_wing");
        this.rightWing = root.method_32086("right_wing");
    }

    /** The vanilla elytra's model data (the stand-in's copy of its shape). */
    public static class_5607 defaultModelData() {
        class_5609 data = new class_5609();
        class_5605 dilation = new class_5605(1.0F);
        data.method_32111().method_32117("left_wing", class_5606.method_32108().method_32101(22, 0).method_32098(-10.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F, dilation),
                class_5603.method_32091(5.0F, 0.0F, 0.0F, 0.2617994F, 0.0F, -0.2617994F));
        data.method_32111().method_32117("right_wing", class_5606.method_32108().method_32101(22, 0).method_32096().method_32098(0.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F, dilation),
                class_5603.method_32091(-5.0F, 0.0F, 0.0F, 0.2617994F, 0.0F, 0.2617994F));
        return class_5607.method_32110(data, 64, 32);
    }

    /** Folded wings. */
    public void method_17079(class_10034 state) {
        // The state is ignored: the wings always take the resting angles, where the game changes
        // them while gliding or sneaking.
        leftWing.field_3654 = 0.2617994F;
        leftWing.field_3674 = -0.2617994F;
        rightWing.field_3654 = 0.2617994F;
        rightWing.field_3674 = 0.2617994F;
    }
}
