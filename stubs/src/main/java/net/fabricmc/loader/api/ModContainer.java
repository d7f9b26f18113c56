// Part of Anoma's stand-in host: stands in for Fabric Loader's net.fabricmc.loader.api.ModContainer.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A mod found on the class path (one fabric.mod.json). */
public interface ModContainer {
    ModMetadata getMetadata();
}
