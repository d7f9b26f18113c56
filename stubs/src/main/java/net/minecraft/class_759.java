// Part of the stand-in host: stands in for Minecraft HeldItemRenderer: the first-person hands; each drawn hand leaves one vertex, at its pose's origin, in the frame's consumers.
package net.minecraft;

public class class_759 {
    private static final class_1921 ARM = new class_1921("first_person_arm");
    private static final class_1921 ITEM = new class_1921("first_person_item");

    private class_1799 field_4047 = class_1799.field_8037;
    private float field_4043;

    /** renderItem: the main hand (swinging) and the off hand of the local player. */
    public void method_22976(float tickDelta, class_4587 matrices, class_4597.class_4598 vertexConsumers, class_746 player, int light) {
        float pitch = player.method_36455();
        method_3228(player, tickDelta, pitch, class_1268.field_5808, player.method_6055(tickDelta), player.method_6047(), 1.0F - field_4043,
                matrices, vertexConsumers, light);
        method_3228(player, tickDelta, pitch, class_1268.field_5810, 0.0F, player.method_6079(), 0.0F, matrices, vertexConsumers, light);
    }

    /** renderFirstPersonItem: an empty main hand draws the arm; a held item is posed by the swing and equip offsets. */
    public void method_3228(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress, class_1799 item,
            float equipProgress, class_4587 matrices, class_4597 vertexConsumers, int light) {
        boolean mainHand = hand == class_1268.field_5808;
        class_1306 arm = mainHand ? player.method_6068() : player.method_6068().method_5928();
        matrices.method_22903();
        if (item.method_7960()) {
            if (mainHand && !player.method_5767()) {
                vertexConsumers.method_73477(ARM).method_22918(matrices.method_23760().method_23761(), 0.0F, 0.0F, 0.0F).method_1336(255, 255, 255, 255);
            }
        } else {
            method_65816(swingProgress, matrices, arm == class_1306.field_6183 ? 1 : -1, arm);
            method_3224(matrices, arm, equipProgress);
            method_3217(matrices, arm, swingProgress);
            vertexConsumers.method_73477(ITEM).method_22918(matrices.method_23760().method_23761(), 0.0F, 0.0F, 0.0F).method_1336(255, 255, 255, 255);
        }
        matrices.method_22909();
    }

    /** swingArm: the arm's sideways, up and forward motion during a swing. */
    public void method_65816(float swingProgress, class_4587 matrices, int armX, class_1306 arm) {
        float x = -0.4F * class_3532.method_15374(class_3532.method_15355(swingProgress) * (float) Math.PI);
        float y = 0.2F * class_3532.method_15374(class_3532.method_15355(swingProgress) * (float) Math.PI * 2.0F);
        float z = -0.2F * class_3532.method_15374(swingProgress * (float) Math.PI);
        matrices.method_46416(armX * x, y, z);
    }

    /** applySwingOffset: the swing's rotation. */
    public void method_3217(class_4587 matrices, class_1306 arm, float swingProgress) {
        int side = arm == class_1306.field_6183 ? 1 : -1;
        float squared = class_3532.method_15374(swingProgress * swingProgress * (float) Math.PI);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(side * (45.0F + squared * -20.0F)));
        float root = class_3532.method_15374(class_3532.method_15355(swingProgress) * (float) Math.PI);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(side * root * -20.0F));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(root * -80.0F));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(side * -45.0F));
    }

    /** applyEquipOffset: where a held item rests, lowered while it is being equipped. */
    public void method_3224(class_4587 matrices, class_1306 arm, float equipProgress) {
        int side = arm == class_1306.field_6183 ? 1 : -1;
        matrices.method_46416(side * 0.56F, -0.52F + equipProgress * -0.6F, -0.72F);
    }

    /** Whether swapping between these stacks skips the equip animation (the same item and name). */
    public boolean method_65910(class_1799 from, class_1799 to) {
        return class_1799.method_31577(from, to);
    }

    /** updateHeldItems (each tick): a swap to another item replays the equip animation. */
    public void method_3220() {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;
        class_1799 mainHand = player.method_6047();
        if (!method_65910(field_4047, mainHand)) field_4043 = 0.0F;
        field_4043 = Math.min(1.0F, field_4043 + 0.4F);
        field_4047 = mainHand;
    }
}
