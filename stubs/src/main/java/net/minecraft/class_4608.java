// Part of the stand-in host: stands in for Minecraft OverlayTexture: the 16x16 hit and white-flash overlay image.
package net.minecraft;

public class class_4608 implements AutoCloseable {
    public static final int field_21444 = 10 << 16;
    private final class_1043 field_21013;

    public class_4608() {
        this.field_21013 = new class_1043(() -> "Entity Color Overlay", new class_1011(class_1011.class_1012.field_4997, 16, 16, false));
        this.field_21013.method_4524();
    }

    public class_1043 texture() { return field_21013; }

    @Override public void close() { }
}
