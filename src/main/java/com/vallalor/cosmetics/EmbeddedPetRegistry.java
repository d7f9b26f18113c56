/*
 * Maps a fixed set of client-side pets between option labels, ids and descriptors. Descriptors are
 * built once into an unmodifiable id map, and a label map is derived from their display names plus
 * the off entry. idFromLabel turns a chosen label into an id, and resolve turns that id into a
 * descriptor or null.
 */
package com.vallalor.cosmetics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public final class EmbeddedPetRegistry {
    public static final String NONE_ID = "";
    public static final String NONE_LABEL = "Off";
    public static final String DUCK_ID = "duck-mallard";
    public static final String SILVERFISH_ID = "silverfish";

    private static final class_2960 DUCK_TEXTURE =
            class_2960.method_60655("anomatweaks", "cosmetics/pets/duck/mallard_male.png");
    private static final class_2960 SILVERFISH_TEXTURE =
            class_2960.method_60656("textures/entity/silverfish.png");

    /**
     * Must stay declared before LABEL_TO_ID, whose initializer iterates PETS; static fields
     * initialize in textual order, so swapping them would iterate a null map.
     */
    private static final Map<String, PetDescriptor> PETS = createPetMap();
    private static final Map<String, String> LABEL_TO_ID = createLabelMap();
    /**
     * Kept by hand in step with the descriptors' display names; any label not in LABEL_TO_ID maps
     * to NONE_ID.
     */
    private static final List<String> OPTION_LABELS = List.of(
            NONE_LABEL,
            "Duck",
            "Silverfish"
    );

    private EmbeddedPetRegistry() {
    }

    private static Map<String, PetDescriptor> createPetMap() {
        Map<String, PetDescriptor> pets = new LinkedHashMap<>();
        pets.put(DUCK_ID, new PetDescriptor(DUCK_ID, "Duck", PetKind.DUCK, DUCK_TEXTURE, 0.35F, 0.52, 0.18, 0.72));
        pets.put(SILVERFISH_ID, new PetDescriptor(SILVERFISH_ID, "Silverfish", PetKind.SILVERFISH, SILVERFISH_TEXTURE, 0.58F, 0.87, 0.24, 0.34));
        // Map.copyOf makes the map unmodifiable and does not keep insertion order, which affects
        // only iteration, not lookup.
        return Map.copyOf(pets);
    }

    private static Map<String, String> createLabelMap() {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put(NONE_LABEL, NONE_ID);
        for (PetDescriptor descriptor : PETS.values()) {
            // A later pet with the same display name would overwrite the earlier entry.
            labels.put(descriptor.displayName(), descriptor.id());
        }
        return Map.copyOf(labels);
    }

    public static List<String> optionLabels() {
        return OPTION_LABELS;
    }

    public static String idFromLabel(String label) {
        if (label == null || label.isBlank()) {
            return NONE_ID;
        }
        // Lookup trims but is case-sensitive: " Duck " gives DUCK_ID, while "duck" falls back to
        // NONE_ID.
        return LABEL_TO_ID.getOrDefault(label.trim(), NONE_ID);
    }

    public static PetDescriptor resolve(String petId) {
        if (petId == null || petId.isBlank()) {
            return null;
        }
        // Unknown ids give null just as blank ones do, so callers must null-check the result.
        return PETS.get(petId.trim());
    }

    @Environment(EnvType.CLIENT)
    public record PetDescriptor(
            String id,
            String displayName,
            PetKind kind,
            class_2960 textureId,
            float renderScale,
            double groundOffset,
            double collisionRadius,
            double collisionHeight
    ) {
    }

    @Environment(EnvType.CLIENT)
    public enum PetKind {
        DUCK,
        SILVERFISH
    }
}
