/*
 * Holds the client's catalog of built-in hat cosmetics and turns a stored hat id into a
 * ready-to-draw descriptor with mesh, material and placement. Meshes are loaded once during class
 * initialization, and the descriptors are stored by id, with a second map that turns menu labels
 * back into ids. resolve looks up the descriptor and then overlays translation, scale and rotation
 * from a JSON file. It prefers a source-tree copy found by walking up from the working directory
 * or the code source, then the classpath resource, then the descriptor's own values. Results are
 * cached per hat id so the file's modification time is read at most once per 250 ms, and the file
 * is parsed again only when that time changes.
 */
package com.vallalor.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.ProviderMismatchException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class EmbeddedHatRegistry {
    /**
     * Blank id meaning no hat: idFromLabel returns it for the Off label and for any unknown label,
     * and resolve returns null for it because it is blank.
     */
    public static final String NONE_ID = "";
    public static final String NONE_LABEL = "Off";
    /**
     * These ids are both the HATS keys and each descriptor's id. resolve only trims its input, so
     * matching is exact and case-sensitive.
     */
    public static final String SATURN_HALO_WHITE = "saturn-halo-white";
    public static final String SATURN_HALO_BLACK = "saturn-halo-black";
    public static final String SATURN_HALO_END = "saturn-halo-end";
    public static final String SATURN_HORNS_WHITE = "saturn-horns-white";
    public static final String SATURN_HORNS_BLACK = "saturn-horns-black";
    public static final String SATURN_BUCKET_BLACK = "saturn-bucket-black";
    public static final String SLOWPOKE_HAT = "slowpoke-hat";
    public static final String LOTUS_FLOWER_HAT = "lotus-flower-hat";
    public static final String STRAW_HAT = "straw-hat";
    public static final String FLAT_STRAW_HAT = "flat-straw-hat";
    public static final String LEPRECHAUN_HAT = "leprechaun-hat";
    public static final String XMAS_HAT = "xmas-hat";
    public static final String CHEF_HAT = "chef-hat";
    public static final String CROWN_HAT = "crown-hat";
    /**
     * Example: calls at 1000 ms and 1200 ms reuse the cached descriptor without touching the disk,
     * while a call at 1250 ms reads the file's modification time again.
     */
    private static final long TRANSFORM_REFRESH_INTERVAL_MS = 250L;
    private static final Logger LOGGER = LogManager.getLogger("AnomaCosmetics");

    /**
     * These must be declared before HATS. Building HATS first touches HatMaterial, whose constants
     * read these fields while this class is still initializing, so a later declaration would leave
     * the materials holding null textures.
     */
    private static final class_2960 SATURN_WHITE_TEXTURE = class_2960.method_60655("anomatweaks", "cosmetics/hats/materials/white.png");
    private static final class_2960 SATURN_BLACK_TEXTURE = class_2960.method_60655("anomatweaks", "cosmetics/hats/materials/black.png");
    private static final class_2960 SLOWPOKE_TEXTURE = class_2960.method_60655("anomatweaks", "cosmetics/hats/slowpoke/texture.png");
    private static final class_2960 LOTUS_FLOWER_TEXTURE = class_2960.method_60655("anomatweaks", "cosmetics/hats/lotus_flower/texture.png");
    private static final class_2960 STRAW_HAT_TEXTURE = class_2960.method_60655("anomatweaks", "cosmetics/hats/straw_hat/texture.png");
    private static final class_2960 LEPRECHAUN_HAT_TEXTURE = class_2960.method_60655("anomatweaks", "cosmetics/hats/leprechaun_hat/accent_texture.png");
    private static final class_2960 XMAS_HAT_TEXTURE = class_2960.method_60655("anomatweaks", "cosmetics/hats/xmas_hat/accent_texture.png");
    private static final class_2960 CHEF_HAT_TEXTURE = class_2960.method_60655("anomatweaks", "cosmetics/hats/chef_hat/texture.png");
    private static final class_2960 CROWN_HAT_TEXTURE = class_2960.method_60655("anomatweaks", "cosmetics/hats/crown_hat/texture.png");

    /**
     * Each mesh is read once during class initialization. A read failure is logged and replaced
     * with an empty mesh, so class loading does not fail. HALO_MESH backs three descriptors and
     * HORNS_MESH backs two.
     */
    private static final ObjMesh HALO_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/halo/model.obj");
    private static final ObjMesh HORNS_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/horns/model.obj");
    private static final ObjMesh BUCKET_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/bucket/model.obj");
    private static final ObjMesh SLOWPOKE_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/slowpoke/model.obj");
    private static final ObjMesh LOTUS_FLOWER_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/lotus_flower/model.obj");
    private static final ObjMesh STRAW_HAT_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/straw_hat/model.obj");
    private static final ObjMesh FLAT_STRAW_HAT_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/flat_straw_hat/model.obj");
    private static final ObjMesh LEPRECHAUN_HAT_BASE_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/leprechaun_hat/base.obj");
    private static final ObjMesh LEPRECHAUN_HAT_ACCENT_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/leprechaun_hat/accent.obj");
    private static final ObjMesh XMAS_HAT_BASE_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/xmas_hat/base.obj");
    private static final ObjMesh XMAS_HAT_ACCENT_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/xmas_hat/accent.obj");
    private static final ObjMesh CHEF_HAT_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/chef_hat/model.obj");
    private static final ObjMesh CROWN_HAT_MESH = loadMesh("assets/anomatweaks/cosmetics/hats/crown_hat/model.obj");
    /**
     * Must follow the mesh fields, which createHatMap reads. LABEL_TO_ID must follow HATS, because
     * createLabelMap iterates it.
     */
    private static final Map<String, HatDescriptor> HATS = createHatMap();
    private static final Map<String, String> LABEL_TO_ID = createLabelMap();
    /**
     * Keyed by hat id, so there is at most one entry per id and entries are only replaced, never
     * removed. Because it is a ConcurrentHashMap, get and put need no extra locking.
     */
    private static final Map<String, CachedTransform> TRANSFORM_CACHE = new ConcurrentHashMap<>();

    /**
     * Supplies the menu order that HATS cannot, since Map.copyOf gives no iteration order. Every
     * label here is NONE_LABEL or the exact displayName of a HATS entry, so idFromLabel maps each
     * one to an id.
     */
    private static final List<String> OPTION_LABELS = List.of(
            NONE_LABEL,
            "Halo White",
            "Halo Black",
            "Halo End",
            "Horns White",
            "Horns Black",
            "Bucket Black",
            "Slowpoke Hat",
            "Lotus Flower Hat",
            "Straw Hat",
            "Flat Straw Hat",
            "Leprechaun Hat",
            "XMas Hat",
            "Chef Hat",
            "Crown"
    );

    private EmbeddedHatRegistry() {
    }

    /**
     * Wraps the checked IOException so the static field initializers above can call this directly.
     */
    private static ObjMesh loadMesh(String resourcePath) {
        try {
            return ObjMesh.loadBuiltin(resourcePath);
        } catch (IOException exception) {
            LOGGER.error("Failed to load built-in hat mesh {}", resourcePath, exception);
            return ObjMesh.empty();
        }
    }

    /**
     * The LinkedHashMap only collects the entries, because Map.copyOf returns an immutable map
     * without its insertion order. A repeated key would overwrite the earlier put. The Vector3f
     * arguments are copied by HatDescriptor's constructor, and only the slowpoke hat passes false
     * for flipTextureV.
     */
    private static Map<String, HatDescriptor> createHatMap() {
        Map<String, HatDescriptor> hats = new LinkedHashMap<>();
        // The three halos share a mesh and JSON path and differ only in material. Because the
        // cache is keyed by id, each halo keeps its own entry even though all three read the same
        // file.
        hats.put(SATURN_HALO_WHITE, new HatDescriptor(SATURN_HALO_WHITE, "Halo White", HALO_MESH, HatMaterial.WHITE, List.of(), "assets/anomatweaks/cosmetics/hats/halo/model.json", new Vector3f(0.0F, 0.62F, 0.0F), new Vector3f(0.20F, 0.10F, 0.20F), new Vector3f(), true));
        hats.put(SATURN_HALO_BLACK, new HatDescriptor(SATURN_HALO_BLACK, "Halo Black", HALO_MESH, HatMaterial.BLACK, List.of(), "assets/anomatweaks/cosmetics/hats/halo/model.json", new Vector3f(0.0F, 0.62F, 0.0F), new Vector3f(0.20F, 0.10F, 0.20F), new Vector3f(), true));
        hats.put(SATURN_HALO_END, new HatDescriptor(SATURN_HALO_END, "Halo End", HALO_MESH, HatMaterial.END, List.of(), "assets/anomatweaks/cosmetics/hats/halo/model.json", new Vector3f(0.0F, 0.62F, 0.0F), new Vector3f(0.20F, 0.10F, 0.20F), new Vector3f(), true));
        hats.put(SATURN_HORNS_WHITE, new HatDescriptor(SATURN_HORNS_WHITE, "Horns White", HORNS_MESH, HatMaterial.WHITE, List.of(), "assets/anomatweaks/cosmetics/hats/horns/model.json", new Vector3f(0.0F, 0.25F, 0.0F), new Vector3f(0.25F, 0.25F, 0.25F), new Vector3f(), true));
        hats.put(SATURN_HORNS_BLACK, new HatDescriptor(SATURN_HORNS_BLACK, "Horns Black", HORNS_MESH, HatMaterial.BLACK, List.of(), "assets/anomatweaks/cosmetics/hats/horns/model.json", new Vector3f(0.0F, 0.25F, 0.0F), new Vector3f(0.25F, 0.25F, 0.25F), new Vector3f(), true));
        hats.put(SATURN_BUCKET_BLACK, new HatDescriptor(SATURN_BUCKET_BLACK, "Bucket Black", BUCKET_MESH, HatMaterial.BLACK, List.of(), "assets/anomatweaks/cosmetics/hats/bucket/model.json", new Vector3f(0.0F, 0.40F, 0.0F), new Vector3f(0.9F, 0.9F, 0.9F), new Vector3f(0.0F, 90.0F, 0.0F), true));
        hats.put(SLOWPOKE_HAT, new HatDescriptor(SLOWPOKE_HAT, "Slowpoke Hat", SLOWPOKE_MESH, HatMaterial.SLOWPOKE, List.of(), "assets/anomatweaks/cosmetics/hats/slowpoke/model.json", new Vector3f(-0.52F, 0.465F, -0.52F), new Vector3f(1.04F, 1.04F, 1.04F), new Vector3f(), false));
        hats.put(LOTUS_FLOWER_HAT, new HatDescriptor(LOTUS_FLOWER_HAT, "Lotus Flower Hat", LOTUS_FLOWER_MESH, HatMaterial.LOTUS_FLOWER, List.of(), "assets/anomatweaks/cosmetics/hats/lotus_flower/model.json", new Vector3f(-0.5625F, 0.078125F, -0.5625F), new Vector3f(0.8F, 0.8F, 0.8F), new Vector3f(), true));
        hats.put(STRAW_HAT, new HatDescriptor(STRAW_HAT, "Straw Hat", STRAW_HAT_MESH, HatMaterial.STRAW, List.of(), "assets/anomatweaks/cosmetics/hats/straw_hat/model.json", new Vector3f(0.0F, 0.05F, 0.0F), new Vector3f(1.0F, 1.0F, 1.0F), new Vector3f(0.0F, 180.0F, 0.0F), true));
        hats.put(FLAT_STRAW_HAT, new HatDescriptor(FLAT_STRAW_HAT, "Flat Straw Hat", FLAT_STRAW_HAT_MESH, HatMaterial.STRAW, List.of(), "assets/anomatweaks/cosmetics/hats/flat_straw_hat/model.json", new Vector3f(0.0F, 0.05F, 0.0F), new Vector3f(1.0F, 1.0F, 1.0F), new Vector3f(), true));
        // This uses the accent mesh, and the LEPRECHAUN material points at the matching accent
        // texture. The XMas entry below pairs its accent mesh and texture the same way.
        hats.put(LEPRECHAUN_HAT, new HatDescriptor(LEPRECHAUN_HAT, "Leprechaun Hat", LEPRECHAUN_HAT_ACCENT_MESH, HatMaterial.LEPRECHAUN, List.of(), "assets/anomatweaks/cosmetics/hats/leprechaun_hat/model.json", new Vector3f(0.0F, 0.05F, 0.0F), new Vector3f(1.0F, 1.0F, 1.0F), new Vector3f(), true));
        hats.put(XMAS_HAT, new HatDescriptor(XMAS_HAT, "XMas Hat", XMAS_HAT_ACCENT_MESH, HatMaterial.XMAS, List.of(), "assets/anomatweaks/cosmetics/hats/xmas_hat/model.json", new Vector3f(0.0F, 0.05F, 0.0F), new Vector3f(1.0F, 1.0F, 1.0F), new Vector3f(), true));
        hats.put(CHEF_HAT, new HatDescriptor(CHEF_HAT, "Chef Hat", CHEF_HAT_MESH, HatMaterial.CHEF, List.of(), "assets/anomatweaks/cosmetics/hats/chef_hat/model.json", new Vector3f(0.0F, 0.05F, 0.0F), new Vector3f(1.0F, 1.0F, 1.0F), new Vector3f(), true));
        hats.put(CROWN_HAT, new HatDescriptor(CROWN_HAT, "Crown", CROWN_HAT_MESH, HatMaterial.CROWN, List.of(), "assets/anomatweaks/cosmetics/hats/crown_hat/model.json", new Vector3f(0.0F, 0.08F, 0.0F), new Vector3f(1.15F, 1.15F, 1.15F), new Vector3f(), true));
        return Map.copyOf(hats);
    }

    /**
     * Off maps to NONE_ID first, then each descriptor adds displayName to id. If two descriptors
     * shared a display name, the later put would win, so the map would not fail on it.
     */
    private static Map<String, String> createLabelMap() {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put(NONE_LABEL, NONE_ID);

        for (HatDescriptor descriptor : HATS.values()) {
            labels.put(descriptor.displayName(), descriptor.id());
        }

        return Map.copyOf(labels);
    }

    public static List<String> optionLabels() {
        return OPTION_LABELS;
    }

    /**
     * Blank or null input gives NONE_ID, and so does any label not in the map. Example: " Straw
     * Hat " trims to "Straw Hat" and returns "straw-hat", while "straw hat" misses because lookup
     * is case-sensitive, so it returns NONE_ID.
     */
    public static String idFromLabel(String label) {
        if (label == null || label.isBlank()) {
            return NONE_ID;
        }

        return LABEL_TO_ID.getOrDefault(label.trim(), NONE_ID);
    }

    /**
     * Returns null both for a blank id and for an unknown id, so callers treat either case as no
     * hat. A known id always goes through the live transform lookup, which may return a cached
     * descriptor instead of the HATS entry.
     */
    public static HatDescriptor resolve(String hatId) {
        if (hatId == null || hatId.isBlank()) {
            return null;
        }

        HatDescriptor descriptor = HATS.get(hatId.trim());
        if (descriptor == null) {
            return null;
        }

        return resolveLiveTransform(descriptor);
    }

    @Environment(EnvType.CLIENT)
    public record HatDescriptor(
            String id,
            String displayName,
            ObjMesh mesh,
            HatMaterial material,
            List<HatLayer> extraLayers,
            String modelConfigResourcePath,
            Vector3f translation,
            Vector3f scale,
            Vector3f rotationDegrees,
            boolean flipTextureV
    ) {
        /**
         * Copies the list and the three vectors, so mutating a caller's Vector3f after
         * construction cannot move a registered hat. List.copyOf also rejects a null list or null
         * elements.
         */
        public HatDescriptor {
            extraLayers = List.copyOf(extraLayers);
            translation = new Vector3f(translation);
            scale = new Vector3f(scale);
            rotationDegrees = new Vector3f(rotationDegrees);
        }

        /**
         * Keeps every identity field and replaces only the transform. The new vectors pass through
         * the compact constructor above, so they are copied too.
         */
        public HatDescriptor withTransform(Vector3f translation, Vector3f scale, Vector3f rotationDegrees) {
            return new HatDescriptor(this.id, this.displayName, this.mesh, this.material, this.extraLayers, this.modelConfigResourcePath, translation, scale, rotationDegrees, this.flipTextureV);
        }
    }

    /**
     * Every descriptor built in createHatMap passes an empty extraLayers list.
     */
    @Environment(EnvType.CLIENT)
    public record HatLayer(
            ObjMesh mesh,
            HatMaterial material
    ) {
    }


    // Re-checks the transform file at most once per refresh interval and reloads it when its modification time changes.
    private static HatDescriptor resolveLiveTransform(HatDescriptor descriptor) {
        // A missing or blank config path means no lookup is done, and the descriptor is returned
        // as is and never cached.
        if (descriptor.modelConfigResourcePath() == null || descriptor.modelConfigResourcePath().isBlank()) {
            return descriptor;
        }

        long now = System.currentTimeMillis();
        CachedTransform cached = TRANSFORM_CACHE.get(descriptor.id());
        // Within the interval the cached result is returned even if the file has changed on disk
        // since.
        if (cached != null && now - cached.checkedAtMillis() < TRANSFORM_REFRESH_INTERVAL_MS) {
            return cached.descriptor();
        }

        Path workspacePath = resolveWorkspaceConfigPath(descriptor.modelConfigResourcePath());
        long lastModifiedMillis = readLastModifiedMillis(workspacePath);
        // A missing file reads as -1 each time, so it also counts as unchanged. Example: the first
        // load with no file caches the result at -1, and later checks that still read -1 only
        // refresh checkedAt.
        if (cached != null && cached.lastModifiedMillis() == lastModifiedMillis) {
            CachedTransform refreshed = cached.withCheckedAt(now);
            TRANSFORM_CACHE.put(descriptor.id(), refreshed);
            return refreshed.descriptor();
        }

        // Always starts from the HATS descriptor rather than the cached one, so JSON values that
        // are missing fall back to the built-in defaults instead of stale ones.
        HatTransform transform = loadTransform(descriptor, workspacePath);
        HatDescriptor resolved = descriptor.withTransform(transform.translation(), transform.scale(), transform.rotationDegrees());
        TRANSFORM_CACHE.put(descriptor.id(), new CachedTransform(resolved, lastModifiedMillis, now));
        return resolved;
    }

    // Maps a bundled resource path to its location in the source tree.
    private static Path resolveWorkspaceConfigPath(String resourcePath) {
        // Every occurrence of "assets/" is rewritten. For example,
        // "assets/anomatweaks/cosmetics/hats/halo/model.json" becomes
        // "src/client/resources/assets/anomatweaks/cosmetics/hats/halo/model.json".
        String relativeResourcePath = resourcePath.replace("assets/", "src/client/resources/assets/");
        Path relativePath = Paths.get(relativeResourcePath);
        if (relativePath.isAbsolute()) {
            return relativePath.normalize();
        }

        Path discovered = findExistingProjectFile(relativePath);
        // If no ancestor holds the file, the path is resolved against the current directory. It
        // may not exist there, in which case readLastModifiedMillis returns -1 and loadTransform
        // falls back to the classpath.
        return discovered != null ? discovered : relativePath.toAbsolutePath().normalize();
    }

    private static Path findExistingProjectFile(Path relativePath) {
        // Searches from the working directory first, then from the location this class was loaded
        // from. The first match found wins.
        Path userDir = Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        Path foundFromUserDir = searchAncestorsForFile(userDir, relativePath);
        if (foundFromUserDir != null) {
            return foundFromUserDir;
        }

        try {
            // The code source may be a jar file or a class directory. searchAncestorsForFile
            // starts from the parent when it is given a file.
            Path codeSourcePath = Paths.get(EmbeddedHatRegistry.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
            Path foundFromCodeSource = searchAncestorsForFile(codeSourcePath, relativePath);
            if (foundFromCodeSource != null) {
                return foundFromCodeSource;
            }
        } catch (URISyntaxException exception) {
            LOGGER.debug("Failed to resolve code source while locating hat transform {}", relativePath, exception);
        }

        return null;
    }

    private static Path searchAncestorsForFile(Path startPath, Path relativePath) {
        // Walks from the start directory up to the filesystem root and returns the nearest
        // ancestor that contains the relative path.
        Path current = Files.isDirectory(startPath) ? startPath : startPath.getParent();
        while (current != null) {
            Path candidate = resolveSiblingPath(current, relativePath);
            if (Files.exists(candidate)) {
                return candidate;
            }
            current = current.getParent();
        }

        return null;
    }

    /**
     * Resolving a Path from one filesystem provider against a base from another throws
     * ProviderMismatchException. Resolving by the string form works across providers.
     */
    private static Path resolveSiblingPath(Path basePath, Path relativePath) {
        try {
            return basePath.resolve(relativePath).normalize();
        } catch (ProviderMismatchException ignored) {
            return basePath.resolve(relativePath.toString()).normalize();
        }
    }

    /**
     * Returns -1 as a sentinel both when the file is absent and when its time cannot be read.
     * resolveLiveTransform compares that sentinel against the cached time.
     */
    private static long readLastModifiedMillis(Path workspacePath) {
        try {
            if (!Files.exists(workspacePath)) {
                return -1L;
            }
            return Files.getLastModifiedTime(workspacePath).toMillis();
        } catch (IOException exception) {
            LOGGER.debug("Failed to read last modified time for hat transform {}", workspacePath, exception);
            return -1L;
        }
    }

    private static HatTransform loadTransform(HatDescriptor descriptor, Path workspacePath) {
        // When the source-tree file exists but cannot be parsed, the descriptor defaults are used
        // and the classpath copy is not tried.
        if (Files.exists(workspacePath)) {
            try (Reader reader = Files.newBufferedReader(workspacePath, StandardCharsets.UTF_8)) {
                return parseTransform(reader, descriptor);
            } catch (Exception exception) {
                LOGGER.error("Failed to load hat transform from workspace file {}", workspacePath, exception);
                return HatTransform.fromDescriptor(descriptor);
            }
        }

        // The classpath resource is looked up through ObjMesh's class loader. A missing resource
        // gives a null stream, which yields the defaults without logging an error.
        ClassLoader classLoader = ObjMesh.class.getClassLoader();
        try (InputStream inputStream = classLoader.getResourceAsStream(descriptor.modelConfigResourcePath())) {
            if (inputStream == null) {
                return HatTransform.fromDescriptor(descriptor);
            }
            try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                return parseTransform(reader, descriptor);
            }
        } catch (Exception exception) {
            LOGGER.error("Failed to load built-in hat transform {}", descriptor.modelConfigResourcePath(), exception);
            return HatTransform.fromDescriptor(descriptor);
        }
    }

    /**
     * Reads the keys "translate", "scale" and "rotation" from a root that must be a JSON object.
     * Any other root throws, and loadTransform catches that. Example: {"translate":[0,0.7,0]} sets
     * the translation to (0, 0.7, 0) and keeps the descriptor's scale and rotation.
     */
    private static HatTransform parseTransform(Reader reader, HatDescriptor descriptor) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        return new HatTransform(
                readVector(root, "translate", descriptor.translation()),
                readVector(root, "scale", descriptor.scale()),
                readVector(root, "rotation", descriptor.rotationDegrees())
        );
    }

    /**
     * A missing key, a non-array value or fewer than three elements gives a copy of the fallback,
     * and elements after the third are ignored. A non-numeric element throws, which makes
     * loadTransform discard the whole file for the defaults.
     */
    private static Vector3f readVector(JsonObject root, String key, Vector3f fallback) {
        if (root == null || !root.has(key) || !root.get(key).isJsonArray()) {
            return new Vector3f(fallback);
        }

        JsonArray array = root.getAsJsonArray(key);
        if (array.size() < 3) {
            return new Vector3f(fallback);
        }

        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    @Environment(EnvType.CLIENT)
    private record HatTransform(
            Vector3f translation,
            Vector3f scale,
            Vector3f rotationDegrees
    ) {
        /**
         * Passes the descriptor's own vectors through, and withTransform copies them when it
         * builds the resolved descriptor.
         */
        private static HatTransform fromDescriptor(HatDescriptor descriptor) {
            return new HatTransform(descriptor.translation(), descriptor.scale(), descriptor.rotationDegrees());
        }
    }

    /**
     * Stores the resolved descriptor together with the file's modification time at load, or -1,
     * and the time of the last check.
     */
    @Environment(EnvType.CLIENT)
    private record CachedTransform(
            HatDescriptor descriptor,
            long lastModifiedMillis,
            long checkedAtMillis
    ) {
        /**
         * Keeps the descriptor and modification time and moves only the check time, so an
         * unchanged file is not parsed again.
         */
        private CachedTransform withCheckedAt(long checkedAtMillis) {
            return new CachedTransform(this.descriptor, this.lastModifiedMillis, checkedAtMillis);
        }
    }

    /**
     * Each constant pairs a texture with an ARGB colour value. END is the only constant with no
     * texture, so its textureId() returns null, and it is the only one whose endGateway flag is
     * true.
     */
    @Environment(EnvType.CLIENT)
    public enum HatMaterial {
        WHITE(SATURN_WHITE_TEXTURE, 0xFFCCCCCC, false),
        BLACK(SATURN_BLACK_TEXTURE, 0xFFCCCCCC, false),
        SLOWPOKE(SLOWPOKE_TEXTURE, 0xFFFFFFFF, false),
        LOTUS_FLOWER(LOTUS_FLOWER_TEXTURE, 0xFFFFFFFF, false),
        STRAW(STRAW_HAT_TEXTURE, 0xFFFFFFFF, false),
        LEPRECHAUN(LEPRECHAUN_HAT_TEXTURE, 0xFFFFFFFF, false),
        XMAS(XMAS_HAT_TEXTURE, 0xFFFFFFFF, false),
        CHEF(CHEF_HAT_TEXTURE, 0xFFFFFFFF, false),
        CROWN(CROWN_HAT_TEXTURE, 0xFFFFFFFF, false),
        END(null, 0xFFFFFFFF, true);

        private final class_2960 textureId;
        private final int colorArgb;
        private final boolean endGateway;

        HatMaterial(class_2960 textureId, int colorArgb, boolean endGateway) {
            this.textureId = textureId;
            this.colorArgb = colorArgb;
            this.endGateway = endGateway;
        }

        public class_2960 textureId() {
            return this.textureId;
        }

        public int colorArgb() {
            return this.colorArgb;
        }

        public boolean endGateway() {
            return this.endGateway;
        }
    }
}
