// Part of the stand-in host: stands in for Minecraft TextureManager: the textures registered under their ids.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) { textures.put(id, texture); }
    /** Registers a texture and loads it; a reloadable texture whose resource is missing stays unloaded (the game would show the missing texture). */
    public void method_65876(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
        if (texture instanceof class_10537 reloadable) {
            try {
                reloadable.reload(class_3300.CLASSPATH);
            } catch (java.io.IOException missing) {
                // left unloaded
            }
        }
    }

    public class_1044 method_4619(class_2960 id) { return textures.get(id); }
    public void method_4615(class_2960 id) { textures.remove(id); }
}
