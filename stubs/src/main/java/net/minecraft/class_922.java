// Part of the stand-in host: stands in for Minecraft LivingEntityRenderer: a model with feature layers and a name tag; the stand-in draws the features and the tag, not the body.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_583<? super S>> extends class_897 implements class_3883<S, M> {
    protected static final int FULL_LIGHT = 15728880;
    protected M field_4737;
    protected final List<class_3887<S, M>> field_4738 = new ArrayList<>();

    protected class_922(class_5617.class_5618 context, M model, float shadowRadius) {
        this.field_4737 = model;
        this.field_4673 = shadowRadius;
    }

    @Override public M method_4038() { return field_4737; }

    protected final boolean method_4046(class_3887<S, M> feature) { return field_4738.add(feature); }

    /** Draws the entity at the matrices' origin: model space is flipped and raised as in the game, then each feature, then the name tag. */
    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        matrices.method_22903();
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
        field_4737.method_2819(state);
        for (class_3887<S, M> feature : field_4738) feature.method_4199(matrices, queue, FULL_LIGHT, state, 0.0F, 0.0F);
        matrices.method_22909();
        if (state.field_53337 != null) method_3926(state, matrices, queue, cameraState);
    }

    protected void method_3926(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        queue.method_73529(0).method_73482(matrices, state.field_53338, state.field_53337, true, FULL_LIGHT, 0.0);
    }
}
