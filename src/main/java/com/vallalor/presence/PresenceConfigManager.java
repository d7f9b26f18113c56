/*
 * Supplies the presence config, whose only setting is the base URL. Sources are checked in this
 * order: a system property, then an environment variable, then a JSON file in the config
 * directory, and finally a JSON resource bundled with the mod. getConfig loads the bundled
 * defaults once, and on every call re-reads the file only if its modification time has changed, so
 * edits take effect without a restart. Read and parse failures fall back to the bundled defaults.
 */
package com.vallalor.presence;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Environment(EnvType.CLIENT)
public final class PresenceConfigManager {
    private static final Logger LOGGER = LogManager.getLogger("AnomaPresenceConfig");
    private static final PresenceConfigManager INSTANCE = new PresenceConfigManager();
    private static final String DEFAULTS_RESOURCE_PATH = "/anoma/presence-defaults.json";

    private final Path filePath;
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private volatile PresenceConfig config = PresenceConfig.defaults();
    /**
     * Long.MIN_VALUE stands for a missing file. A file that never existed therefore causes no
     * reload after initialize, while deleting an existing file switches back to the bundled
     * defaults.
     */
    private volatile long lastModified = Long.MIN_VALUE;

    private PresenceConfigManager() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        this.filePath = configDir.resolve("anoma").resolve("presence-client.json");
    }

    public static PresenceConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * The file check runs first so lastModified stays current. The override is then read on every
     * call and wins over both file and bundled values; a blank property falls through to the
     * environment variable.
     */
    public PresenceConfig getConfig() {
        initialize();
        reloadIfChanged();

        String override = System.getProperty("anoma.presence.base-url");
        if (override == null || override.isBlank()) {
            override = System.getenv("ANOMA_PRESENCE_BASE_URL");
        }
        if (override != null && !override.isBlank()) {
            return new PresenceConfig(override);
        }

        return this.config;
    }

    private void initialize() {
        if (this.initialized.compareAndSet(false, true)) {
            this.config = loadBundledDefaults();
            reloadIfChanged();
        }
    }

    /**
     * The new modification time is stored before parsing, so a file that fails to parse is logged
     * once and not re-read until it changes again.
     */
    private void reloadIfChanged() {
        try {
            long modified = Files.exists(this.filePath)
                ? Files.getLastModifiedTime(this.filePath).toMillis()
                : Long.MIN_VALUE;
            if (modified == this.lastModified) {
                return;
            }

            this.lastModified = modified;
            if (!Files.exists(this.filePath)) {
                this.config = loadBundledDefaults();
                return;
            }

            try (BufferedReader reader = Files.newBufferedReader(this.filePath, StandardCharsets.UTF_8)) {
                this.config = parseConfig(reader);
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load presence config override from {}, falling back to bundled defaults", this.filePath, exception);
            this.config = loadBundledDefaults();
        }
    }

    /**
     * Reads the JSON resource from the classpath. When it is missing or unreadable the result is
     * PresenceConfig.defaults(), and a log message says presence will stay disabled.
     */
    private PresenceConfig loadBundledDefaults() {
        try (InputStream inputStream = PresenceConfigManager.class.getResourceAsStream(DEFAULTS_RESOURCE_PATH)) {
            if (inputStream == null) {
                LOGGER.warn("Bundled presence defaults {} are missing, presence will stay disabled", DEFAULTS_RESOURCE_PATH);
                return PresenceConfig.defaults();
            }

            try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                return parseConfig(reader);
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load bundled presence defaults from {}", DEFAULTS_RESOURCE_PATH, exception);
            return PresenceConfig.defaults();
        }
    }

    /**
     * Takes baseUrl from the top-level object, or the empty string when the key is absent. A root
     * that is not an object throws, and both callers catch that as RuntimeException.
     */
    private static PresenceConfig parseConfig(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        String baseUrl = root.has("baseUrl") ? root.get("baseUrl").getAsString() : "";
        return new PresenceConfig(baseUrl);
    }
}
