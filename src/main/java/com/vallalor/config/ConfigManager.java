/*
 * Keeps a named set of client configurations in memory, mirrors them to one JSON file per config
 * plus a state file that records the active name, and applies a chosen config to every registered
 * module. initialize() must run first: it loads the JSON directory or, failing that, migrates a
 * legacy database file, records the first captured module state as factory defaults, applies the
 * active config and writes storage back. Most public operations reread the directory, change the
 * maps under the instance lock, apply or capture module state inside a suppression scope, then
 * rewrite every file. Share codes are prefixed URL-safe Base64 of deflated compact JSON, and
 * import also accepts the older prefixed and plain Base64 forms.
 */
package com.vallalor.config;

import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.bind.BindingManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Central manager responsible for loading, saving, exporting and importing client
 * configurations.
 */
@Environment(EnvType.CLIENT)
public final class ConfigManager {
    private static final Logger LOGGER = LogManager.getLogger("AnomaConfig");
    /**
     * Eager singleton, so the constructor resolves the loader's config directory when the class is
     * first initialized.
     */
    private static final ConfigManager INSTANCE = new ConfigManager();
    /**
     * HTML escaping is off, so characters such as < > = and ' stay literal in config files and in
     * share-code JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Both database names are read only by the migration path, and the first name is preferred
     * when both files exist.
     */
    private static final String DATABASE_FILE = "anoma_db";
    private static final String LEGACY_DATABASE_FILE = "aesthetic_db";
    /**
     * Resolved against the loader's config directory, so configs live in a nested subfolder.
     */
    private static final String CONFIG_DIRECTORY_NAME = "anoma/configs";
    /**
     * The state file sits in the config directory and matches the *.json glob, so every directory
     * scan skips it by a case-insensitive name check, and sanitizeName reserves the name.
     */
    private static final String STATE_FILE_NAME = "__anoma_state.json";
    private static final String CONFIG_FILE_EXTENSION = ".json";
    /**
     * Appended to the whole file name, so "x.json" becomes "x.json.damaged" and no longer matches
     * the *.json glob used by loading and cleanup.
     */
    private static final String DAMAGED_FILE_SUFFIX = ".damaged";
    /**
     * Export writes only the V2 prefix, while import recognizes both prefixes case-insensitively.
     */
    private static final String SHARE_CODE_PREFIX_V1 = "BLTK-1-";
    private static final String SHARE_CODE_PREFIX_V2 = "BLTK-2-";
    /**
     * Applied to the trimmed name in UTF-16 chars, and resolveUniqueName truncates the base so a
     * suffixed name stays within it.
     */
    private static final int MAX_NAME_LENGTH = 32;

    private final Path configDirectoryPath;
    private final Path statePath;
    private final Path databasePath;
    private final Path legacyDatabasePath;

    /**
     * Insertion order matters because the first key is the fallback active config in several
     * places. Keys double as file names, and access is guarded by the instance lock.
     */
    private final Map<String, ClientConfig> configs = new LinkedHashMap<>();
    /**
     * Epoch-millisecond modification times, kept under the same keys as configs and replaced
     * together with it.
     */
    private final Map<String, Long> configTimestamps = new LinkedHashMap<>();
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Written under the instance lock but volatile, so getActiveConfigName can read it without
     * locking.
     */
    private volatile String activeConfigName;
    /**
     * Captured once in initialize from live module state, before any stored config is applied, and
     * replayed by resetToFactoryDefaults.
     */
    private volatile ClientConfig factoryDefaults;
    /**
     * Set by notifyConfigChanged outside suppression, and cleared by each operation that persists
     * storage.
     */
    private volatile boolean dirty;

    /**
     * Nesting counter for withSuppressedPersistence. While it is above zero, notifyConfigChanged
     * does not set dirty.
     */
    private int suppressionDepth = 0;
    private boolean dirtyDuringSuppression = false;

    /**
     * Only builds paths. No file is touched until initialize.
     */
    private ConfigManager() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        this.configDirectoryPath = configDir.resolve(CONFIG_DIRECTORY_NAME);
        this.statePath = this.configDirectoryPath.resolve(STATE_FILE_NAME);
        this.databasePath = configDir.resolve(DATABASE_FILE);
        this.legacyDatabasePath = configDir.resolve(LEGACY_DATABASE_FILE);
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public Path getConfigDirectory() {
        return configDirectoryPath;
    }

