// Part of the stand-in host: stands in for Minecraft NativeImageBackedTexture: a texture made from a NativeImage.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private final Supplier<String> name;
    private final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name;
        this.image = image;
    }

    private int uploads;

    public class_1011 method_4525() { return image; }

    /** Uploads the image; the stand-in counts the uploads. */
    public void method_4524() { uploads++; }

    public int uploads() { return uploads; }
}
