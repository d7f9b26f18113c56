package com.vallalor.commands;

import com.vallalor.config.ConfigException;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A client-side chat command, typed with the {@code .} prefix and never sent to the server.
 *
 * @see CommandManager
 */
@Environment(EnvType.CLIENT)
public interface Command {

    /**
     * @return the command's name without the prefix, e.g. {@code "bind"}
     */
    String name();

    /**
     * @return other names of the command; they may be written with or without the prefix
     */
    List<String> aliases();

    /**
     * @return how the command is typed, shown after a mistaken use
     */
    String usage();

    /**
     * @return one line saying what the command does
     */
    String description();

    /**
     * Runs the command.
     *
     * @param context where the command answers
     * @param arguments everything typed after the command name, trimmed (empty when nothing was typed)
     * @throws CommandException when the command was used wrongly; its message is shown to the player
     * @throws ConfigException when a config operation fails; its message is shown to the player
     */
    void execute(CommandContext context, String arguments) throws CommandException, ConfigException;
}
