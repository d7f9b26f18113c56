// Part of the stand-in host: stands in for Minecraft PlayerEntityModel.
package net.minecraft;

public class class_591 extends class_572<class_10055> {
    private final boolean field_3480;

    public class_591(boolean thinArms) { super(createModelData(thinArms).method_32109()); this.field_3480 = thinArms; }

    /** The player's head, body, arms (3 or 4 pixels wide) and legs. */
    private static class_5607 createModelData(boolean thinArms) {
        // No outer layers (hat, jacket, sleeves) as in the game.
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        float arm = thinArms ? 3.0F : 4.0F;
        root.method_32117("head", class_5606.method_32108().method_32101(0, 0).method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, class_5605.field_27715), class_5603.field_27701);
        root.method_32117("body", class_5606.method_32108().method_32101(16, 16).method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, class_5605.field_27715), class_5603.field_27701);
        // Thin arms pivot at height 2 here, as wide ones do; the game's slim arms pivot at 2.5.
        root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16).method_32098(-arm + 1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, class_5605.field_27715), class_5603.method_32090(-5.0F, 2.0F, 0.0F));
        root.method_32117("left_arm", class_5606.method_32108().method_32101(32, 48).method_32098(-1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, class_5605.field_27715), class_5603.method_32090(5.0F, 2.0F, 0.0F));
        root.method_32117("right_leg", class_5606.method_32108().method_32101(0, 16).method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, class_5605.field_27715), class_5603.method_32090(-1.9F, 12.0F, 0.0F));
        root.method_32117("left_leg", class_5606.method_32108().method_32101(16, 48).method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, class_5605.field_27715), class_5603.method_32090(1.9F, 12.0F, 0.0F));
        return class_5607.method_32110(data, 64, 64);
    }
}
