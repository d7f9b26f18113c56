// Part of Anoma's stand-in host: stands in for Fabric Loader's implementation (net.fabricmc.loader.impl.FabricLoaderImpl),
// reading fabric.mod.json files from the class path.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** The one {@link FabricLoader} of the stand-in host. */
public final class FabricLoaderImpl implements FabricLoader {

    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /** The resource every mod ships at its root. */
    public static final String MOD_JSON = "fabric.mod.json";

    private volatile List<Mod> mods;

    private FabricLoaderImpl() {
    }

    @Override
    public Path getGameDir() {
        String dir = System.getProperty("fabric.gameDir");
        Path path = dir == null || dir.isEmpty() ? Paths.get("") : Paths.get(dir);
        return path.toAbsolutePath().normalize();
    }

    @Override
    public Path getConfigDir() {
        Path config = getGameDir().resolve("config");
        try {
            Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot create config directory " + config, e);
        }
        return config;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        for (Mod mod : mods()) {
            if (mod.id.equals(id)) {
                return Optional.of(mod);
            }
        }
        return Optional.empty();
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableList(mods());
    }

    @Override
    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    @Override
    public EnvType getEnvironmentType() {
        return EnvType.CLIENT;
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return false;
    }

    @Override
    public List<String> getEntrypointClassNames(String key) {
        List<String> names = new ArrayList<>();
        for (Mod mod : mods()) {
            names.addAll(mod.entrypoints.getOrDefault(key, List.of()));
        }
        return Collections.unmodifiableList(names);
    }

    @Override
    public List<String> getMixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (Mod mod : mods()) {
            configs.addAll(mod.mixinConfigs);
        }
        return Collections.unmodifiableList(configs);
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> instances = new ArrayList<>();
        for (String name : getEntrypointClassNames(key)) {
            try {
                // The "adapter" of an object entry is ignored: every name is loaded as a class and
                // built with its no-argument constructor, whereas Fabric Loader hands it to the
                // named language adapter and also accepts "Class::member" references, which here
                // reach Class.forName unchanged and fail.
                Class<?> cls = Class.forName(name, true, ClassLoader.getSystemClassLoader());
                instances.add(type.cast(cls.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("cannot create entrypoint '" + key + "' " + name, e);
            }
        }
        return Collections.unmodifiableList(instances);
    }

    private List<Mod> mods() {
        List<Mod> found = mods;
        if (found == null) {
            synchronized (this) {
                found = mods;
                if (found == null) {
                    found = discover();
                    mods = found;
                }
            }
        }
        return found;
    }

    private static List<Mod> discover() {
        Map<String, Mod> byId = new LinkedHashMap<>();
        try {
            // Only fabric.mod.json files on the class path count, so built-in mods such as
            // minecraft, java and fabricloader, which Fabric Loader always lists, are absent here
            // and isModLoaded gives false for them.
            Enumeration<URL> urls = ClassLoader.getSystemResources(MOD_JSON);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Mod mod = read(url);
                // A later fabric.mod.json with an id already seen is dropped silently, the first
                // on the class path winning, whereas Fabric Loader stops with a duplicate-mod
                // error.
                byId.putIfAbsent(mod.id, mod);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot list " + MOD_JSON + " resources", e);
        }
        return List.copyOf(byId.values());
    }

    private static Mod read(URL url) {
        JsonObject json;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("cannot read " + url, e);
        }
        String id = string(json, "id");
        if (id == null) {
            throw new IllegalStateException(url + " has no \"id\"");
        }
        String version = string(json, "version");
        String name = string(json, "name");

        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        JsonElement eps = json.get("entrypoints");
        if (eps != null && eps.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : eps.getAsJsonObject().entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement entry : array(e.getValue())) {
                    // "com.x.Y" or {"adapter": "...", "value": "com.x.Y"}
                    String value = entry.isJsonObject() ? string(entry.getAsJsonObject(), "value") : entry.getAsString();
                    if (value != null) {
                        classes.add(value);
                    }
                }
                entrypoints.put(e.getKey(), List.copyOf(classes));
            }
        }

        List<String> mixins = new ArrayList<>();
        for (JsonElement entry : array(json.get("mixins"))) {
            // "x.mixins.json" or {"config": "x.mixins.json", "environment": "client"}
            if (entry.isJsonObject()) {
                JsonObject o = entry.getAsJsonObject();
                String env = string(o, "environment");
                String config = string(o, "config");
                if (config != null && !"server".equals(env)) {
                    mixins.add(config);
                }
            } else {
                mixins.add(entry.getAsString());
            }
        }
        return new Mod(id, new StringVersion(version == null ? "" : version), name == null ? id : name,
                Map.copyOf(entrypoints), List.copyOf(mixins));
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonArray array(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return new JsonArray();
        }
        if (e.isJsonArray()) {
            return e.getAsJsonArray();
        }
        JsonArray single = new JsonArray();
        single.add(e);
        return single;
    }

    /** One fabric.mod.json. */
    private static final class Mod implements ModContainer, ModMetadata {
        final String id;
        final Version version;
        final String name;
        final Map<String, List<String>> entrypoints;
        final List<String> mixinConfigs;

        Mod(String id, Version version, String name, Map<String, List<String>> entrypoints, List<String> mixinConfigs) {
            this.id = id;
            this.version = version;
            this.name = name;
            this.entrypoints = entrypoints;
            this.mixinConfigs = mixinConfigs;
        }

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return version;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return id + " " + version;
        }
    }

    /** A version kept as written. */
    private record StringVersion(String value) implements Version {
        @Override
        public String getFriendlyString() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
