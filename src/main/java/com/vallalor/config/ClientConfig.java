/*
 * Holds an immutable snapshot of the client configuration: each module's enabled state, key
 * binding, setting values and setting binds, a flat list of setting bindings, and the layout of
 * draggable elements. A snapshot is built either by capture, which reads live modules and the
 * binding and draggable managers, or by fromJson, which parses a JSON tree. It leaves either by
 * toJson or by apply, which pushes it into live objects. apply clears every binding first, applies
 * each module snapshot, then registers flat bindings for modules that had no binds of their own,
 * then loads draggable layouts, and changes enabled states last. Malformed module or binding data
 * raises ConfigException, while unknown modules, unknown settings in a value map and invalid
 * draggables are logged and skipped.
 */
package com.vallalor.config;

import com.vallalor.module.Module;
import com.vallalor.module.ModuleNameAliases;
import com.vallalor.module.bind.BindingManager;
import com.vallalor.module.bind.BindingMode;
import com.vallalor.module.bind.SettingBinding;
import com.vallalor.module.misc.NameProtectModule;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.CrosshairGridSetting;
import com.vallalor.module.setting.SelectableSetting;
import com.vallalor.module.setting.SequenceSetting;
import com.vallalor.module.setting.Setting;
import com.vallalor.module.setting.SettingNameAliases;
import com.vallalor.module.setting.SettingType;
import com.vallalor.ui.draggable.DraggableManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * Snapshot of the client configuration.
 */
@Environment(EnvType.CLIENT)
public final class ClientConfig {
    private static final Logger LOGGER = LogManager.getLogger("AnomaConfig");
    /**
     * Lowercase module names matched case-insensitively by isLegacyRemovedModule; a match only
     * silences the unknown-module warning, and the entry is still skipped.
     */
    private static final Set<String> LEGACY_REMOVED_MODULES = Set.of(
        "fog blur",
        "particles",
        "kagune",
        "jump circle",
        "gps",
        "crosshair",
        "no glow",
        "no nametag",
        "no pumpkin blur",
        "hand view",
        "funtime helper",
        "entity framebuffer test",
        "render quality",
        "equipment status",
        "module list",
        "inventory hud",
        "hud blur lab"
    );

    /**
     * Keyed by the module name as stored, which apply resolves through ModuleNameAliases;
     * insertion order is kept so toJson writes modules in the order they were captured or read.
     */
    private final Map<String, ModuleSnapshot> modules;
    /**
     * Flat bindings written under "bindings"; apply uses an entry only when its module's snapshot
     * carried no setting binds of its own.
     */
    private final List<BindingManager.BindingConfigEntry> settingBindings;
    /**
     * Draggable layouts keyed by id; ids are trimmed only when applied.
     */
    private final Map<String, DraggableSnapshot> draggables;

    /**
     * Copies every collection so later changes to the caller's maps or list do not reach the
     * snapshot; LinkedHashMap keeps key order, and List.copyOf rejects null elements with a
     * NullPointerException.
     */
    private ClientConfig(Map<String, ModuleSnapshot> modules, List<BindingManager.BindingConfigEntry> settingBindings,
                         Map<String, DraggableSnapshot> draggables) {
        this.modules = Collections.unmodifiableMap(new LinkedHashMap<>(modules));
        this.settingBindings = List.copyOf(settingBindings);
        this.draggables = Collections.unmodifiableMap(new LinkedHashMap<>(draggables));
    }

