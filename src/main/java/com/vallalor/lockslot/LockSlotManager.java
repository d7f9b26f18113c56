/*
 * Keeps locked inventory slot indexes per context ("default", "singleplayer", or "server:" plus
 * the trimmed, lowercased field_3761 of method_1558()) and saves them as JSON in the Fabric config
 * directory. initialize loads the file once and subscribes to client ticks. On each tick the
 * context is recomputed and the active slot set switched if it changed; while LockSlotModule is
 * enabled and field_1724 is non-null, locked slots whose stack has become empty are unlocked.
 * lockSlot, unlockSlot and toggleSlot work on the active context's set and save only on change.
 * Static helpers read the lock key and the overlay color from LockSlotModule.
 */
package com.vallalor.lockslot;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.Modules;
import com.vallalor.module.misc.LockSlotModule;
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_642;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * Tracks which inventory slots should be protected from slot-targeted actions.
 */
@Environment(EnvType.CLIENT)
public final class LockSlotManager {

    private static final Logger LOGGER = LogManager.getLogger("AnomaLockSlot");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final LockSlotManager INSTANCE = new LockSlotManager();
    /**
     * Used when there is no field_1687, or when the server info or its field_3761 is missing.
     */
    private static final String DEFAULT_CONTEXT = "default";

    private static final String CONTEXTS_KEY = "contexts";
    // Highest slot index that can be locked.
    private static final int MAX_TRACKED_SLOT = 40;

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final Path filePath;
    /**
     * Maps a context name to its slot indexes, each in 0..40. getActiveSlots creates sets lazily,
     * and save writes every context present, including empty ones.
     */
    private final Map<String, LinkedHashSet<Integer>> lockedSlotsByContext = new LinkedHashMap<>();

    /**
     * Reassigned only in handleClientTick, under the lock.
     */
    private String activeContext = DEFAULT_CONTEXT;
    private EventBus.EventSubscription tickSubscription;

    private LockSlotManager() {
        this.filePath = FabricLoader.getInstance().getConfigDir().resolve("anoma_lock_slots.json");
    }

    public static LockSlotManager getInstance() {
        return INSTANCE;
    }

    public void initialize() {
        if (!this.initialized.compareAndSet(false, true)) {
            return;
        }

        // Loading before subscribing means the first tick already sees the saved slots.
        this.load();
        this.tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
    }

    public boolean isEnabled() {
        LockSlotModule module = Modules.get(LockSlotModule.class);
        // Returns false when LockSlotModule is not registered.
        return module != null && module.isEnabled();
    }

    public synchronized boolean isLocked(int slotIndex) {
        if (slotIndex < 0 || slotIndex > MAX_TRACKED_SLOT) {
            return false;
        }

        return this.getActiveSlots().contains(slotIndex);
    }

    public synchronized boolean lockSlot(int slotIndex) {
        // Indexes above 40 are refused, so lockSlot(41) returns false and nothing is saved.
        if (slotIndex < 0 || slotIndex > MAX_TRACKED_SLOT) {
            return false;
        }

        // add returns true only for a newly locked index, so repeated calls don't rewrite the
        // file.
        boolean changed = this.getActiveSlots().add(slotIndex);
        if (changed) {
            this.save();
        }
        return changed;
    }

    public synchronized boolean unlockSlot(int slotIndex) {
        if (slotIndex < 0 || slotIndex > MAX_TRACKED_SLOT) {
            return false;
        }

        boolean changed = this.getActiveSlots().remove(slotIndex);
        if (changed) {
            this.save();
        }
        return changed;
    }

    public synchronized boolean toggleSlot(class_1661 inventory, int slotIndex) {
        // The bound here is the inventory's method_5439() size, not MAX_TRACKED_SLOT.
        if (inventory == null || slotIndex < 0 || slotIndex >= inventory.method_5439()) {
            return false;
        }

        // A locked slot is always unlocked, whatever its stack holds.
        if (this.isLocked(slotIndex)) {
            this.unlockSlot(slotIndex);
            return true;
        }

        class_1799 stack = inventory.method_5438(slotIndex);
        // Only a slot whose stack is non-null and not method_7960() can be locked. Otherwise the
        // result is false.
        if (stack == null || stack.method_7960()) {
            return false;
        }

        this.lockSlot(slotIndex);
        return true;
    }

    public static boolean isLockKey(int keyCode) {
        int lockKey = resolveLockKeyCode();
        // Matches only when the configured code is a keyboard code; mouse-button bindings go
        // through isLockMouseButton.
        return KeyBinding.isKeyboardKeyCode(lockKey) && keyCode == lockKey;
    }

    public static boolean isLockMouseButton(int button) {
        int lockKey = resolveLockKeyCode();
        return KeyBinding.isMouseButtonCode(lockKey) && button == lockKey;
    }

    private static int resolveLockKeyCode() {
        LockSlotModule module = Modules.get(LockSlotModule.class);
        if (module == null) {
            // Defaults to left Alt when the module is not registered.
            return GLFW.GLFW_KEY_LEFT_ALT;
        }

        return module.getLockKeyCode();
    }

    public static boolean isProtectedSlotKey(int keyCode) {
        // Returns true for every key except Escape.
        return keyCode != GLFW.GLFW_KEY_ESCAPE;
    }

