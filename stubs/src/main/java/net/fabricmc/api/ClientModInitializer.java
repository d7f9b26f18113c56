// Part of Anoma's stand-in host: stands in for Fabric Loader's net.fabricmc.api.ClientModInitializer.
package net.fabricmc.api;

/** The "client" entrypoint of a mod: the stand-in launcher calls it once, on the client. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
