// Part of the stand-in host: stands in for Minecraft FogRenderer: the fog colour and the fog distances of a world frame.
package net.minecraft;

import java.util.List;

import org.joml.Vector4f;

public class class_758 {
    private static final List<class_11400> MODIFIERS = List.of(new class_11401(), new class_11402(), new class_11403(), new class_11398());

    private class_7285 lastFogData = new class_7285();

    /** Applies the fog of the camera's submersion and returns the fog colour. */
    public Vector4f method_3211(class_4184 camera, int viewDistance, class_9779 tickCounter, float skyDarkness, class_638 world) {
        Vector4f color = method_62185(camera, tickCounter.method_60637(false), world, viewDistance, skyDarkness);
        class_7285 fogData = new class_7285();
        for (class_11400 modifier : MODIFIERS) {
            if (modifier.appliesTo(camera.method_19334())) {
                modifier.method_42591(fogData, camera, world, viewDistance * 16.0F, tickCounter);
                break;
            }
        }
        lastFogData = fogData;
        return color;
    }

    /** The vanilla fog colour: deep blue under water, a pale sky blue elsewhere. */
    public Vector4f method_62185(class_4184 camera, float tickDelta, class_638 world, int viewDistance, float skyDarkness) {
        return camera.method_19334() == class_5636.field_27886 ? new Vector4f(0.02F, 0.02F, 0.2F, 1.0F) : new Vector4f(0.75F, 0.85F, 1.0F, 1.0F);
    }

    /** The fog distances of the last frame. */
    public class_7285 lastFogData() { return lastFogData; }
}