    /**
     * Loading must precede the factoryDefaults capture, and that capture must precede applying a
     * stored config, so the defaults reflect module state from before any saved config was
     * applied.
     */
    public void initialize() {
        if (initialized.get()) {
            return;
        }

        loadStorage();

        if (factoryDefaults == null) {
            factoryDefaults = ClientConfig.capture(ModuleRegistry.getAll());
        }

        String configName;
        ClientConfig configToApply;

        synchronized (this) {
            // With no stored configs, the current module state becomes a config named "Default"
            // and is made active.
            if (configs.isEmpty()) {
                configName = "Default";
                configToApply = ClientConfig.capture(ModuleRegistry.getAll());
                configs.put(configName, configToApply);
                configTimestamps.put(configName, System.currentTimeMillis());
                activeConfigName = configName;
            } else {
                // A state file may name a config whose file was damaged or removed, so the first
                // loaded name is used instead.
                if (activeConfigName == null || !configs.containsKey(activeConfigName)) {
                    activeConfigName = configs.keySet().iterator().next();
                }
                configName = activeConfigName;
                configToApply = configs.getOrDefault(activeConfigName, ClientConfig.capture(ModuleRegistry.getAll()));
            }
        }

        // Apply failures are only logged, so a bad stored config cannot stop initialized from
        // being set and the rest of the API from working.
        try {
            withSuppressedPersistence(() -> {
                configToApply.apply(ModuleRegistry.getAll());
                setActiveConfigInternal(configName);
            });
        } catch (ConfigException ex) {
            LOGGER.error("Failed to apply initial configuration '{}': {}", configName, ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            LOGGER.error("Failed to apply initial configuration '{}': {}", configName, ex.getMessage(), ex);
        }

        // Until this point ensureReady rejects the public operations, and notifyConfigChanged and
        // refreshJsonStorageFromDisk do nothing.
        initialized.set(true);
        dirty = false;
        // Writes storage even when nothing changed, which also creates the "Default" file on first
        // run.
        persistStorageSnapshot();
    }

    /**
     * Returns an unmodifiable copy in the map's insertion order, after disk contents have replaced
     * the in-memory set.
     */
    public List<String> getConfigNames() {
        refreshJsonStorageFromDisk();
        synchronized (this) {
            return List.copyOf(configs.keySet());
        }
    }

    public String getActiveConfigName() {
        refreshJsonStorageFromDisk();
        return activeConfigName;
    }

    /**
     * Looks the name up with exact case, unlike the operations that use resolveExistingName. It
     * returns null for unknown names and otherwise formats the time as day.month.year
     * hours:minutes in the system zone.
     */
    public String getConfigLastModified(String configName) {
        refreshJsonStorageFromDisk();
        synchronized (this) {
            Long timestamp = configTimestamps.get(configName);
            if (timestamp == null) {
                return null;
            }
            LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
            return dateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        }
    }

    /**
     * The new config is a snapshot of current module state and becomes active. Nothing is applied
     * because modules already hold those values, which is why dirty can be cleared.
     */
    public String createConfig(String name) throws ConfigException {
        ensureReady();
        refreshJsonStorageFromDisk();
        String sanitized = sanitizeName(name);
        ClientConfig snapshot = ClientConfig.capture(ModuleRegistry.getAll());
        long timestamp = System.currentTimeMillis();

        synchronized (this) {
            // Duplicates are checked case-insensitively because persistJsonDirectory compares file
            // names in lower case, so "Main" and "main" would share one file.
            if (configs.keySet().stream().anyMatch(existing -> existing.equalsIgnoreCase(sanitized))) {
                throw new ConfigException("Config '" + sanitized + "' already exists");
            }
            configs.put(sanitized, snapshot);
            configTimestamps.put(sanitized, timestamp);
            activeConfigName = sanitized;
        }

        dirty = false;
        persistStorageSnapshot();
        return sanitized;
    }

    /**
     * Refuses to delete the only config. If the active one is removed, the first remaining config
     * is applied.
     */
    public void removeConfig(String name) throws ConfigException {
        ensureReady();
        refreshJsonStorageFromDisk();
        String resolved = resolveExistingName(name);
        String nextConfigToLoad = null;

        synchronized (this) {
            if (configs.size() <= 1) {
                throw new ConfigException("Cannot delete the last config");
            }
            configs.remove(resolved);
            configTimestamps.remove(resolved);
            if (Objects.equals(activeConfigName, resolved)) {
                activeConfigName = configs.keySet().iterator().next();
                nextConfigToLoad = activeConfigName;
            }
        }

        // Persisting must happen before loadConfig. loadConfig rereads the directory first, and a
        // file still on disk would bring the deleted config back.
        persistStorageSnapshot();
        if (nextConfigToLoad != null) {
            loadConfig(nextConfigToLoad);
        }
    }

    /**
     * Resolves the name case-insensitively against configs freshly read from disk, then applies it
     * to all modules and marks it active under suppression.
     */
    public void loadConfig(String name) throws ConfigException {
        ensureReady();
        refreshJsonStorageFromDisk();
        String resolved = resolveExistingName(name);
        ClientConfig config;

        synchronized (this) {
            config = configs.get(resolved);
            if (config == null) {
                throw new ConfigException("Config '" + resolved + "' not found");
            }
        }

        withSuppressedPersistence(() -> {
            config.apply(ModuleRegistry.getAll());
            setActiveConfigInternal(resolved);
        });

        dirty = false;
        persistStorageSnapshot();
    }

    /**
     * Exports the stored snapshot of the active config, not live module state, so changes that
     * have not been saved are not included.
     */
    public String exportActiveConfig() throws ConfigException {
        ensureReady();
        String name;
        ClientConfig config;
        synchronized (this) {
            name = activeConfigName;
            if (name == null) {
                throw new ConfigException("No active config selected");
            }
            config = configs.get(name);
            if (config == null) {
                throw new ConfigException("Active config is corrupted");
            }
        }

        // The full name/data object is built first and then reduced to the compact share form.
        JsonObject exportObject = createExportObject(name, config);
        JsonObject compactShareObject = createCompactShareObject(name, exportObject.getAsJsonObject("data"));
        String json = GSON.toJson(compactShareObject);

        try {
            // The chain is compact JSON, UTF-8 bytes, deflate, URL-safe Base64 without padding,
            // then the V2 prefix. decodeImportPayload reverses it.
            byte[] compressed = compress(json.getBytes(StandardCharsets.UTF_8));
            String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(compressed);
            return SHARE_CODE_PREFIX_V2 + payload;
        } catch (IOException ex) {
            throw new ConfigException("Failed to build export code", ex);
        }
    }

    /**
     * Decodes a share code, stores it under a name that does not clash, applies it to all modules
     * and makes it active. It returns the final name, which may carry a " (n)" suffix.
     */
    public String importConfig(String encoded) throws ConfigException {
        ensureReady();
        refreshJsonStorageFromDisk();

        if (encoded == null || encoded.isBlank()) {
            throw new ConfigException("Clipboard is empty");
        }

        JsonObject root = decodeImportPayload(encoded.trim());
        if (!root.has("name") || !root.has("data") || !root.get("data").isJsonObject()) {
            throw new ConfigException("Invalid config structure");
        }

        // The embedded name goes through sanitizeName, so a code whose name is too long or holds
        // disallowed characters is rejected rather than renamed.
        String desiredName = sanitizeName(root.get("name").getAsString());
        ClientConfig config = ClientConfig.fromJson(root.getAsJsonObject("data"));
        String uniqueName = resolveUniqueName(desiredName);

        synchronized (this) {
            configs.put(uniqueName, config);
            configTimestamps.put(uniqueName, System.currentTimeMillis());
        }

        withSuppressedPersistence(() -> {
            config.apply(ModuleRegistry.getAll());
            setActiveConfigInternal(uniqueName);
        });

        dirty = false;
        persistStorageSnapshot();
        return uniqueName;
    }

    /**
     * Ignored before initialization. During suppression, the changes come from applying a config,
     * so they are not counted as unsaved.
     */
    public void notifyConfigChanged() {
        if (!initialized.get()) {
            return;
        }
        synchronized (this) {
            if (suppressionDepth > 0) {
                dirtyDuringSuppression = true;
                return;
            }
        }
        dirty = true;
    }

    /**
     * Applies the factory defaults and then captures the resulting module state into "Default", so
     * the stored snapshot holds what modules actually accepted. "Default" is created if absent,
     * overwritten if present, and made active.
     */
    public void resetToFactoryDefaults() throws ConfigException {
        ensureReady();
        refreshJsonStorageFromDisk();
        ClientConfig defaults = factoryDefaults;
        if (defaults == null) {
            throw new ConfigException("Factory defaults are unavailable");
        }

        withSuppressedPersistence(() -> {
            defaults.apply(ModuleRegistry.getAll());
            ClientConfig snapshot = ClientConfig.capture(ModuleRegistry.getAll());
            long timestamp = System.currentTimeMillis();
            synchronized (this) {
                configs.put("Default", snapshot);
                configTimestamps.put("Default", timestamp);
                activeConfigName = "Default";
            }
        });

        dirty = false;
        persistStorageSnapshot();
    }

    /**
     * Reads the name under the lock, and saveConfig then resolves it against the directory
     * contents it rereads.
     */
    public void saveActiveConfig() throws ConfigException {
        ensureReady();
        String activeName;
        synchronized (this) {
            activeName = activeConfigName;
        }
        if (activeName == null || activeName.isBlank()) {
            throw new ConfigException("No active config selected");
        }
        saveConfig(activeName);
    }

    /**
     * Overwrites an existing config with current module state and makes it active. Unknown names
     * raise ConfigException, since only createConfig adds new names.
     */
    public String saveConfig(String name) throws ConfigException {
        ensureReady();
        refreshJsonStorageFromDisk();
        String resolved = resolveExistingName(name);
        ClientConfig snapshot = ClientConfig.capture(ModuleRegistry.getAll());
        long timestamp = System.currentTimeMillis();

        synchronized (this) {
            configs.put(resolved, snapshot);
            configTimestamps.put(resolved, timestamp);
            activeConfigName = resolved;
        }

        dirty = false;
        persistStorageSnapshot();
        return resolved;
    }

    public boolean hasUnsavedChanges() {
        return dirty;
    }

    /**
     * Stores current module state into the active config. Any failure is logged, not thrown, so
     * shutdown continues. Before initialization nothing is written.
     */
    public void saveOnShutdown() {
        if (!initialized.get()) {
            return;
        }
        try {
            saveActiveConfig();
        } catch (ConfigException ex) {
            LOGGER.error("Failed to save active config during shutdown: {}", ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            LOGGER.error("Unexpected error while saving active config during shutdown", ex);
        }
    }

    private void ensureReady() throws ConfigException {
        if (!initialized.get()) {
            throw new ConfigException("Configuration system is not ready yet");
        }
    }

    /**
     * The depth is raised before BindingManager initialization and the task run, and the finally
     * block lowers it even when the task throws, so suppression cannot stay stuck on.
     */
    private void withSuppressedPersistence(ConfigTask task) throws ConfigException {
        beginSuppression();
        try {
            BindingManager.getInstance().initialize();
            task.run();
        } finally {
            endSuppression();
        }
    }

    private void beginSuppression() {
        synchronized (this) {
            suppressionDepth++;
        }
    }

    /**
     * Clamps at zero, so an unmatched end call cannot drive the counter negative.
     */
    private void endSuppression() {
        synchronized (this) {
            if (suppressionDepth <= 0) {
                suppressionDepth = 0;
                dirtyDuringSuppression = false;
                return;
            }
            suppressionDepth--;
            if (suppressionDepth == 0) {
                dirtyDuringSuppression = false;
            }
        }
    }

    private void setActiveConfigInternal(String name) {
        synchronized (this) {
            activeConfigName = name;
        }
    }

    /**
     * The JSON directory wins whenever it yields at least one readable config. A successful legacy
     * load is written out as JSON so later starts take the directory path. The legacy file itself
     * is left in place.
     */
    private void loadStorage() {
        if (loadFromJsonDirectory()) {
            return;
        }

        if (loadLegacyDatabase()) {
            persistStorageSnapshot();
        }
    }

    private boolean loadFromJsonDirectory() {
        StorageSnapshot snapshot = readJsonStorageSnapshot();
        if (snapshot == null || snapshot.configs().isEmpty()) {
            return false;
        }

        applyStorageSnapshot(snapshot);
        return true;
    }

    /**
     * Returns null when there is no JSON storage or the directory cannot be listed. A non-null
     * snapshot may still hold empty maps if every file was damaged.
     */
    private StorageSnapshot readJsonStorageSnapshot() {
        if (!hasJsonStorage()) {
            return null;
        }

        Map<String, ClientConfig> loaded = new LinkedHashMap<>();
        Map<String, Long> loadedTimestamps = new LinkedHashMap<>();
        // The state file is read before the scan, and the active name it holds is checked against
        // the loaded configs only later in applyStorageSnapshot.
        String loadedActive = readStateFile();

        try {
            // hasJsonStorage can be true because of the state file alone, so the directory may not
            // exist yet.
            Files.createDirectories(configDirectoryPath);
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(configDirectoryPath, "*" + CONFIG_FILE_EXTENSION)) {
                for (Path file : stream) {
                    String fileName = file.getFileName().toString();
                    if (STATE_FILE_NAME.equalsIgnoreCase(fileName)) {
                        continue;
                    }

                    try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        JsonElement element = JsonParser.parseReader(reader);
                        if (!element.isJsonObject()) {
                            throw new ConfigException("not a JSON object");
                        }

                        JsonObject object = element.getAsJsonObject();
                        if (!object.has("name") || !object.has("data") || !object.get("data").isJsonObject()) {
                            throw new ConfigException("invalid structure");
                        }

                        // The key comes from the "name" field, not the file name. If two files
                        // carry the same name, the one later in directory-stream order replaces
                        // the earlier one.
                        String name = sanitizeName(object.get("name").getAsString());
                        ClientConfig config = ClientConfig.fromJson(object.getAsJsonObject("data"));
                        // A non-numeric primitive makes getAsLong throw a RuntimeException, which
                        // sends the file to keepDamagedFile like any other structural error.
                        long timestamp = object.has("lastModified") && object.get("lastModified").isJsonPrimitive()
                            ? object.get("lastModified").getAsLong()
                            : readLastModifiedFallback(file);

                        loaded.put(name, config);
                        loadedTimestamps.put(name, timestamp);
                    } catch (ConfigException | IOException | RuntimeException ex) {
                        keepDamagedFile(file, ex);
                    }
                }
            }
        } catch (IOException ex) {
            LOGGER.error("Failed to read config directory '{}': {}", configDirectoryPath, ex.getMessage(), ex);
            return null;
        }

        return new StorageSnapshot(loaded, loadedTimestamps, loadedActive);
    }

