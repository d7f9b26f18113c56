/*
 * Builds, once in the static block, a descriptor for every family and colour pair, three of each
 * giving nine, keyed as familyId;colorId. Each descriptor holds the family's model type and a
 * primary and a secondary texture under cosmetics/wings/<family>/<colour>. The label lists and
 * label-to-id lookups feed ids back into resolve, which lower-cases the family id and normalises
 * the colour before looking up the table.
 */
package com.vallalor.cosmetics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

// Built-in wing families and colours; each colour has its own primary and secondary texture per family.
@Environment(EnvType.CLIENT)
public final class EmbeddedWingRegistry {
    public static final String NONE_ID = "";
    /**
     * Listed first by familyOptionLabels, but not a key of FAMILY_LABEL_TO_ID, so
     * familyIdFromLabel maps "Off" to NONE_ID.
     */
    public static final String NONE_LABEL = "Off";
    public static final String DEFAULT_COLOR_ID = "white";

    private static final Map<String, String> FAMILY_LABEL_TO_ID = new LinkedHashMap<>();
    private static final Map<String, WingModelType> FAMILY_MODEL_TYPES = new LinkedHashMap<>();
    private static final Map<String, String> COLOR_LABEL_TO_ID = new LinkedHashMap<>();
    private static final Map<String, WingDescriptor> WINGS = new LinkedHashMap<>();

    static {
        family("feathered", "Feathered", WingModelType.FEATHERED);
        family("leather", "Leather", WingModelType.LEATHER);
        family("light", "Light", WingModelType.LIGHT);
        // Insertion order sets the order of colorOptionLabels; White maps to DEFAULT_COLOR_ID, so
        // every fallback colour has textures.
        COLOR_LABEL_TO_ID.put("White", DEFAULT_COLOR_ID);
        COLOR_LABEL_TO_ID.put("Black", "black");
        COLOR_LABEL_TO_ID.put("Red", "red");
        for (Map.Entry<String, WingModelType> family : FAMILY_MODEL_TYPES.entrySet()) {
            for (String colorId : COLOR_LABEL_TO_ID.values()) {
                String path = "cosmetics/wings/" + family.getKey() + "/" + colorId;
                // The key is built exactly as resolve builds it: family "leather" with colour
                // "red" gives "leather;red" and textures "cosmetics/wings/leather/red_primary.png"
                // and "_secondary.png".
                WINGS.put(family.getKey() + ";" + colorId, new WingDescriptor(
                        family.getKey(),
                        colorId,
                        family.getValue(),
                        class_2960.method_60655("anomatweaks", path + "_primary.png"),
                        class_2960.method_60655("anomatweaks", path + "_secondary.png")
                ));
            }
        }
    }

    private EmbeddedWingRegistry() {
    }

    private static void family(String id, String label, WingModelType modelType) {
        FAMILY_LABEL_TO_ID.put(label, id);
        FAMILY_MODEL_TYPES.put(id, modelType);
    }

    public static List<String> familyOptionLabels() {
        List<String> labels = new ArrayList<>();
        labels.add(NONE_LABEL);
        labels.addAll(FAMILY_LABEL_TO_ID.keySet());
        return List.copyOf(labels);
    }

    public static List<String> colorOptionLabels() {
        return List.copyOf(COLOR_LABEL_TO_ID.keySet());
    }

    public static String familyIdFromLabel(String label) {
        // Labels match exactly after trimming, case included, so "feathered" is unknown here and
        // falls back to NONE_ID.
        return label == null ? NONE_ID : FAMILY_LABEL_TO_ID.getOrDefault(label.trim(), NONE_ID);
    }

    public static String colorIdFromLabel(String label) {
        return label == null ? DEFAULT_COLOR_ID : COLOR_LABEL_TO_ID.getOrDefault(label.trim(), DEFAULT_COLOR_ID);
    }

    // Ids travel in presence presets, so anything unknown falls back to the default colour.
    public static String normalizeColorId(String colorId) {
        if (colorId == null) {
            return DEFAULT_COLOR_ID;
        }
        String normalized = colorId.trim().toLowerCase(Locale.ROOT);
        return COLOR_LABEL_TO_ID.containsValue(normalized) ? normalized : DEFAULT_COLOR_ID;
    }

    // Null for a blank or unknown family, which means no wings.
    public static WingDescriptor resolve(String familyId, String colorId) {
        if (familyId == null || familyId.isBlank()) {
            return null;
        }
        // An unknown colour still finds wings, since resolve("Feathered", "blue") looks up
        // "feathered;white"; an unknown non-blank family finds no key and returns null.
        return WINGS.get(familyId.trim().toLowerCase(Locale.ROOT) + ";" + normalizeColorId(colorId));
    }

    @Environment(EnvType.CLIENT)
    public enum WingModelType {
        FEATHERED,
        LEATHER,
        LIGHT
    }

    @Environment(EnvType.CLIENT)
    public record WingDescriptor(
            String familyId,
            String colorId,
            WingModelType modelType,
            class_2960 primaryTextureId,
            class_2960 secondaryTextureId
    ) {
    }
}