    public int getOverlayColor() {
        LockSlotModule module = Modules.get(LockSlotModule.class);
        // Returns 0 when the module is not registered.
        return module == null ? 0 : module.getOverlayColor();
    }

    private void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        // The context is resolved outside the lock. Calling getActiveSlots stores an empty set for
        // a context seen for the first time.
        String resolvedContext = this.resolveContext(client);
        synchronized (this) {
            if (!resolvedContext.equals(this.activeContext)) {
                this.activeContext = resolvedContext;
                this.getActiveSlots();
            }
        }

        // Context switching still happens when the module is off; only pruning is skipped.
        if (!this.isEnabled() || client.field_1724 == null) {
            return;
        }

        this.pruneEmptySlots(client.field_1724.method_31548());
    }

    private synchronized void pruneEmptySlots(class_1661 inventory) {
        Set<Integer> activeSlots = this.getActiveSlots();
        boolean changed = false;

        // Iterating over a copy lets entries be removed from the live set without a
        // ConcurrentModificationException.
        for (Integer slotIndex : Set.copyOf(activeSlots)) {
            // An index outside the inventory's method_5439() size is dropped; for example, slot 40
            // when the size is 36.
            if (slotIndex == null || slotIndex < 0 || slotIndex >= inventory.method_5439()) {
                activeSlots.remove(slotIndex);
                changed = true;
                continue;
            }

            class_1799 stack = inventory.method_5438(slotIndex);
            if (stack == null || stack.method_7960()) {
                activeSlots.remove(slotIndex);
                changed = true;
            }
        }

        // All removals from one pass are saved with a single write.
        if (changed) {
            this.save();
        }
    }

        private synchronized LinkedHashSet<Integer> getActiveSlots() {
        // The returned set is the stored one, so callers change the saved state by mutating it
        // directly.
        return this.lockedSlotsByContext.computeIfAbsent(this.activeContext, ignored -> new LinkedHashSet<>());
    }

    private String resolveContext(class_310 client) {
        // Without field_1687 the result is "default", even if server info exists.
        if (client == null || client.field_1687 == null) {
            return DEFAULT_CONTEXT;
        }

        if (client.method_1496()) {
            return "singleplayer";
        }

        class_642 serverInfo = client.method_1558();
        if (serverInfo == null || serverInfo.field_3761 == null || serverInfo.field_3761.isBlank()) {
            return DEFAULT_CONTEXT;
        }

        // field_3761 " MyServer " gives "server:myserver", so case and surrounding spaces don't
        // split one server into two contexts.
        return "server:" + serverInfo.field_3761.trim().toLowerCase(Locale.ROOT);
    }

    private synchronized void load() {
        // Clearing first means a missing file leaves no contexts.
        this.lockedSlotsByContext.clear();
        if (!Files.exists(this.filePath)) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(this.filePath, StandardCharsets.UTF_8)) {
            JsonElement rootElement = JsonParser.parseReader(reader);
            if (!rootElement.isJsonObject()) {
                return;
            }

            JsonObject root = rootElement.getAsJsonObject();
                JsonElement contextsElement = root.get(CONTEXTS_KEY);
                if (!(contextsElement instanceof JsonObject contextsObject)) {
                return;
            }

                for (Map.Entry<String, JsonElement> entry : contextsObject.entrySet()) {
                // A context whose value is not an array is skipped entirely.
                if (!(entry.getValue() instanceof JsonArray array)) {
                    continue;
                }

                LinkedHashSet<Integer> slots = new LinkedHashSet<>();
                for (JsonElement element : array) {
                    // Non-numeric entries are skipped, and numbers outside 0..40 are dropped
                    // below.
                    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                        continue;
                    }

                    int slot = element.getAsInt();
                    if (slot >= 0 && slot <= MAX_TRACKED_SLOT) {
                        slots.add(slot);
                    }
                }

                    this.lockedSlotsByContext.put(entry.getKey(), slots);
            }
        } catch (IOException | RuntimeException exception) {
            // Contexts read before the failure stay loaded. The file is copied to
            // anoma_lock_slots.json.bak, replacing any older backup, so a later save cannot lose
            // its content.
            LOGGER.error("Failed to load lock slot file from {}", this.filePath, exception);
            try {
                Files.copy(this.filePath, this.filePath.resolveSibling(this.filePath.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyException) {
                LOGGER.error("Failed to back up lock slot file {}", this.filePath, copyException);
            }
        }
    }

    private synchronized void save() {
        JsonObject root = new JsonObject();
        JsonObject contexts = new JsonObject();

        for (Map.Entry<String, LinkedHashSet<Integer>> entry : this.lockedSlotsByContext.entrySet()) {
            JsonArray slots = new JsonArray();
            for (Integer slot : entry.getValue()) {
                // The same 0..40 filter as load, so only indexes that load accepts are written.
                if (slot == null || slot < 0 || slot > MAX_TRACKED_SLOT) {
                    continue;
                }

                slots.add(slot);
            }

            contexts.add(entry.getKey(), slots);
        }

        root.add(CONTEXTS_KEY, contexts);

        try {
            Files.createDirectories(this.filePath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(
                    this.filePath,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            )) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            // Write errors are only logged, and the in-memory locks are kept.
            LOGGER.error("Failed to save lock slot file to {}", this.filePath, exception);
        }
    }
}
