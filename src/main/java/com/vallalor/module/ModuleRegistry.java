/*
 * Keeps every module in three indexes (by exact name, by concrete class and by category) and
 * reports each successful register or unregister to subscribed listeners. Mutations and lookups
 * synchronize on the class object, while listeners are notified after the lock is released and
 * receive an immutable change record. initialize runs the bundled bootstrap once, and lookups
 * return read-only views or the single instance stored under a key.
 */
package com.vallalor.module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static registry holding every registered module, indexed by name, type and category.
 */
@Environment(EnvType.CLIENT)
public final class ModuleRegistry {

    private static final Logger LOGGER = LogManager.getLogger("AnomaModules");

    /**
     * The static block fills a list for every category, so get never returns null here; each list
     * keeps registration order.
     */
    private static final Map<ModuleCategory, List<Module>> MODULES_BY_CATEGORY = new EnumMap<>(ModuleCategory.class);
    private static final Map<String, Module> MODULES_BY_NAME = new HashMap<>();
    /**
     * Keyed by the concrete class, so it holds at most one instance per class, and a lookup by a
     * superclass or interface finds nothing.
     */
    private static final Map<Class<? extends Module>, Module> MODULES_BY_TYPE = new HashMap<>();
    /**
     * Copy-on-write, so notifyListeners iterates a snapshot without locking, and listeners may add
     * or remove listeners while being notified.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Guarded by the class lock and set only after bootstrap returns, so a bootstrap that throws
     * leaves it false.
     */
    private static boolean bootstrapped = false;

    static {
        for (ModuleCategory category : ModuleCategory.values()) {
            MODULES_BY_CATEGORY.put(category, new ArrayList<>());
        }
    }

    private ModuleRegistry() {
    }

    public static void register(Module module) {
        Objects.requireNonNull(module, "module");

        ModuleRegistryChange change;

        synchronized (ModuleRegistry.class) {
            // The name is claimed first, so on a duplicate name nothing else has been touched yet
            // and the throw leaves all three indexes as they were.
            Module existing = MODULES_BY_NAME.putIfAbsent(module.getName(), module);

            if (existing != null) {
                throw new IllegalStateException("Module with name '" + module.getName() + "' already registered");
            }

            Module previousInstance = MODULES_BY_TYPE.putIfAbsent(module.getClass(), module);

            // A different instance of the same class already holds the type slot, so the name
            // entry just added is rolled back before throwing.
            if (previousInstance != null && previousInstance != module) {
                MODULES_BY_NAME.remove(module.getName(), module);
                throw new IllegalStateException("Module type '" + module.getClass().getName() + "' already registered");
            }

            MODULES_BY_CATEGORY.get(module.getCategory()).add(module);

            change = new ModuleRegistryChange(module, module.getCategory(), ChangeType.REGISTERED);
        }

        // This runs outside the lock, so a slow listener does not block other threads that use the
        // registry.
        notifyListeners(change);
    }

    public static void unregister(Module module) {
        Objects.requireNonNull(module, "module");

        ModuleRegistryChange change = null;

        synchronized (ModuleRegistry.class) {
            // Removal is by name, so the entry removed is whichever module holds that name, which
            // need not be the instance passed in; an unknown name changes nothing and sends no
            // notification.
            Module removed = MODULES_BY_NAME.remove(module.getName());

            if (removed != null) {
                MODULES_BY_CATEGORY.get(removed.getCategory()).remove(removed);

                Module registered = MODULES_BY_TYPE.get(removed.getClass());

                // The type slot is cleared only when it points to this exact instance.
                if (registered == removed) {
                    MODULES_BY_TYPE.remove(removed.getClass());
                }

                change = new ModuleRegistryChange(removed, removed.getCategory(), ChangeType.UNREGISTERED);
            }
        }

        if (change != null) {
            notifyListeners(change);
        }
    }

    public static synchronized void initialize() {
        if (bootstrapped) {
            return;
        }

        ModulesBootstrap.bootstrap();

        bootstrapped = true;
    }

    public static synchronized Collection<Module> getAll() {
        // This is a read-only view backed by the map, not a copy, so later changes show through
        // it, and its order follows HashMap iteration.
        return Collections.unmodifiableCollection(MODULES_BY_NAME.values());
    }

    public static synchronized List<Module> getByCategory(ModuleCategory category) {
        Objects.requireNonNull(category, "category");
        return Collections.unmodifiableList(MODULES_BY_CATEGORY.get(category));
    }

    public static synchronized Module getByName(String name) {
        Objects.requireNonNull(name, "name");
        // The lookup is exact and case-sensitive; legacy names are not resolved here.
        return MODULES_BY_NAME.get(name);
    }

    public static synchronized <T extends Module> T getByType(Class<T> moduleType) {
        Objects.requireNonNull(moduleType, "moduleType");

        Module module = MODULES_BY_TYPE.get(moduleType);

        if (module == null) {
            return null;
        }

        return moduleType.cast(module);
    }

    public static void addListener(Listener listener) {
        Objects.requireNonNull(listener, "listener");
        LISTENERS.addIfAbsent(listener);
    }

    public static void removeListener(Listener listener) {
        if (listener == null) {
            return;
        }

        LISTENERS.remove(listener);
    }

    private static void notifyListeners(ModuleRegistryChange change) {
        for (Listener listener : LISTENERS) {
            try {
                listener.onModuleRegistryChanged(change);
            } catch (RuntimeException exception) {
                LOGGER.error("Module registry listener threw an exception", exception);
            }
        }
    }

    /**
     * Describes the nature of a module registry transition.
     */
    @Environment(EnvType.CLIENT)
    public enum ChangeType { REGISTERED, UNREGISTERED }

    /**
     * Subscribes to module registration changes.
     */
    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface Listener {

        void onModuleRegistryChanged(ModuleRegistryChange change);
    }

    /**
     * Snapshot of a module registry transition.
     *
     * @param module   the affected module
     * @param category the module category at the time of the change
     * @param type     the change type
     */
    @Environment(EnvType.CLIENT)
    public record ModuleRegistryChange(Module module, ModuleCategory category, ChangeType type) {

        public ModuleRegistryChange {
            Objects.requireNonNull(module, "module");
            Objects.requireNonNull(category, "category");
            Objects.requireNonNull(type, "type");
        }
    }
}
