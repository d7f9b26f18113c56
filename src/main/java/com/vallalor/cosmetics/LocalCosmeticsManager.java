/*
 * Reads a JSON manifest under the config directory's anoma/cosmetics folder describing one
 * optional cape and a list of accessories, parses it into spec records, turns each spec into
 * texture ids and model objects, and publishes the result as one LoadedCosmetics snapshot through
 * a shared singleton. The first initialize creates the folder layout and an example manifest, then
 * loads; reloadNow and tickAutoReload reach the same loadFromDisk path. loadFromDisk runs
 * readManifest and parseManifest, then resolveManifest. It then swaps activeCosmetics and
 * watchSnapshot, and only then passes the previous snapshot's texture ids to destroyTextures.
 * Errors while parsing the JSON abort the whole reload and keep the previous cosmetics, while
 * errors while resolving one cape or accessory only drop that entry.
 */
package com.vallalor.cosmetics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_563;
import net.minecraft.class_630;
import net.minecraft.class_9950;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class LocalCosmeticsManager {
    private static final Logger LOGGER = LogManager.getLogger("AnomaCosmetics");
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create();
    private static final String NAMESPACE = "anomatweaks";
    private static final LocalCosmeticsManager INSTANCE = new LocalCosmeticsManager();

    private final Path rootDirectory;
    private final Path assetDirectory;
    private final Path manifestPath;
    /**
     * Both initialize and initializeStorageOnly flip this flag, so whichever runs first does the
     * one-time layout work; after a reloadNow, a later initialize does not load a second time.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Incremented once per loadFromDisk that gets past the client check, failed loads included,
     * and embedded in every texture id so ids from one reload differ from those of every earlier
     * reload.
     */
    private final AtomicLong textureGeneration = new AtomicLong();

    /**
     * Replaced as a whole on each successful load rather than mutated; volatile so other threads
     * read the newest reference.
     */
    private volatile LoadedCosmetics activeCosmetics;
    /**
     * Last-modified times of the manifest and of every texture path the last load referenced,
     * polled by tickAutoReload.
     */
    private volatile FileWatchSnapshot watchSnapshot;

    private LocalCosmeticsManager() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        this.rootDirectory = configDir.resolve("anoma").resolve("cosmetics");
        this.assetDirectory = rootDirectory.resolve("assets");
        this.manifestPath = rootDirectory.resolve("self.json");
        this.activeCosmetics = LoadedCosmetics.empty(manifestPath);
        this.watchSnapshot = FileWatchSnapshot.forPaths(Set.of(manifestPath));
    }

    public static LocalCosmeticsManager getInstance() {
        return INSTANCE;
    }

    public Path getManifestPath() {
        return manifestPath;
    }

    public Path getAssetDirectory() {
        return assetDirectory;
    }

    /**
     * compareAndSet lets only the first caller, even under concurrent calls, create storage and
     * perform the initial load.
     */
    public void initialize() {
        if (this.initialized.compareAndSet(false, true)) {
            this.ensureStorageLayout();
            this.reloadNow();
        }
    }

    /**
     * Reloads unconditionally, ignoring timestamps, and still creates the storage layout if
     * nothing has initialized yet.
     */
    public void reloadNow() {
        this.initializeStorageOnly();
        loadFromDisk();
    }

    /**
     * Intended to be polled; it reloads only when some watched file's timestamp differs from the
     * snapshot, which includes files that were created or deleted.
     */
    public void tickAutoReload() {
        this.initialize();
        if (watchSnapshot.hasChanges()) {
            loadFromDisk();
        }
    }

    /**
     * The first caller triggers the lazy disk load, so this may do I/O.
     */
    public LoadedCosmetics getActiveCosmetics() {
        this.initialize();
        return activeCosmetics;
    }

    private void initializeStorageOnly() {
        if (this.initialized.compareAndSet(false, true)) {
            this.ensureStorageLayout();
        }
    }

    /**
     * I/O failures are logged rather than thrown, so a later load still runs and readManifest
     * treats a missing manifest as empty.
     */
    private void ensureStorageLayout() {
        try {
            Files.createDirectories(assetDirectory);
            if (!Files.exists(manifestPath)) {
                writeExampleManifest();
            }
        } catch (IOException e) {
            LOGGER.error("Failed to initialize cosmetics storage at {}", rootDirectory, e);
        }
    }

    /**
     * CREATE_NEW fails instead of overwriting if the file appeared after the exists check, and
     * ensureStorageLayout logs that failure; the written content is an object holding an empty
     * accessories array.
     */
    private void writeExampleManifest() throws IOException {
        JsonObject root = new JsonObject();
        root.add("accessories", new JsonArray());
        try (BufferedWriter writer = Files.newBufferedWriter(manifestPath, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            GSON.toJson(root, writer);
        }
    }

    /**
     * Does nothing, without consuming a generation, while class_310.method_1551() or its
     * method_1531() is null; the same method_1531() result receives every texture in loadTexture.
     */
    private void loadFromDisk() {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1531() == null) {
            return;
        }

        long generation = textureGeneration.incrementAndGet();
        // Collects each id as soon as it is handed to method_4616, so a failure partway through
        // can still release textures the aborted load created.
        List<class_2960> transientTextureIds = new ArrayList<>();
        try {
            LocalCosmeticsManifest manifest = readManifest();
            LoadResult result = resolveManifest(manifest, generation, transientTextureIds);
            // The previous snapshot's ids are released only after the new snapshot and watch set
            // are stored, and never when the load fails.
            LoadedCosmetics previous = activeCosmetics;
            activeCosmetics = result.cosmetics();
            watchSnapshot = result.watchSnapshot();
            destroyTextures(previous.textureIds());
        } catch (Exception e) {
            destroyTextures(transientTextureIds);
            LOGGER.error("Failed to reload local cosmetics from {}", manifestPath, e);
            // Re-reads current timestamps for the old watch set so unchanged broken files do not
            // fail again on every tick; editing any watched file triggers another attempt.
            watchSnapshot = FileWatchSnapshot.forPaths(watchSnapshot.timestamps().keySet());
        }
    }

    /**
     * A missing manifest yields an empty manifest; malformed JSON or a non-object root propagates
     * as an exception and fails the whole reload.
     */
    private LocalCosmeticsManifest readManifest() throws IOException {
        if (!Files.exists(manifestPath)) {
            return LocalCosmeticsManifest.empty();
        }

        try (BufferedReader reader = Files.newBufferedReader(manifestPath, StandardCharsets.UTF_8)) {
            JsonElement rootElement = JsonParser.parseReader(reader);
            if (!rootElement.isJsonObject()) {
                throw new JsonParseException("Root cosmetics manifest must be a JSON object");
            }
            return parseManifest(rootElement.getAsJsonObject());
        }
    }

    /**
     * texturesByPath is shared by the cape and all accessories, so a file referenced several times
     * is decoded and registered once and reused.
     */
    private LoadResult resolveManifest(LocalCosmeticsManifest manifest, long generation, List<class_2960> transientTextureIds) {
        Map<Path, RegisteredTexture> texturesByPath = new LinkedHashMap<>();
        Set<Path> watchedPaths = new LinkedHashSet<>();
        watchedPaths.add(manifestPath);

        ResolvedCape cape = null;
        try {
            // Only RuntimeExceptions are caught here and in the loop below, which is how one
            // broken entry is logged and skipped while the rest still load.
            cape = resolveCape(manifest.cape(), texturesByPath, watchedPaths, generation, transientTextureIds);
        } catch (RuntimeException e) {
            LOGGER.warn("Skipping broken cape entry: {}", e.getMessage());
        }

        List<ResolvedAccessory> accessories = new ArrayList<>();
        for (AccessorySpec accessorySpec : manifest.accessories()) {
            try {
                ResolvedAccessory accessory = resolveAccessory(accessorySpec, texturesByPath, watchedPaths, generation, transientTextureIds);
                if (accessory != null) {
                    accessories.add(accessory);
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Skipping broken accessory '{}': {}", accessorySpec.name(), e.getMessage());
            }
        }

        // Ids come from texturesByPath, not from the kept entries, so a texture whose entry later
        // failed, for example in validateCuboid, is still listed and is released on the next
        // reload.
        List<class_2960> textureIds = texturesByPath.values().stream()
            .map(RegisteredTexture::textureId)
            .toList();
        LoadedCosmetics cosmetics = new LoadedCosmetics(cape, List.copyOf(accessories), textureIds, manifestPath);
        return new LoadResult(cosmetics, FileWatchSnapshot.forPaths(watchedPaths));
    }

    /**
     * Returns null when there is no cape spec or its texture is blank. In CAPE mode only capeModel
     * is set, and in ELYTRA mode only elytraModel; both builders receive the decoded image size.
     */
    private ResolvedCape resolveCape(CapeSpec capeSpec, Map<Path, RegisteredTexture> texturesByPath, Set<Path> watchedPaths, long generation, List<class_2960> transientTextureIds) {
        if (capeSpec == null || capeSpec.texture() == null || capeSpec.texture().isBlank()) {
            return null;
        }

        RegisteredTexture texture = loadTexture(capeSpec.texture(), texturesByPath, watchedPaths, generation, transientTextureIds);
        if (texture == null) {
            return null;
        }

        return switch (capeSpec.mode()) {
            case CAPE -> new ResolvedCape(texture.textureId(), CapeMode.CAPE, createCapeModel(texture.width(), texture.height()), null);
            case ELYTRA -> new ResolvedCape(texture.textureId(), CapeMode.ELYTRA, null, createElytraModel(texture.width(), texture.height()));
        };
    }

    /**
     * Missing fields throw IllegalArgumentException so resolveManifest skips only this accessory;
     * an empty cuboid list passes parsing but is rejected here. A blank name falls back to the
     * attachment constant's name in lower case.
     */
    private ResolvedAccessory resolveAccessory(AccessorySpec spec, Map<Path, RegisteredTexture> texturesByPath, Set<Path> watchedPaths, long generation, List<class_2960> transientTextureIds) {
        if (spec.texture() == null || spec.texture().isBlank()) {
            throw new IllegalArgumentException("texture is required");
        }
        if (spec.attachment() == null) {
            throw new IllegalArgumentException("attachment is required");
        }
        if (spec.cuboids().isEmpty()) {
            throw new IllegalArgumentException("at least one cuboid is required");
        }

        RegisteredTexture texture = loadTexture(spec.texture(), texturesByPath, watchedPaths, generation, transientTextureIds);
        if (texture == null) {
            throw new IllegalArgumentException("texture could not be loaded");
        }

        class_630 modelPart = createAccessoryModel(spec, texture.width(), texture.height());
        return new ResolvedAccessory(
            spec.name().isBlank() ? spec.attachment().name().toLowerCase(Locale.ROOT) : spec.name(),
            spec.attachment(),
            texture.textureId(),
            modelPart,
            new Vector3f(spec.offset()),
            spec.hideWith(),
            spec.mirrored()
        );
    }

    /**
     * Resolves the path inside assetDirectory and normalizes it, so "../self.json" becomes the
     * manifest path and is rejected by the startsWith check; an absolute path replaces the base in
     * resolve and is rejected unless it lies under assetDirectory. The extension check ignores
     * case, so "Cape.PNG" is accepted.
     */
    private RegisteredTexture loadTexture(String relativePath, Map<Path, RegisteredTexture> texturesByPath, Set<Path> watchedPaths, long generation, List<class_2960> transientTextureIds) {
        Path assetPath = assetDirectory.resolve(relativePath).normalize();
        if (!assetPath.startsWith(assetDirectory)) {
            throw new IllegalArgumentException("texture path escapes cosmetics asset directory");
        }
        if (!relativePath.toLowerCase(Locale.ROOT).endsWith(".png")) {
            throw new IllegalArgumentException("only .png textures are supported");
        }

        // Added to the watch set before the existence check, so creating a missing texture later
        // makes hasChanges report a change and retries the load.
        watchedPaths.add(assetPath);
        RegisteredTexture existing = texturesByPath.get(assetPath);
        if (existing != null) {
            return existing;
        }
        if (!Files.isRegularFile(assetPath)) {
            throw new IllegalArgumentException("missing texture file: " + assetPath.getFileName());
        }

        class_2960 textureId = buildTextureIdentifier(assetPath, generation);
        try (InputStream inputStream = Files.newInputStream(assetPath)) {
            class_1011 image = class_1011.method_4309(inputStream);
            // Width and height are read from the decoded image and later passed as the texture
            // size to the model builders.
            RegisteredTexture texture = new RegisteredTexture(textureId, image.method_4307(), image.method_4323(), assetPath);
            class_1043 nativeTexture = new class_1043(() -> "local_cosmetics_" + assetPath.getFileName(), image);
            class_310.method_1551().method_1531().method_4616(textureId, nativeTexture);
            texturesByPath.put(assetPath, texture);
            // Recorded only after method_4616 returns, so the failure path in loadFromDisk
            // releases only ids that were actually handed over.
            transientTextureIds.add(textureId);
            return texture;
        } catch (IOException e) {
            throw new IllegalArgumentException("failed to load texture " + assetPath.getFileName(), e);
        }
    }

    /**
     * Builds "cosmetics/<generation>/<hex hash of absolute path>/<sanitized file name>" in
     * NAMESPACE; for generation 3 and "My Cape.png", the name part is "my_cape.png". The hash
     * separates same-named files in different subfolders, and toHexString renders negative hashes
     * as unsigned lowercase hex.
     */
    private static class_2960 buildTextureIdentifier(Path assetPath, long generation) {
        String fileName = assetPath.getFileName() == null ? "texture" : assetPath.getFileName().toString();
        String safeName = fileName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        String key = Integer.toHexString(assetPath.toAbsolutePath().normalize().toString().hashCode());
        return class_2960.method_60655(NAMESPACE, "cosmetics/" + generation + "/" + key + "/" + safeName);
    }

    static class_9950 createCapeModel(int textureWidth, int textureHeight) {
        return new class_9950(class_9950.method_62108().method_32109());
    }

    /**
     * Adds two children, "left_wing" and "right_wing", each with the same box size, UV start and
     * class_5605; their pivots sit at x = 5 and x = -5 with mirrored z angles. The right wing also
     * calls method_32096 before its box.
     */
    static class_563 createElytraModel(int textureWidth, int textureHeight) {
        class_5609 modelData = new class_5609();
        class_5610 root = modelData.method_32111();
        class_5605 dilation = new class_5605(1.0F);
        root.method_32117(
            "left_wing",
            class_5606.method_32108().method_32101(22, 0).method_32098(-10.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F, dilation),
            class_5603.method_32091(5.0F, 0.0F, 0.0F, 0.2617994F, 0.0F, -0.2617994F)
        );
        root.method_32117(
            "right_wing",
            class_5606.method_32108().method_32101(22, 0).method_32096().method_32098(0.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F, dilation),
            class_5603.method_32091(-5.0F, 0.0F, 0.0F, 0.2617994F, 0.0F, 0.2617994F)
        );
        return new class_563(class_5607.method_32110(modelData, textureWidth, textureHeight).method_32109());
    }

    /**
     * Each cuboid becomes a child named "cuboid_0", "cuboid_1" and so on in list order, with its
     * box starting at local 0,0,0 and positioned at origin. The accessory's mirrored flag applies
     * to every cuboid, and one invalid cuboid fails the whole accessory.
     */
    private static class_630 createAccessoryModel(AccessorySpec spec, int textureWidth, int textureHeight) {
        class_5609 modelData = new class_5609();
        class_5610 root = modelData.method_32111();

        int index = 0;
        for (CuboidSpec cuboid : spec.cuboids()) {
            validateCuboid(cuboid);
            Vector3f size = cuboid.size();
            Vector3f origin = cuboid.origin();
            Vector3f rotation = cuboid.rotation();
            root.method_32117(
                "cuboid_" + index,
                class_5606.method_32108()
                    .method_32101(cuboid.uv().u(), cuboid.uv().v())
                    .method_32106(spec.mirrored())
                    .method_32098(0.0F, 0.0F, 0.0F, size.x, size.y, size.z, new class_5605(cuboid.inflate())),
                rotation == null
                    ? class_5603.method_32090(origin.x, origin.y, origin.z)
                    : class_5603.method_32091(
                        origin.x,
                        origin.y,
                        origin.z,
                        degreesToRadians(rotation.x),
                        degreesToRadians(rotation.y),
                        degreesToRadians(rotation.z)
                    )
            );
            index++;
        }

        return class_5607.method_32110(modelData, textureWidth, textureHeight).method_32109();
    }

    /**
     * Zero counts as invalid, so a size of [1, 0, 1] is rejected; negative origins or UVs are not
     * checked.
     */
    private static void validateCuboid(CuboidSpec cuboid) {
        if (cuboid.size().x <= 0.0F || cuboid.size().y <= 0.0F || cuboid.size().z <= 0.0F) {
            throw new IllegalArgumentException("cuboid size components must be positive");
        }
    }

    /**
     * For example, 90 degrees becomes about 1.5707964 radians.
     */
    private static float degreesToRadians(float degrees) {
        return degrees * ((float) Math.PI / 180.0F);
    }

    /**
     * Skips work for an empty list, and silently drops the ids when the client is unavailable;
     * they are not retried later.
     */
    private static void destroyTextures(Collection<class_2960> textureIds) {
        if (textureIds.isEmpty()) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_1531() == null) {
            return;
        }

        for (class_2960 textureId : textureIds) {
            client.method_1531().method_4615(textureId);
        }
    }

    /**
     * A cape value that is not an object is ignored, while a non-array accessories value throws.
     * Errors raised here happen inside readManifest, so they abort the whole reload instead of
     * skipping one entry.
     */
    private static LocalCosmeticsManifest parseManifest(JsonObject root) {
        CapeSpec cape = null;
        if (root.has("cape") && root.get("cape").isJsonObject()) {
            cape = parseCape(root.getAsJsonObject("cape"));
        }

        List<AccessorySpec> accessories = new ArrayList<>();
        if (root.has("accessories")) {
            JsonElement accessoriesElement = root.get("accessories");
            if (!accessoriesElement.isJsonArray()) {
                throw new JsonParseException("'accessories' must be an array");
            }
            int index = 0;
            for (JsonElement element : accessoriesElement.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    throw new JsonParseException("Accessory entry at index " + index + " must be an object");
                }
                accessories.add(parseAccessory(element.getAsJsonObject(), index));
                index++;
            }
        }

        return new LocalCosmeticsManifest(cape, accessories);
    }

    /**
     * mode defaults to CAPE and is matched after trimming and upper-casing, so " elytra " selects
     * ELYTRA. texture may be absent here; resolveCape then yields no cape.
     */
    private static CapeSpec parseCape(JsonObject object) {
        String texture = getOptionalString(object, "texture");
        CapeMode mode = CapeMode.CAPE;
        if (object.has("mode")) {
            String rawMode = getRequiredString(object, "mode");
            try {
                mode = CapeMode.valueOf(rawMode.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("Unknown cape mode '" + rawMode + "'");
            }
        }
        return new CapeSpec(texture, mode);
    }

    /**
     * texture and attachment must be non-blank strings; mirrored defaults to false, offset to
     * zero, and hideWith to an empty set. The index appears only in error messages.
     */
    private static AccessorySpec parseAccessory(JsonObject object, int index) {
        String name = getOptionalString(object, "name");
        String texture = getRequiredString(object, "texture");
        String rawAttachment = getRequiredString(object, "attachment");
        AttachmentPart attachment;
        try {
            attachment = AttachmentPart.valueOf(rawAttachment.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new JsonParseException("Unknown attachment '" + rawAttachment + "' for accessory index " + index);
        }

        boolean mirrored = getOptionalBoolean(object, "mirrored", false);
        Vector3f offset = object.has("offset") ? readVec3(object.get("offset"), "offset") : new Vector3f();
        EnumSet<AccessoryHideFlag> hideWith = parseHideFlags(object.get("hideWith"));

        List<CuboidSpec> cuboids = new ArrayList<>();
        JsonElement cuboidsElement = object.get("cuboids");
        if (cuboidsElement == null || !cuboidsElement.isJsonArray()) {
            throw new JsonParseException("Accessory '" + texture + "' must contain a cuboids array");
        }
        int cuboidIndex = 0;
        for (JsonElement cuboidElement : cuboidsElement.getAsJsonArray()) {
            if (!cuboidElement.isJsonObject()) {
                throw new JsonParseException("Cuboid at index " + cuboidIndex + " must be an object");
            }
            cuboids.add(parseCuboid(cuboidElement.getAsJsonObject(), cuboidIndex));
            cuboidIndex++;
        }

        return new AccessorySpec(name, attachment, texture, mirrored, offset, hideWith, cuboids);
    }

    /**
     * origin, size and uv are required; inflate defaults to 0. An explicit JSON null rotation
     * still goes to readVec3 and fails because it is not an array.
     */
    private static CuboidSpec parseCuboid(JsonObject object, int index) {
        Vector3f origin = readVec3(requireMember(object, "origin"), "origin");
        Vector3f size = readVec3(requireMember(object, "size"), "size");
        UvSpec uv = readUv(requireMember(object, "uv"));
        float inflate = getOptionalFloat(object, "inflate", 0.0F);
        Vector3f rotation = object.has("rotation") ? readVec3(object.get("rotation"), "rotation") : null;
        return new CuboidSpec(origin, size, uv, inflate, rotation);
    }

    /**
     * Absent or null yields an empty set; names are trimmed and upper-cased, and duplicates
     * collapse in the EnumSet.
     */
    private static EnumSet<AccessoryHideFlag> parseHideFlags(JsonElement element) {
        EnumSet<AccessoryHideFlag> flags = EnumSet.noneOf(AccessoryHideFlag.class);
        if (element == null || element.isJsonNull()) {
            return flags;
        }
        if (!element.isJsonArray()) {
            throw new JsonParseException("'hideWith' must be an array");
        }
        for (JsonElement flagElement : element.getAsJsonArray()) {
            if (!flagElement.isJsonPrimitive() || !flagElement.getAsJsonPrimitive().isString()) {
                throw new JsonParseException("hideWith entries must be strings");
            }
            String rawFlag = flagElement.getAsString();
            try {
                flags.add(AccessoryHideFlag.valueOf(rawFlag.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("Unknown hideWith flag '" + rawFlag + "'");
            }
        }
        return flags;
    }

    private static JsonElement requireMember(JsonObject object, String member) {
        JsonElement element = object.get(member);
        if (element == null || element.isJsonNull()) {
            throw new JsonParseException("Missing required member '" + member + "'");
        }
        return element;
    }

    /**
     * A blank string counts as missing; a non-string value fails earlier in getOptionalString with
     * the type message.
     */
    private static String getRequiredString(JsonObject object, String member) {
        String value = getOptionalString(object, member);
        if (value == null || value.isBlank()) {
            throw new JsonParseException("Missing required string '" + member + "'");
        }
        return value;
    }

    private static String getOptionalString(JsonObject object, String member) {
        JsonElement element = object.get(member);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("Member '" + member + "' must be a string");
        }
        return element.getAsString();
    }

    private static boolean getOptionalBoolean(JsonObject object, String member, boolean fallback) {
        JsonElement element = object.get(member);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new JsonParseException("Member '" + member + "' must be a boolean");
        }
        return element.getAsBoolean();
    }

    private static float getOptionalFloat(JsonObject object, String member, float fallback) {
        JsonElement element = object.get(member);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonParseException("Member '" + member + "' must be numeric");
        }
        return element.getAsFloat();
    }

    /**
     * Requires exactly three numeric elements; [1, 2] or [1, 2, "3"] throws.
     */
    private static Vector3f readVec3(JsonElement element, String member) {
        if (!element.isJsonArray()) {
            throw new JsonParseException("Member '" + member + "' must be an array of 3 numbers");
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() != 3) {
            throw new JsonParseException("Member '" + member + "' must contain exactly 3 numbers");
        }
        return new Vector3f(
            getArrayFloat(array, 0, member),
            getArrayFloat(array, 1, member),
            getArrayFloat(array, 2, member)
        );
    }

    private static UvSpec readUv(JsonElement element) {
        if (!element.isJsonArray()) {
            throw new JsonParseException("Member 'uv' must be an array of 2 integers");
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() != 2) {
            throw new JsonParseException("Member 'uv' must contain exactly 2 integers");
        }
        return new UvSpec(getArrayInt(array, 0, "uv"), getArrayInt(array, 1, "uv"));
    }

    private static float getArrayFloat(JsonArray array, int index, String member) {
        JsonElement element = array.get(index);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonParseException("Member '" + member + "' must contain only numbers");
        }
        return element.getAsFloat();
    }

    private static int getArrayInt(JsonArray array, int index, String member) {
        JsonElement element = array.get(index);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonParseException("Member '" + member + "' must contain only integers");
        }
        return element.getAsInt();
    }

    /**
     * Compact constructor copies both lists and turns null into an empty list, so the snapshot's
     * lists cannot change after construction; manifestPath is required.
     */
    @Environment(EnvType.CLIENT)
    public record LoadedCosmetics(
        ResolvedCape cape,
        List<ResolvedAccessory> accessories,
        List<class_2960> textureIds,
        Path manifestPath
    ) {
        public LoadedCosmetics {
            accessories = accessories == null ? List.of() : List.copyOf(accessories);
            textureIds = textureIds == null ? List.of() : List.copyOf(textureIds);
            manifestPath = Objects.requireNonNull(manifestPath, "manifestPath");
        }

        static LoadedCosmetics empty(Path manifestPath) {
            return new LoadedCosmetics(null, List.of(), List.of(), manifestPath);
        }

        /**
         * Ignores textureIds, so a snapshot whose entries all failed but left registered textures
         * still counts as empty.
         */
        public boolean isEmpty() {
            return cape == null && accessories.isEmpty();
        }
    }

    @Environment(EnvType.CLIENT)
    public record ResolvedCape(class_2960 textureId, CapeMode mode, class_9950 capeModel, class_563 elytraModel) {
    }

    @Environment(EnvType.CLIENT)
    public record ResolvedAccessory(
        String name,
        AttachmentPart attachment,
        class_2960 textureId,
        class_630 modelPart,
        Vector3f offset,
        EnumSet<AccessoryHideFlag> hideWith,
        boolean mirrored
    ) {
        /**
         * Null name becomes "", and offset and hideWith are copied so later changes to the
         * caller's objects do not reach the record.
         */
        public ResolvedAccessory {
            name = name == null ? "" : name;
            offset = offset == null ? new Vector3f() : new Vector3f(offset);
            hideWith = hideWith == null || hideWith.isEmpty()
                ? EnumSet.noneOf(AccessoryHideFlag.class)
                : EnumSet.copyOf(hideWith);
        }
    }

    @Environment(EnvType.CLIENT)
    private record LoadResult(LoadedCosmetics cosmetics, FileWatchSnapshot watchSnapshot) {
    }

    @Environment(EnvType.CLIENT)
    private record RegisteredTexture(class_2960 textureId, int width, int height, Path sourcePath) {
    }

    /**
     * Maps each normalized absolute path to its last-modified millis, or MISSING_TIMESTAMP when
     * the file is absent or unreadable. A texture missing at load time is stored as -1, so it
     * differs once the file appears.
     */
    @Environment(EnvType.CLIENT)
    private record FileWatchSnapshot(Map<Path, Long> timestamps) {
        private static final long MISSING_TIMESTAMP = -1L;

        static FileWatchSnapshot forPaths(Collection<Path> paths) {
            Map<Path, Long> entries = new LinkedHashMap<>();
            for (Path path : paths) {
                Path normalized = path.toAbsolutePath().normalize();
                entries.put(normalized, readTimestamp(normalized));
            }
            return new FileWatchSnapshot(Map.copyOf(entries));
        }

        boolean hasChanges() {
            for (Map.Entry<Path, Long> entry : timestamps.entrySet()) {
                // The long on the left unboxes the stored Long, so this is a numeric comparison,
                // not a reference comparison.
                if (readTimestamp(entry.getKey()) != entry.getValue()) {
                    return true;
                }
            }
            return false;
        }

        private static long readTimestamp(Path path) {
            try {
                return Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : MISSING_TIMESTAMP;
            } catch (IOException e) {
                return MISSING_TIMESTAMP;
            }
        }
    }
}
