/*
 * Hooks the world renderer's main render method twice, both times with the same tick counter,
 * camera and position matrix. The first hook runs just before the first draw call on the immediate
 * consumers. The second runs at the method's end, publishes the late event and then draws whatever
 * its subscribers queued. Each hook builds a matrix stack from the position matrix and reads the
 * camera position and partial tick. It returns at once when its event has no subscribers.
 */
package com.vallalor.mixin;

import com.vallalor.event.Events;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.event.render.WorldRenderLateEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Publishes WORLD_RENDER just before the frame's entity batch is drawn, and WORLD_RENDER_LATE after the world,
 * with its own consumers that are drawn right after. Matrices start from the view matrix, positions are camera-relative.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class WorldRendererEventsMixin {
    /**
     * This shared descriptor makes both injections target the same render overload.
     */
    private static final String RENDER = "method_22710(Lnet/minecraft/class_9779;Lnet/minecraft/class_4184;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V";

    /**
     * The injection lands before the first (ordinal 0) draw call, so geometry that WORLD_RENDER
     * subscribers queue into the immediate consumers goes out in that same draw.
     */
    @Inject(method = RENDER, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4597$class_4598;method_22993()V", ordinal = 0))
    private void anoma$publishWorldRender(class_9779 tickCounter, class_4184 camera, Matrix4f positionMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        if (!Events.WORLD_RENDER.hasSubscribers()) {
            return;
        }
        class_310 client = class_310.method_1551();
        Events.WORLD_RENDER.publish(new WorldRenderEvent(client, anoma$viewMatrices(positionMatrix), client.method_22940().method_23000(),
                camera.method_19326(), tickCounter.method_60637(false), positionMatrix));
    }

    @Inject(method = RENDER, at = @At("TAIL"))
    private void anoma$publishWorldRenderLate(class_9779 tickCounter, class_4184 camera, Matrix4f positionMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        if (!Events.WORLD_RENDER_LATE.hasSubscribers()) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        Events.WORLD_RENDER_LATE.publish(new WorldRenderLateEvent(client, anoma$viewMatrices(positionMatrix), consumers,
                camera.method_19326(), tickCounter.method_60637(false), positionMatrix));
        // Nothing left in the method draws these consumers, so what late subscribers queued is
        // drawn here, straight after they return.
        consumers.method_22993();
    }

    /**
     * Builds a new stack and multiplies its top position matrix by the view matrix. Since a fresh
     * stack starts from identity, the top entry ends up equal to positionMatrix.
     */
    private static class_4587 anoma$viewMatrices(Matrix4f positionMatrix) {
        class_4587 matrices = new class_4587();
        matrices.method_23760().method_23761().mul(positionMatrix);
        return matrices;
    }
}
