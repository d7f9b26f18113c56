// Part of the stand-in host: stands in for Minecraft EntityAttachments: points on an entity (the name tag sits above the head).
package net.minecraft;

public class class_9066 {
    private final float height;

    public class_9066(float height) { this.height = height; }

    public class_243 method_55675(class_9064 type, int index, float yaw) {
        return type == class_9064.field_47745 ? new class_243(0.0, height + 0.5, 0.0) : new class_243(0.0, height, 0.0);
    }
}
