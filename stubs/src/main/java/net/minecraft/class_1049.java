// Part of the stand-in host: stands in for Minecraft ResourceTexture: a texture loaded as it is from its resource.
package net.minecraft;

import java.io.IOException;

public class class_1049 extends class_10537 {
    public class_1049(class_2960 id) { super(id); }

    @Override public class_10539 method_65809(class_3300 resourceManager) throws IOException {
        return class_10539.method_65871(resourceManager, method_65808());
    }
}
