// Part of Anoma's stand-in host: stands in for Fabric Loader's net.fabricmc.loader.api.Version.
package net.fabricmc.loader.api;

/** A mod's version, kept as the string written in its fabric.mod.json. */
public interface Version {
    /** The version as written, e.g. "1.2.3". */
    String getFriendlyString();
}
