// Part of the stand-in host: stands in for Minecraft PlayerCapeModel: a cape hanging from the body.
package net.minecraft;

public class class_9950 extends class_583<class_10055> {
    private final class_630 cape;

    public class_9950(class_630 root) {
        super(root);
        this.cape = root.method_32086("body").method_32086("cape");
    }

    public static class_5607 method_62108() {
        class_5609 data = new class_5609();
        class_5610 body = data.method_32111().method_32117("body", class_5606.method_32108(), class_5603.field_27701);
        body.method_32117("cape", class_5606.method_32108().method_32101(0, 0).method_32098(-5.0F, 0.0F, -1.0F, 10.0F, 16.0F, 1.0F, class_5605.field_27715),
                class_5603.method_32091(0.0F, 0.0F, 2.0F, 0.0F, (float) Math.PI, 0.0F));
        return class_5607.method_32110(data, 64, 64);
    }

    /** The cape swings back a little. */
    public void method_62110(class_10055 state) { cape.field_3654 = 0.1F; }
}
