package com.vallalor.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;
import net.minecraft.class_742;

// A pair of wings drawn in body space: a slow idle flap, spread while gliding, folded while sneaking.
@Environment(EnvType.CLIENT)
abstract class IcarusWingModel {
    static final int TEXTURE_WIDTH = 64;
    static final int TEXTURE_HEIGHT = 64;

    final class_630 root;
    private final class_630 leftWing;
    private final class_630 rightWing;

    // Each family passes the shape of its left wing and of its mirrored right wing.
    IcarusWingModel(class_5606 leftWingShape, class_5606 rightWingShape) {
        class_5609 modelData = new class_5609();
        class_5610 rootData = modelData.method_32111();
        rootData.method_32117("left_wing", leftWingShape, class_5603.method_32090(1.5F, 1.0F, 0.0F));
        rootData.method_32117("right_wing", rightWingShape, class_5603.method_32090(-1.5F, 1.0F, 0.0F));
        this.root = class_5607.method_32110(modelData, TEXTURE_WIDTH, TEXTURE_HEIGHT).method_32109();
        this.leftWing = this.root.method_32086("left_wing");
        this.rightWing = this.root.method_32086("right_wing");
    }

    void setAngles(class_742 player) {
        float flap = class_3532.method_15374(player.field_6012 * 0.12F) * 0.1F;
        float spread = player.method_6128() ? 1.2F : player.method_5715() ? 0.15F : 0.45F;
        this.leftWing.field_3675 = -(spread + flap);
        this.rightWing.field_3675 = spread + flap;
        this.leftWing.field_3674 = -0.2F;
        this.rightWing.field_3674 = 0.2F;
    }
}
