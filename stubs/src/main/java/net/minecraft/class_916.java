// Part of the stand-in host: stands in for Minecraft ItemEntityRenderer: a dropped item bobs and spins; drawing it leaves two vertices (its origin and one unit up its pose) in the consumers, under a layer named after the item.
package net.minecraft;

import org.joml.Matrix4f;

public class class_916 extends class_897 {
    private final class_5819 field_4725 = class_5819.method_43047();

    public class_916() { this.field_4673 = 0.15F; }

    /** updateRenderState. */
    public void method_62470(class_1542 entity, class_10039 state, float tickDelta) {
        state.field_53328 = entity.field_6012 + tickDelta;
        state.field_53435 = entity.uniqueOffset();
        state.field_55310.update(entity.method_6983());
    }

    /** render: bob up and down and spin about the vertical axis. */
    public void method_3996(class_10039 state, class_4587 matrices, class_4597 vertexConsumers, int light) {
        if (state.field_55310.method_65606()) return;
        matrices.method_22903();
        class_238 box = state.field_55310.method_72173();
        float bob = class_3532.method_15374(state.field_53328 / 10.0F + state.field_53435) * 0.1F + 0.1F;
        matrices.method_46416(0.0F, bob - (float) box.field_1322, 0.0F);
        matrices.method_22907(class_7833.field_40716.method_23626(state.field_53328 / 20.0F + state.field_53435));
        method_56858(matrices, vertexConsumers, light, state, field_4725, box);
        matrices.method_22909();
    }

    /** renderStack: the stack's model at the current pose. */
    public static void method_56858(class_4587 matrices, class_4597 vertexConsumers, int light, class_10039 state, class_5819 random, class_238 box) {
        class_4588 buffer = vertexConsumers.method_73477(new class_1921("item_entity:" + state.field_55310.stack().method_7909()));
        Matrix4f matrix = matrices.method_23760().method_23761();
        buffer.method_22918(matrix, 0.0F, 0.0F, 0.0F).method_1336(255, 255, 255, 255);
        buffer.method_22918(matrix, 0.0F, 1.0F, 0.0F).method_1336(255, 255, 255, 255);
    }
}