    /**
     * Writes the three sections "modules", "bindings" and "draggables" every time, even when
     * empty, in the shape fromJson reads back.
     */
    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        JsonObject modulesObject = new JsonObject();
        for (Map.Entry<String, ModuleSnapshot> entry : modules.entrySet()) {
            modulesObject.add(entry.getKey(), entry.getValue().toJson());
        }
        root.add("modules", modulesObject);
        JsonArray bindingArray = new JsonArray();
        for (BindingManager.BindingConfigEntry entry : settingBindings) {
            bindingArray.add(entry.toJson());
        }
        root.add("bindings", bindingArray);
        JsonObject draggableObject = new JsonObject();
        for (Map.Entry<String, DraggableSnapshot> entry : draggables.entrySet()) {
            draggableObject.add(entry.getKey(), entry.getValue().toJson());
        }
        root.add("draggables", draggableObject);
        return root;
    }

    /**
     * Only the modules section is required. A module entry that is not an object is skipped, but a
     * module object that fails to parse aborts the whole load; the bindings and draggables
     * sections may be missing or of the wrong kind and then yield empty collections.
     */
    public static ClientConfig fromJson(JsonObject object) throws ConfigException {
        Objects.requireNonNull(object, "object");
        JsonElement modulesElement = object.get("modules");
        if (modulesElement == null || !modulesElement.isJsonObject()) {
            throw new ConfigException("Config corrupted: missing modules section");
        }

        JsonObject modulesObject = modulesElement.getAsJsonObject();
        Map<String, ModuleSnapshot> snapshots = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : modulesObject.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                LOGGER.warn("Skipping malformed module entry '{}' in config", entry.getKey());
                continue;
            }
            try {
                snapshots.put(entry.getKey(), ModuleSnapshot.fromJson(entry.getKey(), entry.getValue().getAsJsonObject()));
            } catch (ConfigException ex) {
                LOGGER.error("Invalid module snapshot for '{}': {}", entry.getKey(), ex.getMessage());
                // Rethrown after logging so the caller sees which load failed; no partial config
                // is returned.
                throw ex;
            }
        }

        List<BindingManager.BindingConfigEntry> bindings = new ArrayList<>();
        JsonElement bindingsElement = object.get("bindings");
        if (bindingsElement != null && bindingsElement.isJsonArray()) {
            for (JsonElement element : bindingsElement.getAsJsonArray()) {
                // Non-object binding entries are dropped silently, unlike module entries which get
                // a warning.
                if (!element.isJsonObject()) {
                    continue;
                }
                try {
                    bindings.add(BindingManager.BindingConfigEntry.fromJson(element.getAsJsonObject()));
                } catch (RuntimeException ex) {
                    LOGGER.error("Malformed setting binding entry in config: {}", ex.getMessage());
                    throw new ConfigException("Malformed setting binding entry", ex);
                }
            }
        }

        Map<String, DraggableSnapshot> draggables = new LinkedHashMap<>();
        JsonElement draggablesElement = object.get("draggables");
        if (draggablesElement != null && draggablesElement.isJsonObject()) {
            JsonObject draggableObject = draggablesElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : draggableObject.entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    LOGGER.warn("Skipping malformed draggable entry '{}' in config", entry.getKey());
                    continue;
                }
                try {
                    draggables.put(entry.getKey(),
                        DraggableSnapshot.fromJson(entry.getKey(), entry.getValue().getAsJsonObject()));
                } catch (ConfigException ex) {
                    LOGGER.warn("Skipping invalid draggable '{}' in config: {}", entry.getKey(), ex.getMessage());
                }
            }
        }

        return new ClientConfig(snapshots, bindings, draggables);
    }

    /**
     * Modules are sorted case-insensitively by name so the written order is stable, e.g. "beta",
     * "Alpha" become "Alpha", "beta". The binding export is taken once before the loop and shared
     * by every module snapshot.
     */
    public static ClientConfig capture(Collection<Module> modules) {
        Objects.requireNonNull(modules, "modules");
        List<Module> sorted = new ArrayList<>(modules);
        sorted.sort(Comparator.comparing(Module::getName, String.CASE_INSENSITIVE_ORDER));
        Map<String, ModuleSnapshot> snapshots = new LinkedHashMap<>();
        BindingManager manager = BindingManager.getInstance();
        BindingManager.BindingExport bindingExport = manager.exportBindings();
        for (Module module : sorted) {
            snapshots.put(module.getName(), ModuleSnapshot.capture(module, bindingExport));
        }
        // Flat bindings are captured alongside the per-module binds, so the written file carries
        // both forms.
        List<BindingManager.BindingConfigEntry> bindings = manager.captureConfigEntries();
        Map<String, DraggableSnapshot> draggableSnapshots = captureDraggables();
        return new ClientConfig(snapshots, bindings, draggableSnapshots);
    }

    /**
     * Turns the manager's persisted layouts into snapshots. Null layouts are skipped, and a layout
     * with a non-finite value makes the snapshot constructor throw IllegalArgumentException, which
     * is logged so the other layouts are still captured.
     */
    private static Map<String, DraggableSnapshot> captureDraggables() {
        DraggableManager draggableManager = DraggableManager.getInstance();
        Map<String, DraggableSnapshot> captured = new LinkedHashMap<>();
        for (Map.Entry<String, DraggableManager.PersistedLayout> entry : draggableManager.snapshotPersistedLayouts().entrySet()) {
            DraggableManager.PersistedLayout layout = entry.getValue();
            if (layout == null) {
                continue;
            }
            try {
                captured.put(entry.getKey(), DraggableSnapshot.fromPersistedLayout(layout));
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("Skipping draggable '{}' during capture: {}", entry.getKey(), ex.getMessage());
            }
        }
        return captured;
    }

    /**
     * Runs the steps in a fixed order: clear all bindings, apply each module snapshot, register
     * flat bindings, load draggable layouts, then set enabled states. If a step throws, modules
     * applied before it stay applied and no enabled state is changed.
     */
    public void apply(Collection<Module> modules) throws ConfigException {
        Objects.requireNonNull(modules, "modules");
        // Keyed by exact module name; if two modules share a name the later one wins.
        Map<String, Module> moduleLookup = new LinkedHashMap<>();
        // Enabled states are gathered here and only set at the end, after settings and bindings
        // are in place.
        Map<Module, Boolean> desiredStates = new LinkedHashMap<>();
        for (Module module : modules) {
            moduleLookup.put(module.getName(), module);
        }

        BindingManager bindingManager = BindingManager.getInstance();
        // Clearing first means any binding not present in this config is gone after apply.
        bindingManager.clearAllBindings();

        Set<String> modulesWithSnapshots = new LinkedHashSet<>();
        for (Map.Entry<String, ModuleSnapshot> entry : this.modules.entrySet()) {
            // The stored key goes through the alias table so an entry saved under an older name
            // still finds its module; the legacy check below uses the raw key.
            String moduleName = ModuleNameAliases.resolve(entry.getKey());
            Module module = moduleLookup.get(moduleName);
            if (module == null) {
                if (!isLegacyRemovedModule(entry.getKey())) {
                    LOGGER.warn("Unknown module '{}' in configuration, skipping", entry.getKey());
                }
                continue;
            }
            ModuleSnapshot snapshot = entry.getValue();
            // Records modules whose snapshot brought its own setting binds; applyLegacyBindings
            // skips flat entries for them so nothing is registered twice. A snapshot with an empty
            // bind list does not block flat entries.
            if (!snapshot.settingBinds().isEmpty()) {
                modulesWithSnapshots.add(moduleName);
            }
            try {
                snapshot.apply(module, bindingManager);
                // Stored only after the snapshot applied without error.
                desiredStates.put(module, snapshot.enabled());
            } catch (ConfigException ex) {
                LOGGER.error("Failed to apply module '{}' configuration: {}", module.getName(), ex.getMessage());
                throw ex;
            }
        }

        applyLegacyBindings(bindingManager, moduleLookup, modulesWithSnapshots);
        applyDraggablePositions();
        applyModuleStates(desiredStates);
    }

    private void applyModuleStates(Map<Module, Boolean> desiredStates) {
        for (Map.Entry<Module, Boolean> entry : desiredStates.entrySet()) {
            Module module = entry.getKey();
            // Boolean.TRUE.equals turns a null value into false.
            boolean desiredState = Boolean.TRUE.equals(entry.getValue());
            // setEnabled is called only when the state actually changes, so modules already in the
            // desired state get no call.
            if (module.isEnabled() == desiredState) {
                continue;
            }
            module.setEnabled(desiredState);
        }
    }

    /**
     * Registers each flat binding whose module had no binds in its snapshot. Module and setting
     * names are resolved through the alias tables; an unknown module or setting is logged and
     * skipped, while an invalid definition or a target the manager rejects throws ConfigException.
     */
    private void applyLegacyBindings(BindingManager bindingManager,
                                     Map<String, Module> moduleLookup,
                                     Set<String> modulesWithSnapshots) throws ConfigException {
        for (BindingManager.BindingConfigEntry entry : settingBindings) {
            String moduleName = ModuleNameAliases.resolve(entry.moduleName());
            if (modulesWithSnapshots.contains(moduleName)) {
                continue;
            }
            Module module = moduleLookup.get(moduleName);
            if (module == null) {
                if (!isLegacyRemovedModule(entry.moduleName())) {
                    LOGGER.warn("Legacy binding references unknown module '{}', skipping", entry.moduleName());
                }
                continue;
            }
            // The alias is applied before lookup here, whereas resolveModuleSetting tries the raw
            // name first.
            String settingName = SettingNameAliases.resolve(moduleName, entry.settingName());
            Setting<?> setting;
            try {
                setting = module.getSetting(settingName);
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("Legacy binding references unknown setting '{}::{}', skipping", entry.moduleName(), entry.settingName());
                continue;
            }
            SettingBindSnapshot snapshot;
            try {
                // A blank setting name makes the constructor throw IllegalArgumentException,
                // turned here into a ConfigException.
                snapshot = new SettingBindSnapshot(settingName, entry.settingType(), entry.mode(), entry.keyCode(), entry.targetValue());
            } catch (IllegalArgumentException ex) {
                LOGGER.error("Legacy binding definition for '{}::{}' is invalid: {}", entry.moduleName(), entry.settingName(), ex.getMessage());
                throw new ConfigException("Legacy binding definition is invalid", ex);
            }
            SettingBinding binding;
            try {
                // The one-argument overload uses the snapshot's name, which is already the aliased
                // setting name.
                binding = snapshot.toBinding(moduleName);
            } catch (ConfigException ex) {
                LOGGER.error("Legacy binding definition for '{}::{}' failed to deserialize: {}", entry.moduleName(), entry.settingName(), ex.getMessage());
                throw ex;
            }
            // A false return means the manager refused the binding for this setting; that is
            // treated as fatal.
            if (!bindingManager.registerSettingBindingFromSnapshot(binding, setting)) {
                String message = "Invalid legacy binding target for '" + entry.moduleName() + "::" + settingName + "'";
                LOGGER.error(message);
                throw new ConfigException(message);
            }
        }
    }

    private static boolean isLegacyRemovedModule(String moduleName) {
        if (moduleName == null) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the user's locale, so "Fog Blur" matches
        // "fog blur" everywhere.
        return LEGACY_REMOVED_MODULES.contains(moduleName.toLowerCase(Locale.ROOT));
    }

    /**
     * Tries the requested name first and the alias only if that lookup throws. When the alias
     * equals the requested name the original exception is rethrown; a failed lookup of the alias
     * propagates its own IllegalArgumentException.
     */
    private static Setting<?> resolveModuleSetting(Module module, String requestedName) {
        Objects.requireNonNull(module, "module");
        Objects.requireNonNull(requestedName, "requestedName");
        try {
            return module.getSetting(requestedName);
        } catch (IllegalArgumentException ignored) {
            String aliasedName = SettingNameAliases.resolve(module.getName(), requestedName);
            if (Objects.equals(aliasedName, requestedName)) {
                throw ignored;
            }
            return module.getSetting(aliasedName);
        }
    }

    /**
     * Ids are trimmed, and null or blank ids are skipped; two ids that trim to the same value
     * collapse to one entry, the later one winning. The manager gets the full map at once, even
     * when it is empty.
     */
    private void applyDraggablePositions() {
        DraggableManager draggableManager = DraggableManager.getInstance();
        Map<String, DraggableManager.PersistedLayout> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, DraggableSnapshot> entry : draggables.entrySet()) {
            String id = entry.getKey();
            if (id == null) {
                continue;
            }
            String trimmed = id.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                normalized.put(trimmed, entry.getValue().toPersistedLayout());
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("Skipping invalid draggable '{}' during apply: {}", trimmed, ex.getMessage());
            }
        }
        draggableManager.loadPersistedLayouts(normalized);
    }

    @Environment(EnvType.CLIENT)
    private record ModuleSnapshot(boolean enabled, int keyCode, BindingMode mode,
                                  Map<String, SettingSnapshot> settings,
                                  List<SettingBindSnapshot> settingBinds) {

        /**
         * Settings must be non-null; a null mode becomes TOGGLE, and binds are copied into an
         * immutable list, null becoming empty.
         */
        ModuleSnapshot {
            Objects.requireNonNull(settings, "settings");
            mode = mode == null ? BindingMode.TOGGLE : mode;
            settingBinds = settingBinds == null ? List.of() : List.copyOf(settingBinds);
        }

        /**
         * Writes "enabled", "key", "mode", "settings" and "settingBinds"; the binds array is
         * written even when empty.
         */
        JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("enabled", enabled);
            object.addProperty("key", keyCode);
            object.addProperty("mode", mode.name());
            JsonObject settingsObject = new JsonObject();
            for (Map.Entry<String, SettingSnapshot> entry : settings.entrySet()) {
                settingsObject.add(entry.getKey(), entry.getValue().toJson());
            }
            object.add("settings", settingsObject);
            JsonArray bindsArray = new JsonArray();
            for (SettingBindSnapshot snapshot : settingBinds) {
                bindsArray.add(snapshot.toJson());
            }
            object.add("settingBinds", bindsArray);
            return object;
        }

        /**
         * "enabled" and "key" must be primitives or the module is rejected. A missing or unknown
         * mode falls back to TOGGLE with a warning, and non-object setting entries are skipped. A
         * settingBinds value that is null or missing yields no binds, but a non-array value or any
         * non-object element rejects the module.
         */
        static ModuleSnapshot fromJson(String moduleName, JsonObject object) throws ConfigException {
            JsonElement enabledElement = object.get("enabled");
            JsonElement keyElement = object.get("key");
            JsonElement modeElement = object.get("mode");
            JsonElement settingsElement = object.get("settings");
            JsonElement bindsElement = object.get("settingBinds");
            if (enabledElement == null || !enabledElement.isJsonPrimitive()) {
                throw new ConfigException("Config corrupted: missing module state");
            }
            if (keyElement == null || !keyElement.isJsonPrimitive()) {
                throw new ConfigException("Config corrupted: missing module binding");
            }
            // Gson reads a non-boolean primitive through its string form, so the string "true"
            // gives true and other values give false.
            boolean enabled = enabledElement.getAsBoolean();
            int keyCode = keyElement.getAsInt();
            BindingMode mode = BindingMode.TOGGLE;
            if (modeElement != null && modeElement.isJsonPrimitive()) {
                try {
                    mode = BindingMode.valueOf(modeElement.getAsString());
                } catch (IllegalArgumentException ex) {
                    LOGGER.warn("Unknown binding mode '{}' for module '{}', defaulting to TOGGLE", modeElement.getAsString(), moduleName);
                }
            }

            Map<String, SettingSnapshot> snapshots = new LinkedHashMap<>();
            if (settingsElement != null && settingsElement.isJsonObject()) {
                JsonObject settingsObject = settingsElement.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : settingsObject.entrySet()) {
                    if (!entry.getValue().isJsonObject()) {
                        LOGGER.warn("Skipping malformed setting '{}' for module '{}'", entry.getKey(), moduleName);
                        continue;
                    }
                    // SettingSnapshot.fromJson throws for a missing or unknown type, which aborts
                    // this module and so the whole load.
                    snapshots.put(entry.getKey(), SettingSnapshot.fromJson(entry.getValue().getAsJsonObject()));
                }
            }

            List<SettingBindSnapshot> bindSnapshots = new ArrayList<>();
            if (bindsElement != null && !bindsElement.isJsonNull()) {
                if (!bindsElement.isJsonArray()) {
                    LOGGER.error("Module '{}' has non-array settingBinds section", moduleName);
                    throw new ConfigException("Config corrupted: settingBinds for module '" + moduleName + "' must be an array");
                }
                for (JsonElement element : bindsElement.getAsJsonArray()) {
                    if (!element.isJsonObject()) {
                        LOGGER.error("Module '{}' contains malformed setting bind entry", moduleName);
                        throw new ConfigException("Config corrupted: malformed setting bind entry for module '" + moduleName + "'");
                    }
                    bindSnapshots.add(SettingBindSnapshot.fromJson(moduleName, element.getAsJsonObject()));
                }
            }

            return new ModuleSnapshot(enabled, keyCode, mode, snapshots, bindSnapshots);
        }

        /**
         * Settings are recorded in the module's own order; binds come from the shared export and
         * are sorted case-insensitively by setting name so the output is stable.
         */
        static ModuleSnapshot capture(Module module, BindingManager.BindingExport export) {
            Map<String, SettingSnapshot> snapshots = new LinkedHashMap<>();
            for (Setting<?> setting : module.getSettings()) {
                snapshots.put(setting.getName(), SettingSnapshot.capture(setting));
            }
            List<SettingBindSnapshot> binds = new ArrayList<>();
            for (BindingManager.ResolvedBinding binding : export.getModuleBindings(module.getName())) {
                binds.add(SettingBindSnapshot.capture(binding.binding()));
            }
            binds.sort(Comparator.comparing(SettingBindSnapshot::name, String.CASE_INSENSITIVE_ORDER));
            return new ModuleSnapshot(module.isEnabled(), module.getKeyBinding().getKeyCode(), module.getKeyBinding().getMode(), snapshots, binds);
        }

        /**
         * Every setting is reset first, so a setting absent from the snapshot ends at its default
         * rather than keeping its current value. Stored values are then applied, each failure
         * logged and skipped, and the module's binds are cleared and re-registered, where any
         * failure throws.
         */
        void apply(Module module, BindingManager bindingManager) throws ConfigException {
            module.getKeyBinding().setMode(mode);
            module.getKeyBinding().setKeyCode(keyCode);

            for (Setting<?> setting : module.getSettings()) {
                setting.reset();
            }

            for (Map.Entry<String, SettingSnapshot> entry : settings.entrySet()) {
                Setting<?> setting;
                try {
                    // An unknown setting in the value map is only skipped, unlike in the bind loop
                    // below.
                    setting = resolveModuleSetting(module, entry.getKey());
                } catch (IllegalArgumentException ex) {
                    LOGGER.warn("Setting '{}' not found in module '{}', skipping", entry.getKey(), module.getName());
                    continue;
                }
                entry.getValue().apply(setting, module.getName());
            }
            // Clears this module's binds before registering, so the module is left with only the
            // snapshot's binds.
            bindingManager.clearModuleBinds(module.getName());
            for (SettingBindSnapshot snapshot : settingBinds) {
                Setting<?> targetSetting;
                SettingBinding binding;
                try {
                    targetSetting = resolveModuleSetting(module, snapshot.name());
                    // The binding uses the live setting's own name rather than the stored one, so
                    // a bind saved under an aliased name registers under the current name.
                    binding = snapshot.toBinding(module.getName(), targetSetting.getName());
                } catch (ConfigException ex) {
                    LOGGER.error("Failed to deserialize binding for '{}::{}': {}", module.getName(), snapshot.name(), ex.getMessage());
                    throw ex;
                } catch (IllegalArgumentException ex) {
                    String message = "Binding references unknown setting '" + module.getName() + "::" + snapshot.name() + "'";
                    LOGGER.error(message);
                    throw new ConfigException(message, ex);
                }
                if (!bindingManager.registerSettingBindingFromSnapshot(binding, targetSetting)) {
                    String message = "Invalid binding target for '" + module.getName() + "::" + snapshot.name() + "'";
                    LOGGER.error(message);
                    throw new ConfigException(message);
                }
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private record SettingBindSnapshot(String name, SettingType type, BindingMode mode, int keyCode, JsonElement value) {

        /**
         * A null or blank name is rejected; a null mode becomes TOGGLE; the value is deep-copied,
         * null becoming JsonNull, so the record holds its own JSON tree.
         */
        SettingBindSnapshot {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Binding name cannot be empty");
            }
            Objects.requireNonNull(type, "type");
            mode = mode == null ? BindingMode.TOGGLE : mode;
            value = value == null ? JsonNull.INSTANCE : value.deepCopy();
        }

        JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("name", name);
            object.addProperty("type", type.name());
            object.addProperty("mode", mode.name());
            object.addProperty("key", keyCode);
            // Copied again on output so changes to the written JSON do not reach the record.
            object.add("value", value.deepCopy());
            return object;
        }

        /**
         * Name and type are required and failures throw. Mode and key are optional: a missing or
         * explicit null value falls back to TOGGLE or GLFW_KEY_UNKNOWN silently, while an unknown
         * or non-primitive value also logs a warning.
         */
        static SettingBindSnapshot fromJson(String moduleName, JsonObject object) throws ConfigException {
            if (object == null) {
                throw new ConfigException("Config corrupted: missing setting bind definition for module '" + moduleName + "'");
            }
            JsonElement nameElement = object.get("name");
            if (nameElement == null || !nameElement.isJsonPrimitive()) {
                LOGGER.error("Setting bind for module '{}' is missing a valid name", moduleName);
                throw new ConfigException("Config corrupted: missing setting bind name for module '" + moduleName + "'");
            }
            String name = nameElement.getAsString();
            JsonElement typeElement = object.get("type");
            if (typeElement == null || !typeElement.isJsonPrimitive()) {
                LOGGER.error("Setting bind '{}::{}' is missing a valid type", moduleName, name);
                throw new ConfigException("Config corrupted: missing setting bind type for module '" + moduleName + "'");
            }
            SettingType type;
            try {
                // valueOf is case-sensitive, so the type must match the enum constant's name
                // exactly.
                type = SettingType.valueOf(typeElement.getAsString());
            } catch (IllegalArgumentException ex) {
                LOGGER.error("Setting bind '{}::{}' has unknown type '{}'", moduleName, name, typeElement.getAsString());
                throw new ConfigException("Unknown setting type '" + typeElement.getAsString() + "' for module '" + moduleName + "'", ex);
            }

            BindingMode mode = BindingMode.TOGGLE;
            JsonElement modeElement = object.get("mode");
            if (modeElement != null && modeElement.isJsonPrimitive()) {
                try {
                    mode = BindingMode.valueOf(modeElement.getAsString());
                } catch (IllegalArgumentException ex) {
                    LOGGER.warn("Setting bind '{}::{}' has unknown mode '{}', defaulting to TOGGLE", moduleName, name, modeElement.getAsString());
                }
            } else if (modeElement != null && !modeElement.isJsonNull()) {
                LOGGER.warn("Setting bind '{}::{}' has non-primitive mode value, defaulting to TOGGLE", moduleName, name);
            }

            int keyCode = GLFW.GLFW_KEY_UNKNOWN;
            JsonElement keyElement = object.get("key");
            if (keyElement != null && keyElement.isJsonPrimitive()) {
                try {
                    // A string such as "abc" makes getAsInt throw; the key then stays
                    // GLFW_KEY_UNKNOWN.
                    keyCode = keyElement.getAsInt();
                } catch (RuntimeException ex) {
                    LOGGER.warn("Setting bind '{}::{}' has invalid key value '{}', defaulting to GLFW_KEY_UNKNOWN", moduleName, name, keyElement.getAsString());
                }
            } else if (keyElement != null && !keyElement.isJsonNull()) {
                LOGGER.warn("Setting bind '{}::{}' has non-primitive key value, defaulting to GLFW_KEY_UNKNOWN", moduleName, name);
            }

            JsonElement valueElement = object.get("value");
            // A missing value is stored as JsonNull.
            JsonElement serialized = valueElement == null ? JsonNull.INSTANCE : valueElement.deepCopy();
            try {
                return new SettingBindSnapshot(name, type, mode, keyCode, serialized);
            } catch (IllegalArgumentException ex) {
                LOGGER.error("Setting bind '{}::{}' is invalid: {}", moduleName, name, ex.getMessage());
                throw new ConfigException("Invalid setting bind for module '" + moduleName + "'", ex);
            }
        }

        /**
         * Reads a live binding back into a snapshot; the constructor rejects it if the binding's
         * setting name is blank.
         */
        static SettingBindSnapshot capture(SettingBinding binding) {
            return new SettingBindSnapshot(
                binding.getSettingName(),
                binding.getSettingType(),
                binding.getMode(),
                binding.getKeyCode(),
                binding.getSerializedValue()
            );
        }

        /**
         * Builds the binding under the snapshot's own stored setting name.
         */
        SettingBinding toBinding(String moduleName) throws ConfigException {
            return toBinding(moduleName, name);
        }

        /**
         * Both names must be non-blank; any runtime failure of the SettingBinding constructor is
         * wrapped as a ConfigException naming the module and setting.
         */
        SettingBinding toBinding(String moduleName, String settingName) throws ConfigException {
            if (moduleName == null || moduleName.isBlank()) {
                throw new ConfigException("Module name missing for setting binding");
            }
            if (settingName == null || settingName.isBlank()) {
                throw new ConfigException("Setting name missing for setting binding");
            }
            try {
                return new SettingBinding(moduleName, settingName, type, mode, keyCode, value);
            } catch (RuntimeException ex) {
                throw new ConfigException("Failed to create binding for '" + moduleName + "::" + settingName + "'", ex);
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private record DraggableSnapshot(
        float normalizedX,
        float normalizedY,
        float scale,
        String leftAttachedId,
        String rightAttachedId
    ) {
        /**
         * Non-finite values are rejected first because NaN fails every comparison and would pass
         * the clamps unchanged. Position is clamped to 0..1 and scale to 0.65..4.0, e.g. x 1.3
         * becomes 1.0 and scale 5.0 becomes 4.0. Ids are trimmed, and blank ones become null.
         */
        private DraggableSnapshot {
            if (!Float.isFinite(normalizedX) || !Float.isFinite(normalizedY) || !Float.isFinite(scale)) {
                throw new IllegalArgumentException("Draggable values must be finite");
            }
            normalizedX = clamp01(normalizedX);
            normalizedY = clamp01(normalizedY);
            scale = clamp(scale, 0.65F, 4.0F);
            leftAttachedId = normalizeOptionalId(leftAttachedId);
            rightAttachedId = normalizeOptionalId(rightAttachedId);
        }

        /**
         * Attached ids are written only when present; fromJson reads a missing id as null, so the
         * round trip keeps the same values.
         */
        JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("x", normalizedX);
            object.addProperty("y", normalizedY);
            object.addProperty("scale", scale);
            if (leftAttachedId != null) {
                object.addProperty("leftAttachedId", leftAttachedId);
            }
            if (rightAttachedId != null) {
                object.addProperty("rightAttachedId", rightAttachedId);
            }
            return object;
        }

        /**
         * Values were already clamped and normalized by the constructor, so the manager receives
         * in-range data.
         */
        DraggableManager.PersistedLayout toPersistedLayout() {
            return new DraggableManager.PersistedLayout(
                new DraggableManager.NormalizedPosition(normalizedX, normalizedY),
                scale,
                leftAttachedId,
                rightAttachedId
            );
        }

        /**
         * x and y are required primitives; scale defaults to 1.0 when missing or non-primitive,
         * and attached ids are optional. A string that does not parse as a float becomes a
         * ConfigException, and a parsed non-finite value is rejected by the constructor and also
         * becomes a ConfigException.
         */
        static DraggableSnapshot fromJson(String id, JsonObject object) throws ConfigException {
            if (object == null) {
                throw new ConfigException("Config corrupted: missing draggable definition for '" + id + "'");
            }
            JsonElement xElement = object.get("x");
            JsonElement yElement = object.get("y");
            JsonElement scaleElement = object.get("scale");
            JsonElement leftAttachedIdElement = object.get("leftAttachedId");
            JsonElement rightAttachedIdElement = object.get("rightAttachedId");
            if (xElement == null || !xElement.isJsonPrimitive()) {
                throw new ConfigException("Config corrupted: draggable '" + id + "' is missing a numeric x coordinate");
            }
            if (yElement == null || !yElement.isJsonPrimitive()) {
                throw new ConfigException("Config corrupted: draggable '" + id + "' is missing a numeric y coordinate");
            }

            float x;
            float y;
            float scale = 1.0F;
            String leftAttachedId = null;
            String rightAttachedId = null;
            try {
                x = xElement.getAsFloat();
                y = yElement.getAsFloat();
                if (scaleElement != null && scaleElement.isJsonPrimitive()) {
                    scale = scaleElement.getAsFloat();
                }
                if (leftAttachedIdElement != null && leftAttachedIdElement.isJsonPrimitive()) {
                    leftAttachedId = leftAttachedIdElement.getAsString();
                }
                if (rightAttachedIdElement != null && rightAttachedIdElement.isJsonPrimitive()) {
                    rightAttachedId = rightAttachedIdElement.getAsString();
                }
            } catch (RuntimeException ex) {
                throw new ConfigException("Config corrupted: draggable '" + id + "' has non-numeric values", ex);
            }

            try {
                return new DraggableSnapshot(x, y, scale, leftAttachedId, rightAttachedId);
            } catch (IllegalArgumentException ex) {
                throw new ConfigException("Config corrupted: draggable '" + id + "' has invalid values", ex);
            }
        }

        /**
         * Live layouts pass through the same clamping, so an out-of-range position is written
         * clamped; a non-finite value throws IllegalArgumentException, caught by
         * captureDraggables.
         */
        static DraggableSnapshot fromPersistedLayout(DraggableManager.PersistedLayout layout) {
            Objects.requireNonNull(layout, "layout");
            return new DraggableSnapshot(
                layout.position().x(),
                layout.position().y(),
                layout.scale(),
                layout.leftAttachedId(),
                layout.rightAttachedId()
            );
        }

        private static float clamp01(float value) {
            if (value < 0.0F) {
                return 0.0F;
            }
            if (value > 1.0F) {
                return 1.0F;
            }
            return value;
        }

        private static float clamp(float value, float min, float max) {
            if (value < min) {
                return min;
            }
            if (value > max) {
                return max;
            }
            return value;
        }

        /**
         * " abc " becomes "abc", and "   " becomes null.
         */
        private static String normalizeOptionalId(String value) {
            if (value == null) {
                return null;
            }
            String trimmed = value.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
    }

    @Environment(EnvType.CLIENT)
    private record SettingSnapshot(SettingType type, JsonElement value) {

        /**
         * The value is deep-copied so the snapshot holds its own tree, and null becomes JsonNull.
         */
        SettingSnapshot {
            Objects.requireNonNull(type, "type");
            value = value == null ? JsonNull.INSTANCE : value.deepCopy();
        }

        JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("type", type.name());
            object.add("value", value);
            return object;
        }

        /**
         * The type must be a primitive that exactly names a SettingType constant. The value is not
         * checked here; a missing value becomes JsonNull, and a wrong shape only shows up when
         * apply runs.
         */
        static SettingSnapshot fromJson(JsonObject object) throws ConfigException {
            JsonElement typeElement = object.get("type");
            if (typeElement == null || !typeElement.isJsonPrimitive()) {
                throw new ConfigException("Config corrupted: missing setting type");
            }
            SettingType type;
            try {
                type = SettingType.valueOf(typeElement.getAsString());
            } catch (IllegalArgumentException ex) {
                throw new ConfigException("Unknown setting type: " + typeElement.getAsString(), ex);
            }
            JsonElement valueElement = object.get("value");
            return new SettingSnapshot(type, valueElement == null ? JsonNull.INSTANCE : valueElement);
        }

        /**
         * The type comes from the live setting, and serializeValue turns its current value into
         * JSON.
         */
        static SettingSnapshot capture(Setting<?> setting) {
            SettingType type = setting.getType();
            Object value = setting.getValue();
            return new SettingSnapshot(type, serializeValue(type, value));
        }

        /**
         * Dispatches on the stored type, not the live setting's type. Any RuntimeException from
         * reading or setting one value is logged and swallowed, so one bad value does not stop the
         * module's other settings.
         */
        void apply(Setting<?> setting, String moduleName) {
            try {
                switch (type) {
                    case SWITCH -> applyBoolean(setting);
                    case SLIDER -> applyDouble(setting);
                    case COMBO, INPUT -> applyString(setting);
                    case SELECTABLE -> applySelectable(setting, moduleName);
                    case SEQUENCE -> applySequence(setting);
                    case COLOR -> applyColor(setting);
                    case CROSSHAIR_GRID -> applyCrosshairGrid(setting);
                    // Types with no branch above are logged and left at their reset value.
                    default -> LOGGER.warn("Unsupported setting type '{}' for '{}'", type, setting.getName());
                }
            } catch (RuntimeException ex) {
                LOGGER.warn("Failed to apply setting '{}' for module '{}': {}", setting.getName(), moduleName, ex.getMessage());
            }
        }

        private void applyBoolean(Setting<?> setting) {
            if (!value.isJsonPrimitive()) {
                throw new IllegalArgumentException("Value is not a primitive");
            }
            // A non-boolean primitive is read through its string form, so "true" gives true and
            // anything else gives false.
            boolean boolValue = value.getAsBoolean();
            @SuppressWarnings("unchecked")
            Setting<Boolean> booleanSetting = (Setting<Boolean>) setting;
            booleanSetting.setValue(boolValue);
        }

        private void applyDouble(Setting<?> setting) {
            if (!value.isJsonPrimitive()) {
                throw new IllegalArgumentException("Value is not a number");
            }
            // A numeric string such as "2.5" parses; a non-numeric one throws and is logged by
            // apply.
            double number = value.getAsDouble();
            @SuppressWarnings("unchecked")
            Setting<Double> doubleSetting = (Setting<Double>) setting;
            doubleSetting.setValue(number);
        }

        private void applyString(Setting<?> setting) {
            if (!value.isJsonPrimitive() && !value.isJsonNull()) {
                throw new IllegalArgumentException("Value is not a string");
            }
            // JsonNull gives an empty string, and numbers or booleans give their text form, e.g. 5
            // gives "5".
            String stringValue = value.isJsonNull() ? "" : value.getAsString();
            @SuppressWarnings("unchecked")
            Setting<String> stringSetting = (Setting<String>) setting;
            stringSetting.setValue(stringValue);
        }

        /**
         * Non-primitive array elements are dropped and duplicates collapse, keeping first-seen
         * order, e.g. ["a","b","a",{}] gives {a, b}. The "Targets" setting of the "Name Protect"
         * module is passed through NameProtectModule.migrateTargetValues before it is set.
         */
        private void applySelectable(Setting<?> setting, String moduleName) {
            if (!(setting instanceof SelectableSetting selectableSetting)) {
                throw new IllegalStateException("Setting is not selectable");
            }
            if (value == null || !value.isJsonArray()) {
                throw new IllegalArgumentException("Value must be an array");
            }
            JsonArray array = value.getAsJsonArray();
            Set<String> selections = new LinkedHashSet<>();
            for (JsonElement element : array) {
                if (!element.isJsonPrimitive()) {
                    continue;
                }
                selections.add(element.getAsString());
            }
            if ("Name Protect".equals(moduleName) && "Targets".equals(setting.getName())) {
                selections = new LinkedHashSet<>(NameProtectModule.migrateTargetValues(selections));
            }
            selectableSetting.setValue(selections);
        }

        /**
         * Unlike selectable values, order and duplicates are kept; only non-primitive elements are
         * dropped.
         */
        private void applySequence(Setting<?> setting) {
            if (!(setting instanceof SequenceSetting sequenceSetting)) {
                throw new IllegalStateException("Setting is not sequence");
            }
            if (value == null || !value.isJsonArray()) {
                throw new IllegalArgumentException("Value must be an array");
            }
            JsonArray array = value.getAsJsonArray();
            List<String> ordered = new ArrayList<>();
            for (JsonElement element : array) {
                if (!element.isJsonPrimitive()) {
                    continue;
                }
                ordered.add(element.getAsString());
            }
            sequenceSetting.setValue(ordered);
        }

        /**
         * A switch expression over the enum with no default must cover every SettingType, so
         * adding a constant fails to compile until it gets a branch here. A switch value is true
         * only for Boolean.TRUE; a slider value that is not a Number becomes 0.0, and an Integer 3
         * becomes 3.0. Null text becomes "", and collection elements are written with toString,
         * nulls dropped, an empty array being used when the value is not a collection.
         */
        private static JsonElement serializeValue(SettingType type, Object value) {
            return switch (type) {
                case SWITCH -> new JsonPrimitive(Boolean.TRUE.equals(value));
                case SLIDER -> new JsonPrimitive(value instanceof Number number ? number.doubleValue() : 0.0D);
                case COMBO, INPUT -> new JsonPrimitive(value == null ? "" : value.toString());
                case SELECTABLE -> {
                    JsonArray array = new JsonArray();
                    if (value instanceof Collection<?> collection) {
                        for (Object element : collection) {
                            if (element != null) {
                                array.add(element.toString());
                            }
                        }
                    }
                    yield array;
                }
                case SEQUENCE -> {
                    JsonArray array = new JsonArray();
                    if (value instanceof Collection<?> collection) {
                        for (Object element : collection) {
                            if (element != null) {
                                array.add(element.toString());
                            }
                        }
                    }
                    yield array;
                }
                // Accepts a ColorValue directly, or a Number read as packed RGBA through fromRgba;
                // anything else is passed to serialize as null.
                case COLOR -> ColorSetting.serialize(value instanceof ColorSetting.ColorValue color
                    ? color
                    : (value instanceof Number number ? ColorSetting.ColorValue.fromRgba(number.intValue()) : null));
                case CROSSHAIR_GRID -> CrosshairGridSetting.serialize(value instanceof CrosshairGridSetting.GridValue grid ? grid : null);
            };
        }

        /**
         * The setting's default is the fallback that deserialize may use for a value it cannot
         * read.
         */
        private void applyColor(Setting<?> setting) {
            if (!(setting instanceof ColorSetting colorSetting)) {
                throw new IllegalStateException("Setting is not a ColorSetting");
            }
            ColorSetting.ColorValue fallback = colorSetting.getDefaultValue();
            com.vallalor.module.setting.ColorSetting.ColorValue color = com.vallalor.module.setting.ColorSetting.deserialize(value, fallback);
            colorSetting.setValue(color);
        }

        /**
         * Same pattern as applyColor, with the grid setting's default as the fallback.
         */
        private void applyCrosshairGrid(Setting<?> setting) {
            if (!(setting instanceof CrosshairGridSetting gridSetting)) {
                throw new IllegalStateException("Setting is not a CrosshairGridSetting");
            }
            CrosshairGridSetting.GridValue grid = CrosshairGridSetting.deserialize(value, gridSetting.getDefaultValue());
            gridSetting.setValue(grid);
        }
    }
}
