// Part of the stand-in host: stands in for Minecraft Camera.
package net.minecraft;

public class class_4184 {
    private float yaw;
    private float pitch;
    private class_243 pos = class_243.field_1353;

    public class_243 method_19326() { return pos; }
    public class_243 method_71156() { return pos; }
    public void setPos(class_243 pos) { this.pos = pos; }

    public float method_19330() { return yaw; }
    public float method_19329() { return pitch; }
    protected void method_19325(float yaw, float pitch) { this.yaw = yaw; this.pitch = pitch; }

    /** Places the camera at the entity's eyes, turned as it looks; in third person it backs away (turned round in front view). */
    public void method_19321(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
        method_19325(focusedEntity.method_36454(), focusedEntity.method_36455());
        setPos(focusedEntity.method_33571());
        if (thirdPerson) {
            if (inverseView) {
                method_19325(yaw + 180.0F, -pitch);
            }
            float distance = method_19318(4.0F);
            org.joml.Vector3f back = new org.joml.Vector3f(0.0F, 0.0F, distance).rotate(method_23767());
            setPos(pos.method_1031(back.x, back.y, back.z));
        }
    }

    /** How far the camera may back away; nothing blocks it in the stand-in world. */
    protected float method_19318(float desiredDistance) { return desiredDistance; }
    /** The camera's rotation (yaw then pitch), which turns a quad in the XY plane to face the camera. */
    public org.joml.Quaternionf method_23767() {
        return new org.joml.Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0.0F);
    }
    private class_5636 submersionType = class_5636.field_27888;

    public class_5636 method_19334() { return submersionType; }
    public void setSubmersionType(class_5636 type) { this.submersionType = type; }
}
