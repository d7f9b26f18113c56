package com.vallalor.commands;

import com.vallalor.config.ConfigException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the chat commands and runs a chat line that is one of them.
 *
 * <p>A line is a command when it starts with {@link #PREFIX} directly followed by a letter ({@code .bind ...});
 * such a line never reaches the server. Names and aliases match case-insensitively, with or without the prefix.</p>
 */
@Environment(EnvType.CLIENT)
public final class CommandManager {
    public static final String PREFIX = ".";

    private static final Logger LOGGER = LogManager.getLogger("AnomaCommands");
    private static final CommandManager INSTANCE = new CommandManager();

    private final List<Command> commands = new ArrayList<>();
    private final Map<String, Command> commandsByName = new LinkedHashMap<>();

    private CommandManager() {
    }

    public static CommandManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a command under its name and aliases. A command whose name is already registered is ignored.
     */
    public synchronized void register(Command command) {
        String name = normalize(command.name());
        if (commandsByName.containsKey(name)) {
            return;
        }
        commands.add(command);
        commandsByName.put(name, command);
        for (String alias : command.aliases()) {
            commandsByName.putIfAbsent(normalize(alias), command);
        }
    }

    public synchronized List<Command> getCommands() {
        return List.copyOf(commands);
    }

    /**
     * @param name a command name or alias, with or without the prefix
     * @return the command, or null when none has that name
     */
    public synchronized Command find(String name) {
        return name == null ? null : commandsByName.get(normalize(name));
    }

    /**
     * Runs the chat line if it is a command.
     *
     * @param message the chat line as typed
     * @return true when the line was a command (answered in chat, not to be sent), false otherwise
     */
    public boolean handleMessage(String message) {
        if (message == null) {
            return false;
        }
        String trimmed = message.trim();
        if (!trimmed.startsWith(PREFIX) || trimmed.length() == PREFIX.length()
                || !Character.isLetter(trimmed.codePointAt(PREFIX.length()))) {
            return false;
        }
        String[] parts = trimmed.substring(PREFIX.length()).split("\\s+", 2);
        String arguments = parts.length > 1 ? parts[1].trim() : "";
        CommandContext context = new CommandContext(class_310.method_1551());
        Command command = find(parts[0]);
        if (command == null) {
            context.sendError("Unknown command '" + PREFIX + parts[0] + "'. Commands: " + getCommands().stream()
                    .map(known -> PREFIX + known.name())
                    .collect(Collectors.joining(", ")));
            return true;
        }
        try {
            command.execute(context, arguments);
        } catch (CommandException ex) {
            context.sendError(ex.getMessage());
            if (!ex.getMessage().startsWith("Usage:")) {
                context.sendInfo("Usage: " + command.usage());
            }
        } catch (ConfigException ex) {
            context.sendError(ex.getMessage());
        } catch (RuntimeException ex) {
            LOGGER.error("Command '{}' failed", trimmed, ex);
            context.sendError("Command failed: " + ex.getMessage());
        }
        return true;
    }

    private static String normalize(String name) {
        String trimmed = name.trim();
        if (trimmed.startsWith(PREFIX)) {
            trimmed = trimmed.substring(PREFIX.length());
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }
}
