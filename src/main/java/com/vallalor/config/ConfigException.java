package com.vallalor.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A config could not be read, written, found or applied; the message says which and why. */
@Environment(EnvType.CLIENT)
public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
