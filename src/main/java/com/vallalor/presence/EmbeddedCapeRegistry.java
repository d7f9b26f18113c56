/*
 * Looks up a cape texture identifier by id: the id is trimmed, a null or blank id gives null, and
 * any id other than the single registered default also gives null.
 */
package com.vallalor.presence;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public final class EmbeddedCapeRegistry
{
    public static final String DEFAULT_CAPE_ID = "anoma-default";
    private static final Map<String, class_2960> CAPES = Map.of(
        DEFAULT_CAPE_ID,
        class_2960.method_60655("anomatweaks", "cosmetics/cape.png")
    );

    private EmbeddedCapeRegistry()
    {
    }

    public static class_2960 resolve(String capeId)
    {
        if (capeId == null || capeId.isBlank())
        {
            return null;
        }
        return CAPES.get(capeId.trim());
    }
}
