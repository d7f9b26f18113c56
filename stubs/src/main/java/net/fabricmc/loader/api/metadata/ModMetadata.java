// Part of Anoma's stand-in host: stands in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What the stand-in loader keeps of a fabric.mod.json. */
public interface ModMetadata {
    /** The "id" field. */
    String getId();

    /** The "version" field. */
    Version getVersion();

    /** The "name" field, or the id when there is none. */
    String getName();
}
