// Part of the stand-in host: stands in for Minecraft BipedEntityRenderState: what a biped wears (head, chest, legs, feet).
package net.minecraft;

public class class_10034 extends class_10042 {
    public class_1799 field_55309 = class_1799.field_8037;
    public class_1799 field_53418 = class_1799.field_8037;
    public class_1799 field_53419 = class_1799.field_8037;
    public class_1799 field_53420 = class_1799.field_8037;
}
