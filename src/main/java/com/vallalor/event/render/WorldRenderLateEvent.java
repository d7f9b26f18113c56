package com.vallalor.event.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

/** The late world pass, after the world is drawn, with its own vertex consumers. Positions are relative to cameraPos. */
@Environment(EnvType.CLIENT)
public record WorldRenderLateEvent(
        class_310 client,
        class_4587 matrices,
        class_4597.class_4598 consumers,
        class_243 cameraPos,
        float tickDelta,
        Matrix4f positionMatrix
) {
}
