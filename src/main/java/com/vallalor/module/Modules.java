package com.vallalor.module;

import java.util.Objects;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Convenience facade for module lookup.
 *
 * <p>The facade initializes lazy bootstrap on demand, then returns the registered instance.
 */
@Environment(EnvType.CLIENT)
public final class Modules {

    private Modules() {}

    public static <T extends Module> T get(Class<T> moduleType) {
        Objects.requireNonNull(moduleType, "moduleType");

        // initialize returns at once after the first successful bootstrap. get returns null when
        // no module of exactly this class is registered.
        com.vallalor.module.ModuleRegistry.initialize();

        return com.vallalor.module.ModuleRegistry.getByType(moduleType);
    }

    public static <T extends Module> Optional<T> optional(Class<T> moduleType) {
        return Optional.ofNullable(get(moduleType));
    }
}
