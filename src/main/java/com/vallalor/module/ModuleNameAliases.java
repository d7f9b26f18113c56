/*
 * Maps a module name to its current name when it matches a registered legacy name, ignoring case,
 * and returns any other name unchanged. The alias table is built once during class initialization
 * and is only read afterwards.
 */
package com.vallalor.module;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Maps legacy module names, matched case-insensitively, to their current names.
 */
@Environment(EnvType.CLIENT)
public final class ModuleNameAliases {

    private static final Map<String, String> ALIASES = createAliases();

    private ModuleNameAliases() {}

    public static String resolve(String moduleName) {
        if (moduleName == null) {
            return null;
        }

        // Only the lookup key is lowercased, so "cps hud" yields "Metrics HUD", while an unknown
        // "Foo" comes back as "Foo" with its own case kept.
        String resolved = ALIASES.get(normalize(moduleName));
        return resolved == null ? moduleName : resolved;
    }

    private static Map<String, String> createAliases() {
        Map<String, String> aliases = new HashMap<>();
        register(aliases, "CPS HUD", "Metrics HUD");
        return aliases;
    }

    private static void register(
            Map<String, String> aliases,
            String legacyName,
            String canonicalName) {
        Objects.requireNonNull(aliases, "aliases");
        Objects.requireNonNull(legacyName, "legacyName");
        Objects.requireNonNull(canonicalName, "canonicalName");
        // Registering the same lowercased legacy name twice replaces the earlier target.
        aliases.put(normalize(legacyName), canonicalName);
    }

    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT);
    }
}
