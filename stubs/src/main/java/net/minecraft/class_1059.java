// Part of the stand-in host: stands in for the game's sprite atlases: each sprite asked for gets a 16x16 cell of a 256x256 atlas.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1059 {
    private final Map<class_4730, class_1058> sprites = new HashMap<>();

    public class_1058 method_73030(class_4730 id) {
        return sprites.computeIfAbsent(id, key -> {
            int cell = sprites.size();
            float u = (cell % 16) / 16.0F;
            float v = (cell / 16) / 16.0F;
            return new class_1058(key.atlas(), u, u + 1 / 16.0F, v, v + 1 / 16.0F);
        });
    }
}
