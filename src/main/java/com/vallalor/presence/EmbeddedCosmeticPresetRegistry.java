/*
 * Packs a hat and a wing choice into one preset string and unpacks it again. encode writes a bare
 * hat id for a hat alone, and otherwise semicolon-separated key:value tokens in hat, wing, color
 * order. decode accepts a bare id from HAT_PRESETS or parses tokens. Both directions keep an id
 * only if the hat or wing registry resolves it, so unknown ids turn into null.
 */
package com.vallalor.presence;

import com.vallalor.cosmetics.EmbeddedHatRegistry;
import com.vallalor.cosmetics.EmbeddedWingRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class EmbeddedCosmeticPresetRegistry
{
    private static final String HAT_TOKEN = "hat";
    private static final String WING_TOKEN = "wing";
    private static final String COLOR_TOKEN = "color";

    private static final Map<String, String> HAT_PRESETS = Map.ofEntries(
        Map.entry("saturn-halo-white", "saturn-halo-white"),
        Map.entry("saturn-halo-black", "saturn-halo-black"),
        Map.entry("saturn-halo-end", "saturn-halo-end"),
        Map.entry("saturn-horns-white", "saturn-horns-white"),
        Map.entry("saturn-horns-black", "saturn-horns-black"),
        Map.entry("saturn-bucket-black", "saturn-bucket-black"),
        Map.entry("slowpoke-hat", "slowpoke-hat"),
        Map.entry("lotus-flower-hat", "lotus-flower-hat"),
        Map.entry("straw-hat", "straw-hat"),
        Map.entry("flat-straw-hat", "flat-straw-hat"),
        Map.entry("leprechaun-hat", "leprechaun-hat"),
        Map.entry("xmas-hat", "xmas-hat"),
        Map.entry("chef-hat", "chef-hat"),
        Map.entry("crown-hat", "crown-hat")
    );

    private EmbeddedCosmeticPresetRegistry()
    {
    }

    /**
     * Example: a valid hat H with wing family W and color C encodes as "hat:H;wing:W;color:C", the
     * wing alone as "wing:W;color:C", H alone as just "H", and neither as null. The color is
     * written only alongside a wing family.
     */
    public static String encode(String hatId, String wingFamilyId, String wingColorId)
    {
        String normalizedHatId = normalizeHatId(hatId);
        String normalizedWingFamilyId = normalizeWingFamilyId(wingFamilyId);
        String normalizedWingColorId = normalizeWingColorId(wingColorId);
        if (normalizedHatId == null && normalizedWingFamilyId == null)
        {
            return null;
        }
        if (normalizedHatId != null && normalizedWingFamilyId == null)
        {
            return normalizedHatId;
        }

        Map<String, String> tokens = new LinkedHashMap<>();
        if (normalizedHatId != null)
        {
            tokens.put(HAT_TOKEN, normalizedHatId);
        }
        if (normalizedWingFamilyId != null)
        {
            tokens.put(WING_TOKEN, normalizedWingFamilyId);
            tokens.put(COLOR_TOKEN, normalizedWingColorId);
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : tokens.entrySet())
        {
            if (!builder.isEmpty())
            {
                builder.append(';');
            }
            builder.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return builder.toString();
    }

    public static CosmeticSelection decode(String presetId)
    {
        if (presetId == null || presetId.isBlank())
        {
            return CosmeticSelection.empty();
        }

        // A bare id is tried against HAT_PRESETS before token parsing, because it contains no
        // colon and would otherwise be skipped entirely.
        String normalizedPresetId = presetId.trim();
        String legacyHatId = HAT_PRESETS.get(normalizedPresetId);
        if (legacyHatId != null)
        {
            return new CosmeticSelection(legacyHatId, null, null);
        }

        Map<String, String> tokens = new LinkedHashMap<>();
        for (String part : normalizedPresetId.split(";"))
        {
            int separatorIndex = part.indexOf(':');
            // Skips parts with no colon, a leading colon or a trailing colon, so "a:" and ":b" are
            // ignored; unknown keys are parsed but never read.
            if (separatorIndex <= 0 || separatorIndex >= part.length() - 1)
            {
                continue;
            }

            String key = part.substring(0, separatorIndex).trim();
            String value = part.substring(separatorIndex + 1).trim();
            // Trimming can still empty a key or value, as in "a: ", so that token is dropped; a
            // repeated key keeps its last value.
            if (!key.isEmpty() && !value.isEmpty())
            {
                tokens.put(key, value);
            }
        }

        // Parsed ids are checked against the registries again, and a color is read only when the
        // wing family is valid, so a color without a wing is discarded.
        String hatId = normalizeHatId(tokens.get(HAT_TOKEN));
        String wingFamilyId = normalizeWingFamilyId(tokens.get(WING_TOKEN));
        String wingColorId = wingFamilyId == null ? null : normalizeWingColorId(tokens.get(COLOR_TOKEN));
        return new CosmeticSelection(hatId, wingFamilyId, wingColorId);
    }

    public static String resolveHat(String presetId)
    {
        return decode(presetId).hatId();
    }

    /**
     * Returns null rather than a selection when no valid wing family was decoded.
     */
    public static WingSelection resolveWing(String presetId)
    {
        CosmeticSelection selection = decode(presetId);
        if (selection.wingFamilyId() == null)
        {
            return null;
        }
        return new WingSelection(selection.wingFamilyId(), selection.wingColorId());
    }

    private static String normalizeHatId(String hatId)
    {
        if (hatId == null || hatId.isBlank())
        {
            return null;
        }

        String normalized = hatId.trim();
        // Kept only when EmbeddedHatRegistry.resolve returns non-null for the trimmed id;
        // otherwise null, as if no hat were chosen.
        return EmbeddedHatRegistry.resolve(normalized) == null ? null : normalized;
    }

    private static String normalizeWingFamilyId(String wingFamilyId)
    {
        if (wingFamilyId == null || wingFamilyId.isBlank())
        {
            return null;
        }

        String normalized = wingFamilyId.trim();
        // Family validity is tested by EmbeddedWingRegistry.resolve with a null second argument.
        return EmbeddedWingRegistry.resolve(normalized, null) == null ? null : normalized;
    }

    private static String normalizeWingColorId(String wingColorId)
    {
        return EmbeddedWingRegistry.normalizeColorId(wingColorId);
    }

    @Environment(EnvType.CLIENT)
    public record CosmeticSelection(String hatId, String wingFamilyId, String wingColorId)
    {
        private static CosmeticSelection empty()
        {
            return new CosmeticSelection(null, null, null);
        }
    }

    @Environment(EnvType.CLIENT)
    public record WingSelection(String familyId, String colorId)
    {
    }
}
