// Part of the stand-in host: stands in for Minecraft RegistryWrapper: read access to registries.
package net.minecraft;

public interface class_7225 {
    /** WrapperLookup: the registries of a world. */
    interface class_7874 {
    }
}
