/*
 * Maps old setting names to their current names, per module, so that a lookup by a stored name
 * finds the renamed setting. The table is built once at class load by register. resolve matches
 * module and setting names case-insensitively and returns the canonical name with its registered
 * casing. Anything without an alias, including null names, comes back unchanged.
 */
package com.vallalor.module.setting;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SettingNameAliases
{
    private static final Map<String, Map<String, String>> ALIASES = createAliases();

    private SettingNameAliases()
    {
    }

    /**
     * Example: resolve("target esp", "COLOUR") lowercases both names, finds the Target ESP table
     * and returns "Color". resolve("Menu", "Fog") returns "Fog", because that alias belongs to No
     * Render.
     */
    public static String resolve(String moduleName, String settingName)
    {
        if (moduleName == null || settingName == null)
        {
            return settingName;
        }

        Map<String, String> moduleAliases = ALIASES.get(normalize(moduleName));
        if (moduleAliases == null)
        {
            return settingName;
        }

        String resolved = moduleAliases.get(normalize(settingName));
        return resolved == null ? settingName : resolved;
    }

    private static Map<String, Map<String, String>> createAliases()
    {
        Map<String, Map<String, String>> aliases = new HashMap<>();
        register(aliases, "Menu", "Client Colour", "Client Color");
        register(aliases, "Jump Circle", "Use Custom Colour", "Use Custom Color");
        register(aliases, "Jump Circle", "Circle Colour", "Circle Color");
        register(aliases, "Kagune", "Custom Colour", "Custom Color");
        register(aliases, "No Render", "Fog", "No Fog");
        register(aliases, "Target ESP", "Use Custom Colour", "Use Custom Color");
        register(aliases, "Target ESP", "Colour", "Color");
        register(aliases, "Target ESP", "Test", "Wave Motion");
        register(aliases, "Target ESP", "Image Use Custom Colour", "Image Use Custom Color");
        register(aliases, "Target ESP", "Image Colour", "Image Color");
        register(aliases, "CPS HUD", "Color", "Icon Color");
        register(aliases, "Metrics HUD", "Color", "Icon Color");
        register(aliases, "Target HUD", "Donor Color", "Donate Color");
        register(aliases, "FTHelper", "Netherite Scrap Projection", "Trapka Projection");
        register(aliases, "FTHelper", "Netherite Scrap Color", "Trapka Color");
        return aliases;
    }

    /**
     * Keys are stored lowercased and the canonical value is kept as given; registering the same
     * module and old name again replaces the earlier entry.
     */
    private static void register(Map<String, Map<String, String>> aliases, String moduleName, String legacyName, String canonicalName)
    {
        Objects.requireNonNull(aliases, "aliases");
        Objects.requireNonNull(moduleName, "moduleName");
        Objects.requireNonNull(legacyName, "legacyName");
        Objects.requireNonNull(canonicalName, "canonicalName");
        aliases.computeIfAbsent(normalize(moduleName), ignored -> new HashMap<>())
            .put(normalize(legacyName), canonicalName);
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale, so keys stored by register
     * and lookups in resolve agree.
     */
    private static String normalize(String value)
    {
        return value.toLowerCase(Locale.ROOT);
    }
}
