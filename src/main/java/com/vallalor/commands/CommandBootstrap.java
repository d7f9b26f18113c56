/*
 * Registers the bind, config and music-info commands with the shared CommandManager; the
 * synchronized flag makes a repeated initialize call return without registering anything again.
 */
package com.vallalor.commands;

import com.vallalor.config.ConfigCommand;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Registers the client's chat commands at start-up.
 */
@Environment(EnvType.CLIENT)
public final class CommandBootstrap {
    private static boolean initialized;

    private CommandBootstrap() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        CommandManager manager = CommandManager.getInstance();
        // Registration order sets the order getCommands lists the commands in, and an alias
        // already taken by an earlier command stays with it.
        manager.register(BindCommand.getInstance());
        manager.register(ConfigCommand.getInstance());
        manager.register(new MusicInfoCommand());
        initialized = true;
    }
}
