// Part of Anoma's stand-in host: stands in for Fabric Loader's net.fabricmc.api.EnvType.
package net.fabricmc.api;

/** The side a class or member belongs to. */
public enum EnvType {
    CLIENT,
    SERVER
}