    // Moves an unreadable config file out of the *.json files, which saving rewrites or deletes, and reports it.
    private void keepDamagedFile(Path file, Exception cause) {
        // REPLACE_EXISTING means an older ".damaged" copy under the same name is overwritten by
        // the newest failure.
        Path kept = file.resolveSibling(file.getFileName() + DAMAGED_FILE_SUFFIX);
        try {
            Files.move(file, kept, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.warn("Failed to load config file '{}': {}; kept as '{}'", file, cause.getMessage(), kept.getFileName());
        } catch (IOException ex) {
            LOGGER.error("Failed to load config file '{}': {}; could not move it aside: {}", file, cause.getMessage(), ex.getMessage());
        }
    }

    /**
     * Replaces both maps wholesale. The active name is taken from the snapshot's state file, else
     * the current one, else the first key, else null. For example, if the state names "PvP" but
     * PvP's file was set aside and "Main" is active and still loaded, "Main" stays active.
     */
    private void applyStorageSnapshot(StorageSnapshot snapshot) {
        synchronized (this) {
            String currentActive = this.activeConfigName;

            configs.clear();
            configs.putAll(snapshot.configs());

            configTimestamps.clear();
            configTimestamps.putAll(snapshot.timestamps());

            String snapshotActive = snapshot.activeConfigName();
            if (snapshotActive != null && configs.containsKey(snapshotActive)) {
                this.activeConfigName = snapshotActive;
            } else if (currentActive != null && configs.containsKey(currentActive)) {
                this.activeConfigName = currentActive;
            } else if (!configs.isEmpty()) {
                this.activeConfigName = configs.keySet().iterator().next();
            } else {
                this.activeConfigName = null;
            }
        }
    }

    /**
     * Expects a root object with a "configs" array of entries holding "name", a Base64 "data"
     * string of a JSON object, and an optional "lastModified", plus a top-level "activeConfig".
     * Bad entries are skipped one by one, and a whole-file parse failure leaves the maps
     * untouched.
     */
    private boolean loadLegacyDatabase() {
        Path sourcePath = resolveReadableLegacyDatabasePath();
        if (!Files.exists(sourcePath)) {
            return false;
        }

        Map<String, ClientConfig> loaded = new LinkedHashMap<>();
        Map<String, Long> loadedTimestamps = new LinkedHashMap<>();
        String loadedActive = null;

        try (BufferedReader reader = Files.newBufferedReader(sourcePath, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) {
                LOGGER.warn("Legacy configuration database is not a JSON object, ignoring");
                return false;
            }

            JsonObject root = element.getAsJsonObject();
            if (root.has("configs") && root.get("configs").isJsonArray()) {
                JsonArray array = root.getAsJsonArray("configs");
                for (JsonElement entry : array) {
                    if (!entry.isJsonObject()) {
                        continue;
                    }
                    JsonObject configObject = entry.getAsJsonObject();
                    if (!configObject.has("name") || !configObject.has("data")
                        || !configObject.get("name").isJsonPrimitive() || !configObject.get("data").isJsonPrimitive()) {
                        continue;
                    }
                    String name = configObject.get("name").getAsString();
                    String data = configObject.get("data").getAsString();
                    try {
                        byte[] decoded = Base64.getDecoder().decode(data);
                        String json = new String(decoded, StandardCharsets.UTF_8);
                        JsonElement configElement = JsonParser.parseString(json);
                        if (!configElement.isJsonObject()) {
                            LOGGER.warn("Skipping legacy config '{}' because decoded payload is not an object", name);
                            continue;
                        }
                        ClientConfig config = ClientConfig.fromJson(configElement.getAsJsonObject());
                        loaded.put(name, config);

                        // The legacy format may lack timestamps, so the load time is used.
                        long timestamp = configObject.has("lastModified") && configObject.get("lastModified").isJsonPrimitive()
                            ? configObject.get("lastModified").getAsLong()
                            : System.currentTimeMillis();
                        loadedTimestamps.put(name, timestamp);
                    } catch (IllegalArgumentException | JsonParseException | ConfigException ex) {
                        LOGGER.warn("Failed to decode legacy config '{}': {}", name, ex.getMessage());
                    }
                }
            }

            if (root.has("activeConfig") && root.get("activeConfig").isJsonPrimitive()) {
                loadedActive = root.get("activeConfig").getAsString();
            }
        } catch (IOException | JsonParseException ex) {
            LOGGER.error("Failed to read legacy configuration database from {}", sourcePath, ex);
            return false;
        }

        // The maps are replaced even when no entry loaded. The active name may name a missing
        // config, and persistStorageSnapshot then falls back to the first key.
        synchronized (this) {
            configs.clear();
            configs.putAll(loaded);
            configTimestamps.clear();
            configTimestamps.putAll(loadedTimestamps);
            activeConfigName = loadedActive;
        }

        return !loaded.isEmpty();
    }

    /**
     * Storage counts as present if the state file exists or the directory holds any *.json file
     * other than it. A listing error counts as no storage.
     */
    private boolean hasJsonStorage() {
        if (Files.exists(statePath)) {
            return true;
        }
        if (!Files.isDirectory(configDirectoryPath)) {
            return false;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(configDirectoryPath, "*" + CONFIG_FILE_EXTENSION)) {
            for (Path file : stream) {
                if (!STATE_FILE_NAME.equalsIgnoreCase(file.getFileName().toString())) {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Any missing, malformed or non-primitive value yields null. The name is not checked against
     * loaded configs here.
     */
    private String readStateFile() {
        if (!Files.exists(statePath)) {
            return null;
        }

        try (BufferedReader reader = Files.newBufferedReader(statePath, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject root = element.getAsJsonObject();
            if (!root.has("activeConfig") || !root.get("activeConfig").isJsonPrimitive()) {
                return null;
            }
            return root.get("activeConfig").getAsString();
        } catch (IOException | JsonParseException ex) {
            LOGGER.warn("Failed to read config state '{}': {}", statePath, ex.getMessage());
            return null;
        }
    }

    /**
     * Repairs a missing or unknown active name to the first key before writing. With no configs
     * nothing is written, so an empty set never wipes the directory.
     */
    private void persistStorageSnapshot() {
        String activeName;
        Map<String, ClientConfig> snapshotMap;
        Map<String, Long> timestampSnapshot;

        synchronized (this) {
            activeName = activeConfigName;
            if ((activeName == null || !configs.containsKey(activeName)) && !configs.isEmpty()) {
                activeName = configs.keySet().iterator().next();
                activeConfigName = activeName;
            }

            if (activeName == null) {
                return;
            }

            // Shallow copies are taken under the lock, so the file I/O below runs without holding
            // it.
            snapshotMap = new LinkedHashMap<>(configs);
            timestampSnapshot = new LinkedHashMap<>(configTimestamps);
        }

        persistJsonDirectory(snapshotMap, timestampSnapshot, activeName);
    }

    /**
     * Each config is written to "<name>.json" and then every other *.json except the state file is
     * deleted, which is how removed configs disappear from disk. The state file is written last.
     * An IOException stops the remaining steps and is only logged.
     */
    private void persistJsonDirectory(Map<String, ClientConfig> snapshot, Map<String, Long> timestampSnapshot, String activeName) {
        try {
            Files.createDirectories(configDirectoryPath);

            Set<String> expectedFileNames = new LinkedHashSet<>();
            for (Map.Entry<String, ClientConfig> entry : snapshot.entrySet()) {
                String configName = entry.getKey();
                Path configPath = configPathForName(configName);
                expectedFileNames.add(configPath.getFileName().toString().toLowerCase(Locale.ROOT));

                JsonObject configObject = new JsonObject();
                configObject.addProperty("name", configName);
                // If no timestamp was recorded, the time of writing is used.
                configObject.addProperty("lastModified", timestampSnapshot.getOrDefault(configName, System.currentTimeMillis()));
                configObject.add("data", entry.getValue().toJson());

                try (BufferedWriter writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                    GSON.toJson(configObject, writer);
                }
            }

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(configDirectoryPath, "*" + CONFIG_FILE_EXTENSION)) {
                for (Path file : stream) {
                    String fileName = file.getFileName().toString();
                    if (STATE_FILE_NAME.equalsIgnoreCase(fileName)) {
                        continue;
                    }
                    // The comparison is lower-cased, so "main.json" on disk counts as the file for
                    // "Main" and is not deleted.
                    if (!expectedFileNames.contains(fileName.toLowerCase(Locale.ROOT))) {
                        Files.deleteIfExists(file);
                    }
                }
            }

            JsonObject stateObject = new JsonObject();
            stateObject.addProperty("activeConfig", activeName);
            try (BufferedWriter writer = Files.newBufferedWriter(statePath, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(stateObject, writer);
            }
        } catch (IOException ex) {
            LOGGER.error("Failed to save configuration storage to {}", configDirectoryPath, ex);
        }
    }

    /**
     * Tries the V2 prefix, then V1, then plain standard-alphabet Base64 with no prefix. V1 carries
     * the full name/data object directly, while V2 carries the compact form that must be expanded.
     */
    private JsonObject decodeImportPayload(String encoded) throws ConfigException {
        String trimmed = encoded.trim();
        try {
            if (trimmed.regionMatches(true, 0, SHARE_CODE_PREFIX_V2, 0, SHARE_CODE_PREFIX_V2.length())) {
                String payload = trimmed.substring(SHARE_CODE_PREFIX_V2.length());
                byte[] compressed = Base64.getUrlDecoder().decode(payload);
                String json = new String(decompress(compressed), StandardCharsets.UTF_8);
                JsonElement element = JsonParser.parseString(json);
                if (!element.isJsonObject()) {
                    throw new ConfigException("Invalid config format");
                }
                return expandCompactShareObject(element.getAsJsonObject());
            }
            if (trimmed.regionMatches(true, 0, SHARE_CODE_PREFIX_V1, 0, SHARE_CODE_PREFIX_V1.length())) {
                String payload = trimmed.substring(SHARE_CODE_PREFIX_V1.length());
                byte[] compressed = Base64.getUrlDecoder().decode(payload);
                String json = new String(decompress(compressed), StandardCharsets.UTF_8);
                JsonElement element = JsonParser.parseString(json);
                if (!element.isJsonObject()) {
                    throw new ConfigException("Invalid config format");
                }
                return element.getAsJsonObject();
            }

            byte[] decoded = Base64.getDecoder().decode(trimmed);
            String json = new String(decoded, StandardCharsets.UTF_8);
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                throw new ConfigException("Invalid config format");
            }
            return element.getAsJsonObject();
        } catch (IllegalArgumentException | IOException | JsonParseException ex) {
            throw new ConfigException("Failed to decode config", ex);
        }
    }

    /**
     * Uses the same name/data shape as the config files, without "lastModified".
     */
    private static JsonObject createExportObject(String name, ClientConfig config) {
        JsonObject root = new JsonObject();
        root.addProperty("name", name);
        root.add("data", config.toJson());
        return root;
    }

    /**
     * Keeps only each module's enabled flag and each setting's "value" and drops every other
     * field. For example, {"modules":{"Fly":{"enabled":true,"settings":{"Speed":{"value":2}}}}}
     * becomes {"n":name,"m":{"Fly":{"e":true,"s":{"Speed":2}}}}.
     */
    private static JsonObject createCompactShareObject(String name, JsonObject fullData) {
        JsonObject root = new JsonObject();
        root.addProperty("n", name);

        JsonObject compactModules = new JsonObject();
        JsonObject fullModules = fullData.getAsJsonObject("modules");
        if (fullModules != null) {
            for (Map.Entry<String, JsonElement> moduleEntry : fullModules.entrySet()) {
                if (!moduleEntry.getValue().isJsonObject()) {
                    continue;
                }

                JsonObject fullModule = moduleEntry.getValue().getAsJsonObject();
                JsonObject compactModule = new JsonObject();

                if (fullModule.has("enabled")) {
                    compactModule.add("e", fullModule.get("enabled"));
                }

                JsonObject compactSettings = new JsonObject();
                JsonObject fullSettings = fullModule.getAsJsonObject("settings");
                if (fullSettings != null) {
                    for (Map.Entry<String, JsonElement> settingEntry : fullSettings.entrySet()) {
                        if (!settingEntry.getValue().isJsonObject()) {
                            continue;
                        }

                        JsonObject settingObject = settingEntry.getValue().getAsJsonObject();
                        if (!settingObject.has("value")) {
                            continue;
                        }

                        compactSettings.add(settingEntry.getKey(), settingObject.get("value"));
                    }
                }

                // An "s" object is added even when a module has no settings, so every exported
                // module carries both keys only when "enabled" was present.
                compactModule.add("s", compactSettings);
                compactModules.add(moduleEntry.getKey(), compactModule);
            }
        }

        root.add("m", compactModules);
        return root;
    }

    /**
     * Starts from a capture of live module state, so anything the code does not mention keeps its
     * current value. Modules or settings unknown locally are skipped, values are copied without
     * type checks here, and ClientConfig.fromJson interprets them afterward.
     */
    private static JsonObject expandCompactShareObject(JsonObject compactObject) throws ConfigException {
        if (!compactObject.has("m") || !compactObject.get("m").isJsonObject()) {
            throw new ConfigException("Invalid compact config structure");
        }

        // A missing or non-primitive name falls back to "Imported", which importConfig then
        // sanitizes and makes unique.
        String importedName = compactObject.has("n") && compactObject.get("n").isJsonPrimitive()
            ? compactObject.get("n").getAsString()
            : "Imported";

        JsonObject baseData = ClientConfig.capture(ModuleRegistry.getAll()).toJson();
        JsonObject baseModules = baseData.getAsJsonObject("modules");
        JsonObject compactModules = compactObject.getAsJsonObject("m");

        for (Map.Entry<String, JsonElement> moduleEntry : compactModules.entrySet()) {
            if (!moduleEntry.getValue().isJsonObject()) {
                continue;
            }

            JsonObject baseModule = baseModules.getAsJsonObject(moduleEntry.getKey());
            if (baseModule == null) {
                continue;
            }

            JsonObject compactModule = moduleEntry.getValue().getAsJsonObject();
            if (compactModule.has("e")) {
                baseModule.add("enabled", compactModule.get("e"));
            }

            JsonObject compactSettings = compactModule.getAsJsonObject("s");
            JsonObject baseSettings = baseModule.getAsJsonObject("settings");
            if (compactSettings == null || baseSettings == null) {
                continue;
            }

            for (Map.Entry<String, JsonElement> settingEntry : compactSettings.entrySet()) {
                JsonObject baseSetting = baseSettings.getAsJsonObject(settingEntry.getKey());
                if (baseSetting == null) {
                    continue;
                }
                baseSetting.add("value", settingEntry.getValue());
            }
        }

        JsonObject expanded = new JsonObject();
        expanded.addProperty("name", importedName);
        expanded.add("data", baseData);
        return expanded;
    }

    /**
     * Closing the deflater stream before toByteArray finishes the deflate output. Reading the
     * buffer inside the try block would miss the trailing bytes.
     */
    private static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try (DeflaterOutputStream output = new DeflaterOutputStream(byteStream)) {
            output.write(data);
        }
        return byteStream.toByteArray();
    }

    /**
     * Inflates until the end of the stream and throws IOException on corrupt data.
     */
    private static byte[] decompress(byte[] data) throws IOException {
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
             InflaterInputStream input = new InflaterInputStream(byteStream);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            input.transferTo(output);
            return output.toByteArray();
        }
    }

    /**
     * The file's modification time is used, or the current time if it cannot be read.
     */
    private long readLastModifiedFallback(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return System.currentTimeMillis();
        }
    }

    /**
     * If neither file exists, the non-existent first path is returned, and the caller's existence
     * check then reports no legacy data.
     */
    private Path resolveReadableLegacyDatabasePath() {
        if (Files.exists(databasePath)) {
            return databasePath;
        }
        if (Files.exists(legacyDatabasePath)) {
            return legacyDatabasePath;
        }
        return databasePath;
    }

    /**
     * The config name is used directly as the file name. sanitizeName limits names to letters,
     * digits, space characters and - _ . ( ), so path separators are rejected on every sanitized
     * path.
     */
    private Path configPathForName(String name) {
        return configDirectoryPath.resolve(name + CONFIG_FILE_EXTENSION);
    }

    /**
     * Does nothing before initialization. Afterward, disk contents replace the in-memory set
     * whenever the directory yields at least one readable config, and otherwise memory is kept.
     * Reading can also move damaged files aside.
     */
    private void refreshJsonStorageFromDisk() {
        if (!initialized.get()) {
            return;
        }

        StorageSnapshot snapshot = readJsonStorageSnapshot();
        if (snapshot == null || snapshot.configs().isEmpty()) {
            return;
        }

        applyStorageSnapshot(snapshot);
    }

    /**
     * Returns the trimmed name after rejecting empty names, names over the length limit, the state
     * file name with or without ".json", and any character outside the allowed set. Iterating by
     * code point judges a supplementary character as a whole, though the length limit counts
     * UTF-16 units.
     */
    private String sanitizeName(String name) throws ConfigException {
        if (name == null) {
            throw new ConfigException("Config name cannot be empty");
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            throw new ConfigException("Config name cannot be empty");
        }
        if (trimmed.length() > MAX_NAME_LENGTH) {
            throw new ConfigException("Config name must not be longer than " + MAX_NAME_LENGTH + " characters");
        }
        if (trimmed.equalsIgnoreCase(stripJsonExtension(STATE_FILE_NAME)) || trimmed.equalsIgnoreCase(STATE_FILE_NAME)) {
            throw new ConfigException("Config name is reserved");
        }
        for (int offset = 0; offset < trimmed.length(); ) {
            int codePoint = trimmed.codePointAt(offset);
            if (!Character.isLetterOrDigit(codePoint)
                && !Character.isSpaceChar(codePoint)
                && codePoint != '-'
                && codePoint != '_'
                && codePoint != '.'
                && codePoint != '('
                && codePoint != ')') {
                throw new ConfigException("Invalid character '" + new String(Character.toChars(codePoint)) + "' in name");
            }
            offset += Character.charCount(codePoint);
        }
        return trimmed;
    }

    /**
     * Case-insensitive lookup that returns the stored spelling. For example, "main" resolves to
     * "Main" if that key exists. No sanitizing is applied, so only existing names can succeed.
     */
    private String resolveExistingName(String name) throws ConfigException {
        if (name == null) {
            throw new ConfigException("Specify config name");
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            throw new ConfigException("Specify config name");
        }

        synchronized (this) {
            for (String existing : configs.keySet()) {
                if (existing.equalsIgnoreCase(trimmed)) {
                    return existing;
                }
            }
        }

        throw new ConfigException("Config '" + trimmed + "' not found");
    }

    /**
     * Appends " (1)", " (2)" and so on, truncating the original base each time. For example, with
     * "Config" and "Config (1)" taken, the result is "Config (2)". A 32-char base with " (1)"
     * keeps its first 28 chars.
     */
    private String resolveUniqueName(String baseName) throws ConfigException {
        String sanitizedBase = sanitizeName(baseName);
        String candidate = sanitizedBase;
        int index = 1;

        while (true) {
            synchronized (this) {
                boolean exists = false;
                for (String existing : configs.keySet()) {
                    if (existing.equalsIgnoreCase(candidate)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    return candidate;
                }
            }
            String suffix = " (" + index++ + ")";
            candidate = sanitizedBase.substring(0, Math.min(sanitizedBase.length(), MAX_NAME_LENGTH - suffix.length())) + suffix;
        }
    }

    /**
     * The suffix match is case-sensitive, and null is passed through.
     */
    private static String stripJsonExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        if (fileName.endsWith(CONFIG_FILE_EXTENSION)) {
            return fileName.substring(0, fileName.length() - CONFIG_FILE_EXTENSION.length());
        }
        return fileName;
    }

    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    private interface ConfigTask {
        void run() throws ConfigException;
    }

    @Environment(EnvType.CLIENT)
    private record StorageSnapshot(Map<String, ClientConfig> configs, Map<String, Long> timestamps, String activeConfigName) {
    }
}
