/*
 * Checks a pet preset id against a fixed table whose entries map to themselves, so a known id
 * comes back trimmed, and a null, blank or unknown id gives null.
 */
package com.vallalor.presence;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class EmbeddedPetPresetRegistry
{
    private static final Map<String, String> PRESETS = Map.ofEntries(
        Map.entry("duck-mallard", "duck-mallard"),
        Map.entry("silverfish", "silverfish")
    );

    private EmbeddedPetPresetRegistry()
    {
    }

    public static String resolve(String presetId)
    {
        if (presetId == null || presetId.isBlank())
        {
            return null;
        }
        return PRESETS.get(presetId.trim());
    }
}
