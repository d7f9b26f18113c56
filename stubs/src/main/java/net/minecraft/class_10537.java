// Part of the stand-in host: stands in for Minecraft ReloadableTexture: a texture whose contents are (re)loaded from resources.
package net.minecraft;

import java.io.IOException;

public abstract class class_10537 extends class_1044 {
    private final class_2960 id;
    private class_10539 contents;

    public class_10537(class_2960 id) { this.id = id; }

    public class_2960 method_65808() { return id; }

    public abstract class_10539 method_65809(class_3300 resourceManager) throws IOException;

    /** Loads the contents (the stand-in keeps them instead of uploading). */
    public void reload(class_3300 resourceManager) throws IOException {
        if (contents != null) contents.close();
        contents = method_65809(resourceManager);
    }

    public class_10539 contents() { return contents; }
}
