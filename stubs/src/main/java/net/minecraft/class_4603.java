// Part of the stand-in host: stands in for Minecraft InGameOverlayRenderer: the first-person screen overlays (fire, water), written into the frame's consumers.
package net.minecraft;

import org.joml.Matrix4f;

public final class class_4603 {
    private static final class_1921 UNDERWATER = new class_1921("underwater_overlay");

    private class_4603() { }

    /** The overlays of the local player: water while submerged, fire while burning. */
    public static void method_23068(class_310 client, class_4587 matrices, class_4597 vertexConsumers) {
        class_746 player = client.field_1724;
        // Unlike the game, this draws no in-wall overlay and does not skip spectators.
        if (player == null) return;
        if (player.method_5869()) method_23069(client, matrices, vertexConsumers);
        if (player.method_5809()) method_23070(matrices, vertexConsumers, client.method_72703().method_73030(class_1088.field_5370));
    }

    /** The underwater overlay: one screen-filling quad. */
    public static void method_23069(class_310 client, class_4587 matrices, class_4597 vertexConsumers) {
        class_4588 buffer = vertexConsumers.method_73477(UNDERWATER);
        Matrix4f matrix = matrices.method_23760().method_23761();
        // Fixed UVs and white colour here; the game scrolls the texture with the player's yaw and
        // pitch and dims it by light.
        buffer.method_22918(matrix, -1.0F, -1.0F, -0.5F).method_22913(0.0F, 1.0F).method_22915(1.0F, 1.0F, 1.0F, 0.1F);
        buffer.method_22918(matrix, 1.0F, -1.0F, -0.5F).method_22913(1.0F, 1.0F).method_22915(1.0F, 1.0F, 1.0F, 0.1F);
        buffer.method_22918(matrix, 1.0F, 1.0F, -0.5F).method_22913(1.0F, 0.0F).method_22915(1.0F, 1.0F, 1.0F, 0.1F);
        buffer.method_22918(matrix, -1.0F, 1.0F, -0.5F).method_22913(0.0F, 0.0F).method_22915(1.0F, 1.0F, 1.0F, 0.1F);
    }

    /** The fire overlay: two full-height fire quads, one to each side of the view. */
    public static void method_23070(class_4587 matrices, class_4597 vertexConsumers, class_1058 sprite) {
        class_4588 buffer = vertexConsumers.method_73477(class_12249.method_75943(sprite.method_45852()));
        for (int side = 0; side < 2; side++) {
            matrices.method_22903();
            matrices.method_46416(-(side * 2 - 1) * 0.24F, -0.3F, 0.0F);
            matrices.method_22907(class_7833.field_40716.rotationDegrees((side * 2 - 1) * 10.0F));
            Matrix4f matrix = matrices.method_23760().method_23761();
            buffer.method_22918(matrix, -0.5F, -0.5F, -0.5F).method_22913(sprite.method_4577(), sprite.method_4575()).method_22915(1.0F, 1.0F, 1.0F, 0.9F);
            buffer.method_22918(matrix, 0.5F, -0.5F, -0.5F).method_22913(sprite.method_4594(), sprite.method_4575()).method_22915(1.0F, 1.0F, 1.0F, 0.9F);
            buffer.method_22918(matrix, 0.5F, 0.5F, -0.5F).method_22913(sprite.method_4594(), sprite.method_4593()).method_22915(1.0F, 1.0F, 1.0F, 0.9F);
            buffer.method_22918(matrix, -0.5F, 0.5F, -0.5F).method_22913(sprite.method_4577(), sprite.method_4593()).method_22915(1.0F, 1.0F, 1.0F, 0.9F);
            matrices.method_22909();
        }
    }
}
