// Part of the stand-in host: stands in for Minecraft ElytraFeatureRenderer: the elytra worn in the chest slot.
package net.minecraft;

public class class_979<S extends class_10034, M extends class_583<S>> extends class_3887<S, M> {
    public static final class_2960 TEXTURE = class_2960.method_60656("textures/entity/equipment/wings/elytra.png");
    private final class_563 model = new class_563(class_563.defaultModelData().method_32109());

    public class_979(class_3883<S, M> context) { super(context); }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
        // Only this exact item gets wings; the game checks the chest stack's equippable component
        // instead.
        if (state.field_53418 == null || !state.field_53418.method_31574(class_1802.field_8833)) return;
        matrices.method_22903();
        matrices.method_46416(0.0F, 0.0F, 0.125F);
        model.method_17079(state);
        queue.method_73529(0).method_73489(model, state, matrices, class_12249.method_75994(TEXTURE), light, class_4608.field_21444, state.field_61821, null);
        matrices.method_22909();
    }
}
