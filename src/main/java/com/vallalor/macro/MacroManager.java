/*
 * Keeps macros in memory behind a singleton, stores them in a JSON file under the config
 * directory, and fires them from client ticks. initialize() runs once: it loads global.json, then
 * subscribes handleClientTick to client tick events. saveMacro, deleteMacro and setMacroEnabled
 * rewrite the whole file when they change something, and readers get copies rather than the stored
 * definitions. On each tick, every macro samples its key and modifier, and it fires only on the
 * rising edge of a press, while input is not blocked and the debounce gap has passed. Entries
 * scoped to SERVER are kept as raw JSON and appended again on each write.
 */
package com.vallalor.macro;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.menu.MenuManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class MacroManager {

    private static final Logger LOGGER = LogManager.getLogger("AnomaMacros");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Written as "version" on every save; readFile does not check it when loading.
     */
    private static final int FILE_VERSION = 2;
    /**
     * Minimum gap between two runs of the same macro, compared against that macro's
     * lastExecutionTimeMillis.
     */
    private static final long INPUT_DEBOUNCE_MILLIS = 40L;

    private static final MacroManager INSTANCE = new MacroManager();

    /**
     * compareAndSet lets only the first initialize() call load and subscribe, even if several
     * calls race.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final Path rootDirectory = FabricLoader.getInstance().getConfigDir().resolve("anoma_macros");
    /**
     * Insertion-ordered map from id to the stored definitions; callers only ever receive copies of
     * these.
     */
    private final Map<UUID, MacroDefinition> macros = new LinkedHashMap<UUID, MacroDefinition>();
    /**
     * Press and last-run state per macro, created on demand by runtimeState and never persisted.
     */
    private final Map<UUID, MacroRuntimeState> runtimeStates = new LinkedHashMap<UUID, MacroRuntimeState>();
    /**
     * Raw JSON of SERVER-scoped entries, collected during load and appended unchanged after the
     * global macros on each write.
     */
    private final List<JsonObject> serverScopedEntries = new ArrayList<JsonObject>();

    private EventBus.EventSubscription tickSubscription;

    private MacroManager() {
    }

    public static MacroManager getInstance() {
        return INSTANCE;
    }

    public void initialize() {
        if (!this.initialized.compareAndSet(false, true)) {
            return;
        }

        // Loading comes before the subscription, so the first handled tick already sees the file's
        // macros.
        this.loadMacros();
        this.tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
    }

    /**
     * Returns copies sorted by createdAtMillis ascending; List.sort is stable, so macros with
     * equal times keep the map's insertion order.
     */
    public synchronized List<MacroDefinition> getMacros() {
        List<MacroDefinition> list = new ArrayList<MacroDefinition>(this.macros.size());
        for (MacroDefinition macro : this.macros.values()) {
            list.add(macro.copy());
        }
        list.sort(Comparator.comparingLong(MacroDefinition::getCreatedAtMillis));
        return list;
    }

    public synchronized MacroDefinition getMacro(UUID id) {
        if (id == null) {
            return null;
        }

        MacroDefinition macro = this.macros.get(id);
        return macro == null ? null : macro.copy();
    }

    public synchronized void saveMacro(MacroDefinition macro) {
        Objects.requireNonNull(macro, "macro");

        // Storing a copy means later edits by the caller do not reach the stored macro; a creation
        // time of 0 is treated as unset and replaced with now.
        MacroDefinition stored = macro.copy();
        if (stored.getCreatedAtMillis() <= 0L) {
            stored.setCreatedAtMillis(System.currentTimeMillis());
        }

        // Passing the macro's own id as the exclusion lets an existing macro be re-saved with its
        // unchanged binding. A failed check throws IllegalArgumentException before put, so nothing
        // is stored or written.
        this.validateMacro(stored, stored.getId());
        this.macros.put(stored.getId(), stored);
        this.persist();
    }

    public synchronized void deleteMacro(UUID id) {
        if (id == null) {
            return;
        }

        // Runtime state goes with the macro, and the file is rewritten only when an entry was
        // actually removed.
        if (this.macros.remove(id) != null) {
            this.runtimeStates.remove(id);
            this.persist();
        }
    }

    /**
     * An unknown or null id is ignored without writing the file.
     */
    public synchronized void setMacroEnabled(UUID id, boolean enabled) {
        MacroDefinition macro = this.macros.get(id);
        if (macro == null) {
            return;
        }

        macro.setEnabled(enabled);
        // Disabling clears the pressed flag and the last-run time, so after re-enabling, the next
        // press counts as a fresh rising edge with no debounce delay.
        if (!enabled) {
            this.runtimeState(id).reset();
        }
        this.persist();
    }

    /**
     * A conflict needs key code, mouse flag and modifier all to match. Shift+71 and plain 71
     * therefore do not conflict, and a null modifier is compared as NONE, just as definitions
     * store it.
     */
    public synchronized boolean hasConflict(UUID excludeId, int keyCode, boolean mouseButton, MacroModifier modifier) {
        // An unbound (negative) key never conflicts with anything.
        if (keyCode < 0) {
            return false;
        }

        MacroModifier effectiveModifier = modifier == null ? MacroModifier.NONE : modifier;
        for (MacroDefinition macro : this.macros.values()) {
            if (excludeId != null && excludeId.equals(macro.getId())) {
                continue;
            }
            if (macro.getKeyCode() == keyCode
                && macro.isMouseButton() == mouseButton
                && macro.getModifier() == effectiveModifier) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keyboard and mouse codes go through different class_3675 lookups for the base label, and a
     * modifier other than NONE is prefixed, giving for example "Ctrl + " followed by the key
     * label.
     */
    public String describeBinding(MacroDefinition macro) {
        if (macro == null || macro.getKeyCode() < 0) {
            return "Unbound";
        }

        String base = macro.isMouseButton()
            ? class_3675.class_307.field_1672.method_1447(macro.getKeyCode()).method_27445().getString()
            : class_3675.method_15985(new class_11908(macro.getKeyCode(), -1, 0)).method_27445().getString();
        return macro.getModifier() == MacroModifier.NONE ? base : macro.getModifier().getDisplayName() + " + " + base;
    }

    private synchronized void handleClientTick(ClientTickEvent ignored) {
        class_310 client = class_310.method_1551();
        // Nothing is sampled or fired unless the client, its window object, field_1724 and
        // field_1687 are all present.
        if (client == null || client.method_22683() == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        long windowHandle = client.method_22683().method_4490();
        // Blocked input still updates each macro's pressed state below; it only stops execution.
        boolean inputBlocked = MenuManager.isMenuOpen() || client.field_1755 != null;
        long now = System.currentTimeMillis();

        for (MacroDefinition macro : this.macros.values()) {
            MacroRuntimeState state = this.runtimeState(macro.getId());
            boolean activeInput = macro.isEnabled()
                && macro.getModifier().isPressed(windowHandle)
                && isBindingPressed(client.method_22683(), windowHandle, macro);
            // True only on the first tick the input is down after a tick it was up, so holding the
            // key fires once.
            boolean risingEdge = activeInput && !state.isInputPressed();
            // Recorded before the skip checks, so a press that starts while input is blocked does
            // not fire later when the block ends with the key still held.
            state.setInputPressed(activeInput);

            if (!macro.isEnabled() || inputBlocked || !risingEdge) {
                continue;
            }

            // With the last run at 1000 and now at 1030, the gap of 30 is under 40 and the press
            // is dropped; the initial value of 0 lets a first press through.
            if (now - state.getLastExecutionTimeMillis() < INPUT_DEBOUNCE_MILLIS) {
                continue;
            }

            executeMacro(client, macro);
            state.setLastExecutionTimeMillis(now);
        }
    }

    /**
     * Mouse buttons are queried through GLFW directly and keyboard keys through
     * class_3675.method_15987 on the window.
     */
    private static boolean isBindingPressed(class_1041 window, long windowHandle, MacroDefinition macro) {
        if (macro.getKeyCode() < 0) {
            return false;
        }

        return macro.isMouseButton()
            ? GLFW.glfwGetMouseButton(windowHandle, macro.getKeyCode()) == GLFW.GLFW_PRESS
            : class_3675.method_15987(window, macro.getKeyCode());
    }

    /**
     * Text starting with "/" has the slash stripped and the rest trimmed, so "/ home" sends "home"
     * through method_45730, and "/" alone sends nothing. Any other text goes unchanged through
     * method_45729.
     */
    private static void executeMacro(class_310 client, MacroDefinition macro) {
        if (client.field_1724 == null || client.field_1724.field_3944 == null) {
            return;
        }

        String text = macro.getMessageText();
        if (text.isBlank()) {
            return;
        }

        if (text.startsWith("/")) {
            String command = text.substring(1).trim();
            if (!command.isBlank()) {
                client.field_1724.field_3944.method_45730(command);
            }
            return;
        }

        client.field_1724.field_3944.method_45729(text);
    }

    /**
     * Checks run in this order and the first failure is thrown with its message. hasConflict is
     * synchronized, which is reentrant, so calling it from saveMacro while holding the lock is
     * fine.
     */
    private void validateMacro(MacroDefinition macro, UUID excludeId) {
        if (macro.getName().isBlank()) {
            throw new IllegalArgumentException("Name is required");
        }
        if (macro.getMessageText().isBlank()) {
            throw new IllegalArgumentException("Text or command is required");
        }
        if (macro.getKeyCode() < 0) {
            throw new IllegalArgumentException("Keybind is required");
        }
        if (this.hasConflict(excludeId, macro.getKeyCode(), macro.isMouseButton(), macro.getModifier())) {
            throw new IllegalArgumentException("This key combination is already used");
        }
    }

    /**
     * Creates a zeroed state the first time an id is seen, so callers never get null.
     */
    private synchronized MacroRuntimeState runtimeState(UUID macroId) {
        return this.runtimeStates.computeIfAbsent(macroId, ignored -> new MacroRuntimeState());
    }

    private void loadMacros() {
        synchronized (this) {
            // Both collections are cleared first so a load replaces, rather than merges with,
            // whatever was held before.
            this.macros.clear();
            this.serverScopedEntries.clear();
            this.readFile(this.resolveGlobalFile());
        }
    }

    /**
     * A missing file leaves the map empty, and a non-object root or a missing "macros" array is
     * ignored without logging. Bad individual entries are filtered by fromJson, so only I/O and
     * parse errors reach the catch.
     */
    private void readFile(Path file) {
        if (!Files.exists(file)) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement rootElement = JsonParser.parseReader(reader);
            if (!rootElement.isJsonObject()) {
                return;
            }

            JsonObject root = rootElement.getAsJsonObject();
            JsonElement macrosElement = root.get("macros");
            if (!(macrosElement instanceof JsonArray)) {
                return;
            }

            JsonArray array = (JsonArray) macrosElement;
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    continue;
                }
                MacroDefinition macro = this.fromJson(element.getAsJsonObject());
                if (macro != null) {
                    this.macros.put(macro.getId(), macro);
                }
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load macros from {}", file, exception);
            // The failing file is copied to global.json.bak, replacing any earlier backup. Entries
            // read before the failure stay loaded.
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyException) {
                LOGGER.error("Failed to back up macros file {}", file, copyException);
            }
        }
    }

    /**
     * Writes every macro currently held; it is called from the synchronized mutators while the
     * lock is held.
     */
    private void persist() {
        this.writeFile(this.resolveGlobalFile(), this.macros.values());
    }

    private void writeFile(Path file, Collection<MacroDefinition> values) {
        JsonObject root = new JsonObject();
        root.addProperty("version", FILE_VERSION);

        JsonArray array = new JsonArray();
        for (MacroDefinition macro : values) {
            array.add(this.toJson(macro));
        }
        // SERVER-scoped entries go after the global ones, so their relative order in the file
        // changes after the first save.
        this.serverScopedEntries.forEach(array::add);
        root.add("macros", array);

        try {
            Files.createDirectories(file.getParent());
            // TRUNCATE_EXISTING overwrites the previous contents in place.
            try (BufferedWriter writer = Files.newBufferedWriter(
                file,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            )) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            // Write failures are only logged, so the in-memory change stands even when the file
            // was not updated.
            LOGGER.error("Failed to save macros to {}", file, exception);
        }
    }

    private JsonObject toJson(MacroDefinition macro) {
        JsonObject object = new JsonObject();
        object.addProperty("id", macro.getId().toString());
        object.addProperty("name", macro.getName());
        object.addProperty("enabled", macro.isEnabled());
        object.addProperty("messageText", macro.getMessageText());
        object.addProperty("keyCode", macro.getKeyCode());
        object.addProperty("mouseButton", macro.isMouseButton());
        object.addProperty("modifier", macro.getModifier().name());
        object.addProperty("createdAtMillis", macro.getCreatedAtMillis());
        return object;
    }

    /**
     * The scope check comes first and is case-insensitive, so "server" also diverts the entry. Any
     * RuntimeException, such as a malformed id or a non-numeric keyCode, drops just this entry.
     */
    private MacroDefinition fromJson(JsonObject object) {
        try {
            // Server-scoped entries are not loaded; they are written back as they were read
            String scope = readString(object, "scope", "GLOBAL");
            if ("SERVER".equalsIgnoreCase(scope)) {
                this.serverScopedEntries.add(object);
                return null;
            }

            // An entry without an id gets a fresh random UUID, so its id differs on each load
            // until a save writes it out.
            UUID id = UUID.fromString(readString(object, "id", UUID.randomUUID().toString()));
            String name = readString(object, "name", "");
            // Missing fields take defaults: enabled true, keyCode -1, no mouse button, modifier
            // NONE, creation time at load.
            boolean enabled = readBoolean(object, "enabled", true);
            // Falls back to the "actionText" key when "messageText" is absent
            String messageText = readString(object, "messageText", readString(object, "actionText", ""));
            int keyCode = readInt(object, "keyCode", -1);
            boolean mouseButton = readBoolean(object, "mouseButton", false);
            MacroModifier modifier = readEnum(object, "modifier", MacroModifier.class, MacroModifier.NONE);
            long createdAtMillis = readLong(object, "createdAtMillis", System.currentTimeMillis());

            MacroDefinition macro = new MacroDefinition(
                id,
                name,
                enabled,
                messageText,
                keyCode,
                mouseButton,
                modifier,
                createdAtMillis
            );

            // Entries that saveMacro would reject for a blank name, blank text or unbound key are
            // dropped here too.
            if (macro.getName().isBlank() || macro.getMessageText().isBlank() || macro.getKeyCode() < 0) {
                return null;
            }

            return macro;
        } catch (RuntimeException exception) {
            LOGGER.warn("Skipping invalid macro entry: {}", exception.getMessage());
            return null;
        }
    }

    private Path resolveGlobalFile() {
        return this.rootDirectory.resolve("global.json");
    }

    /**
     * An absent or non-primitive value yields the fallback, while a primitive of the wrong kind
     * can throw from Gson, for example "abc" read as an int, and fromJson catches that.
     */
    private static String readString(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static boolean readBoolean(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    private static int readInt(JsonObject object, String key, int fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
    }

    private static long readLong(JsonObject object, String key, long fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsLong() : fallback;
    }

    /**
     * The name must match a constant exactly, including case, and an unknown name falls back
     * instead of dropping the whole entry.
     */
    private static <E extends Enum<E>> E readEnum(JsonObject object, String key, Class<E> enumType, E fallback) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }

        try {
            return Enum.valueOf(enumType, element.getAsString());
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }
}
