// Part of the stand-in host: stands in for Minecraft TextureContents: a texture's image and metadata, loaded from a resource.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public record class_10539(class_1011 comp_3447, class_1084 comp_3448) implements AutoCloseable {
    public static class_10539 method_65871(class_3300 resourceManager, class_2960 id) throws IOException {
        try (InputStream stream = resourceManager.open(id)) {
            return new class_10539(class_1011.method_49277(stream.readAllBytes()), new class_1084(false, false));
        }
    }

    @Override public void close() { comp_3447.close(); }
}
