// Part of the stand-in host: stands in for Minecraft GameRenderer.
package net.minecraft;

public class class_757 {
    private final class_310 field_4015;
    private final class_9920 field_53066 = new class_9920(3);
    private final class_4184 camera = new class_4184();
    private final class_765 lightmap = new class_765();
    private class_332 lastFrame;

    public class_757(class_310 client) { this.field_4015 = client; }

    public class_4184 method_19418() { return camera; }

    public org.joml.Matrix4f method_22973(float fov) {
        class_1041 window = field_4015.method_22683();
        float aspect = window == null || window.method_4506() == 0 ? 16.0F / 9.0F : (float) window.method_4489() / window.method_4506();
        return new org.joml.Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, 1024.0F);
    }
    public class_765 method_22974() { return lightmap; }

    public float method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        return changingFov ? field_4015.field_1690.method_41808().method_41753().floatValue() : 70.0F;
    }

    /** A frame: the world (when there is one), then the HUD, then the open screen and the loading overlay. */
    public void method_3192(class_9779 tickCounter, boolean tick) {
        class_332 context = new class_332(field_4015);
        lastFrame = context;
        if (field_4015.field_1687 != null) {
            method_3188(tickCounter);
            field_4015.field_1705.method_1753(context, tickCounter);
        }
        int mouseX = (int) field_4015.field_1729.method_1603();
        int mouseY = (int) field_4015.field_1729.method_1604();
        if (field_4015.field_1755 != null) {
            field_4015.field_1755.method_25394(context, mouseX, mouseY, tickCounter.method_60637(false));
        }
        if (field_4015.method_18506() != null) {
            field_4015.method_18506().method_25394(context, mouseX, mouseY, tickCounter.method_60637(false));
        }
    }

    /** What the crosshair points at: the nearest entity the player's look ray meets within 3 blocks, else a miss. */
    public void method_3190(float tickDelta) {
        class_1297 viewer = field_4015.field_1724;
        if (viewer == null || field_4015.field_1687 == null) return;
        class_243 eye = viewer.method_5836(tickDelta);
        class_243 end = eye.method_1019(viewer.method_5828(tickDelta).method_1021(3.0));
        class_3966 entityHit = class_1675.method_37226(field_4015.field_1687, viewer, eye, end,
                new class_238(eye, end).method_1014(1.0), entity -> !entity.method_31481(), 0.0F);
        field_4015.field_1692 = entityHit == null ? null : entityHit.method_17782();
        field_4015.field_1765 = entityHit != null ? entityHit
                : field_4015.field_1687.method_17742(new class_3959(eye, end, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, viewer));
    }

    /** What the last frame drew (stand-in only). */
    public class_332 lastFrame() { return lastFrame; }

    /** A world frame: the lightmap is rebuilt, the camera follows the player's eyes, then the world renderer runs. */
    public void method_3188(class_9779 tickCounter) {
        lightmap.method_3313(tickCounter.method_60637(false));
        if (field_4015.field_1724 != null) {
            class_5498 perspective = field_4015.field_1690.method_31044();
            camera.method_19321(field_4015.field_1687, field_4015.field_1724, perspective != class_5498.field_26664,
                    perspective == class_5498.field_26666, tickCounter.method_60637(false));
            camera.setSubmersionType(field_4015.field_1724.method_5869() ? class_5636.field_27886 : class_5636.field_27888);
        }
        org.joml.Matrix4f view = new org.joml.Matrix4f().rotationXYZ((float) Math.toRadians(camera.method_19329()),
                (float) Math.toRadians(camera.method_19330() + 180.0F), 0.0F);
        float tickDelta = tickCounter.method_60637(false);
        class_4587 tilt = new class_4587();
        method_3198(tilt, tickDelta);
        org.joml.Matrix4f projection = method_22973(method_3196(camera, tickDelta, true)).mul(tilt.method_23760().method_23761());
        lastProjection = projection;
        lastBlockOutline = method_3202();
        lastFogColor = field_60793.method_3211(camera, 12, tickCounter, 0.0F, field_4015.field_1687);
        field_4015.field_1769.method_22710(tickCounter, camera, view, projection);
        method_3172(tickDelta, true, view);
    }

    private final class_758 field_60793 = new class_758();
    private final class_759 field_4012 = new class_759();
    private org.joml.Matrix4f lastProjection = new org.joml.Matrix4f();
    private org.joml.Vector4f lastFogColor = new org.joml.Vector4f();
    private boolean lastBlockOutline;
    private class_1799 field_4006 = class_1799.field_8037;

    public class_758 fogRenderer() { return field_60793; }
    public class_759 heldItemRenderer() { return field_4012; }
    /** The last world frame's projection (with the hurt tilt), fog colour, and whether vanilla drew the block outline (stand-in only). */
    public org.joml.Matrix4f lastProjection() { return lastProjection; }
    public org.joml.Vector4f lastFogColor() { return lastFogColor; }
    public boolean lastBlockOutline() { return lastBlockOutline; }

    /** tiltViewWhenHurt: the camera rolls away from the hurt direction, scaled by the damage-tilt option; it tips over after death. */
    public void method_3198(class_4587 matrices, float tickDelta) {
        if (!(field_4015.method_1560() instanceof class_1309 living)) return;
        float hurt = living.field_6235 - tickDelta;
        if (living.method_29504()) {
            float death = Math.min(living.field_6213 + tickDelta, 20.0F);
            matrices.method_22907(class_7833.field_40718.rotationDegrees(40.0F - 8000.0F / (death + 200.0F)));
        }
        if (hurt < 0.0F) return;
        hurt /= living.field_6254;
        hurt = class_3532.method_15374(hurt * hurt * hurt * hurt * (float) Math.PI);
        float yaw = living.method_48157();
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-yaw));
        float roll = (float) (-hurt * 14.0 * field_4015.field_1690.method_48974().method_41753());
        matrices.method_22907(class_7833.field_40718.rotationDegrees(roll));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));
    }

    /** shouldRenderBlockOutline: while the crosshair is on a block. */
    public boolean method_3202() {
        return field_4015.field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332;
    }

    /** renderHand: the first-person hands, then the screen overlays, drawn at once. */
    public void method_3172(float tickDelta, boolean renderHand, org.joml.Matrix4f viewMatrix) {
        class_746 player = field_4015.field_1724;
        if (!renderHand || player == null) return;
        class_4597.class_4598 consumers = field_4015.method_22940().method_23000();
        class_4587 matrices = new class_4587();
        method_3198(matrices, tickDelta);
        field_4012.method_22976(tickDelta, matrices, consumers, player, 0xF000F0);
        class_4603.method_23068(field_4015, new class_4587(), consumers);
        consumers.method_22993();
    }

    /** showFloatingItem: the item that floats up over the screen (a used totem). */
    public void method_3189(class_1799 floatingItem) { this.field_4006 = floatingItem; }
}
