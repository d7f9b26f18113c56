/*
 * Client-side chat command that manages named configuration profiles. It splits the argument
 * string into a sub-command word and a remainder, sends each word to its own handler, and each
 * handler passes the real work to the ConfigManager singleton before reporting the result through
 * the CommandContext. The ordered static sub-command table drives both the help text and the
 * sub-command list. Handlers that take an existing name first match it case-insensitively against
 * the stored names, so the manager gets the stored spelling. Clipboard handlers reach the
 * clipboard through the client's keyboard field and fail with a CommandException when it is
 * absent.
 */
package com.vallalor.config;

import com.vallalor.commands.Command;
import com.vallalor.commands.CommandContext;
import com.vallalor.commands.CommandException;
import com.vallalor.ui.Colors;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ConfigCommand implements Command {
    /**
     * The only instance, since the constructor is private; callers reach it through getInstance.
     */
    private static final ConfigCommand INSTANCE = new ConfigCommand();

    /**
     * The first alias, ".cfg", is the prefix shown in usage() and in the help text for an empty
     * argument.
     */
    private static final List<String> COMMAND_ALIASES = List.of(".cfg", ".c", ".config", ".cgf", ".fig");
    /**
     * Keyed by sub-command word; the LinkedHashMap keeps insertion order, so the help text lists
     * create, save, remove and the rest in the order they are put below.
     */
    private static final Map<String, CommandMetadata> COMMAND_DEFINITIONS;
    private static final List<String> SUB_COMMANDS;
    /**
     * Only the text of the unknown-command error; the switch in execute decides which words are
     * accepted.
     */
    private static final String SUPPORTED_COMMANDS = "create/save/remove/load/list/reset/dir";

    static {
        Map<String, CommandMetadata> commands = new LinkedHashMap<>();
        commands.put("create", new CommandMetadata("create <name>", ArgumentType.NEW_CONFIG_NAME, "Create a new config and make it active"));
        commands.put("save", new CommandMetadata("save [name]", ArgumentType.EXISTING_CONFIG_NAME, "Save current state to the active or specified config"));
        commands.put("remove", new CommandMetadata("remove <name>", ArgumentType.EXISTING_CONFIG_NAME, "Delete a saved config"));
        commands.put("load", new CommandMetadata("load <name>", ArgumentType.EXISTING_CONFIG_NAME, "Load a config and apply its settings"));
        commands.put("list", new CommandMetadata("list", ArgumentType.NONE, "Show all available configs"));
        commands.put("reset", new CommandMetadata("reset", ArgumentType.NONE, "Reset client to factory default settings"));
        commands.put("dir", new CommandMetadata("dir", ArgumentType.NONE, "Show the config directory path"));
        commands.put("export", new CommandMetadata("export", ArgumentType.NONE, "Copy the active config's share code to the clipboard"));
        commands.put("import", new CommandMetadata("import", ArgumentType.NONE, "Import a config from the share code in the clipboard"));
        COMMAND_DEFINITIONS = Collections.unmodifiableMap(commands);
        // Taken from the wrapped map's key set, so this list has the same order and cannot be
        // changed.
        SUB_COMMANDS = List.copyOf(COMMAND_DEFINITIONS.keySet());
    }

    private ConfigCommand() {
    }

    public static ConfigCommand getInstance() {
        return INSTANCE;
    }

    public List<String> getCommandAliases() {
        return COMMAND_ALIASES;
    }

    public List<String> getSubCommands() {
        return SUB_COMMANDS;
    }

    public Map<String, CommandMetadata> getCommandMetadata() {
        return COMMAND_DEFINITIONS;
    }

    @Override
    public String name() {
        return "config";
    }

    @Override
    public List<String> aliases() {
        return COMMAND_ALIASES;
    }

    @Override
    public String usage() {
        // Gives ".cfg <create/save/remove/load/list/reset/dir>".
        return COMMAND_ALIASES.get(0) + " <create/save/remove/load/list/reset/dir>";
    }

    @Override
    public String description() {
        return "Manage client configuration profiles";
    }

    @Override
    public void execute(CommandContext context, String arguments) throws CommandException, ConfigException {
        // Checked before the blank test, so even an empty argument fails here while the manager is
        // not initialized.
        if (!ConfigManager.getInstance().isInitialized()) {
            throw new CommandException("Configuration system is not ready yet");
        }

        // A blank argument prints every entry as alias plus usage, joined by ", ", for example
        // "Usage: .cfg create <name>, .cfg save [name], ...".
        if (arguments == null || arguments.isBlank()) {
            context.sendInfo("Usage: " + COMMAND_DEFINITIONS.values().stream()
                    .map(cmd -> COMMAND_ALIASES.get(0) + " " + cmd.usage())
                    .collect(Collectors.joining(", ")));
            return;
        }

        // Splits at the first run of whitespace into at most two parts: "Load My Profile " gives
        // "Load" and "My Profile ". A leading space gives an empty first part, which falls to the
        // unknown-command branch.
        String[] parts = arguments.split("\\s+", 2);
        // Locale.ROOT keeps matching independent of the default locale; under a Turkish locale,
        // for example, "LIST" would otherwise lowercase to a word with a dotless i.
        String subCommand = parts[0].toLowerCase(Locale.ROOT);
        // Trimmed so trailing spaces never reach a name; with no second part it is "", which the
        // handlers treat as a missing name.
        String remainder = parts.length > 1 ? parts[1].trim() : "";

        switch (subCommand) {
            case "create" -> handleCreate(context, remainder);
            case "save" -> handleSave(context, remainder);
            case "remove" -> handleRemove(context, remainder);
            case "load" -> handleLoad(context, remainder);
            case "list" -> handleList(context);
            case "reset" -> handleReset(context);
            case "dir" -> handleDir(context);
            case "export" -> handleExport(context);
            case "import" -> handleImport(context);
            default -> throw new CommandException("Unknown command. Use " + SUPPORTED_COMMANDS);
        }
    }

    private void handleCreate(CommandContext context, String name) throws CommandException, ConfigException {
        if (name == null || name.isBlank()) {
            throw new CommandException("Specify config name");
        }
        // Reports the name returned by the manager rather than the text that was typed.
        String resolved = ConfigManager.getInstance().createConfig(name);
        context.sendSuccess("Config '" + resolved + "' created and activated");
    }

    private void handleRemove(CommandContext context, String name) throws CommandException, ConfigException {
        if (name == null || name.isBlank()) {
            throw new CommandException("Specify config name to delete");
        }
        // Resolving first means an unknown name fails with "not found" before anything is deleted,
        // and the manager receives the stored spelling.
        String resolved = resolveExistingName(name);
        ConfigManager.getInstance().removeConfig(resolved);
        context.sendSuccess("Config '" + resolved + "' deleted");
    }

    private void handleSave(CommandContext context, String name) throws CommandException, ConfigException {
        String resolved;
        // Without a name the active config is saved, so a missing active name is rejected before
        // any save call.
        if (name == null || name.isBlank()) {
            resolved = ConfigManager.getInstance().getActiveConfigName();
            if (resolved == null || resolved.isBlank()) {
                throw new CommandException("No active config selected");
            }
            ConfigManager.getInstance().saveActiveConfig();
        } else {
            // A named save only works for an existing config, because resolveExistingName throws
            // on unknown names; new names have to go through create.
            resolved = resolveExistingName(name);
            ConfigManager.getInstance().saveConfig(resolved);
        }
        context.sendSuccess("Config '" + resolved + "' saved");
    }

    private void handleLoad(CommandContext context, String name) throws CommandException, ConfigException {
        // Checked here so the error names the action; resolveExistingName would only say "Specify
        // config name".
        if (name == null || name.isBlank()) {
            throw new CommandException("Specify config name to load");
        }
        String resolved = resolveExistingName(name);
        ConfigManager.getInstance().loadConfig(resolved);
        context.sendSuccess("Config '" + resolved + "' loaded");
    }

    private void handleList(CommandContext context) {
        List<String> configs = ConfigManager.getInstance().getConfigNames();
        if (configs.isEmpty()) {
            context.sendInfo("No available configs");
            return;
        }
        String active = ConfigManager.getInstance().getActiveConfigName();
        // Builds one line: "Available configs: " followed by the names joined with " | ". For
        // example, with [default, pvp], pvp active and unsaved changes, it reads "Available
        // configs: default | pvp *", with pvp given the client primary color.
        net.minecraft.class_5250 builder = net.minecraft.class_2561.method_43470("Available configs: ");
        for (int i = 0; i < configs.size(); i++) {
            String name = configs.get(i);
            net.minecraft.class_5250 nameText = net.minecraft.class_2561.method_43470(name);
            // Exact, case-sensitive match; Objects.equals means a null active name highlights
            // nothing.
            if (Objects.equals(name, active)) {
                nameText = nameText.method_10862(net.minecraft.class_2583.field_24360.method_27703(net.minecraft.class_5251.method_27717(Colors.getClientPrimary())));
                if (ConfigManager.getInstance().hasUnsavedChanges()) {
                    nameText = nameText.method_10852(net.minecraft.class_2561.method_43470(" *"));
                }
            }
            builder = builder.method_10852(nameText);
            // Adds a separator only between entries, never after the last one.
            if (i < configs.size() - 1) {
                builder = builder.method_10852(net.minecraft.class_2561.method_43470(" | "));
            }
        }
        context.sendInfo(builder);
    }

    private void handleReset(CommandContext context) throws ConfigException {
        // Resets right away, with no confirmation step in this command.
        ConfigManager.getInstance().resetToFactoryDefaults();
        context.sendSuccess("Client configuration reset to factory defaults");
    }

    private void handleDir(CommandContext context) throws CommandException {
        // Made absolute and normalized, so segments such as ".." are removed before the path is
        // copied and printed.
        String path = ConfigManager.getInstance().getConfigDirectory().toAbsolutePath().normalize().toString();
        keyboard(context).method_1455(path);
        context.sendSuccess("Config directory copied to clipboard");
        // The path is also printed, so it can still be read in chat.
        context.sendInfo(path);
    }

    private void handleExport(CommandContext context) throws CommandException, ConfigException {
        // Whatever exportActiveConfig returns goes to the clipboard before the success message is
        // built.
        keyboard(context).method_1455(ConfigManager.getInstance().exportActiveConfig());
        context.sendSuccess("Share code of '" + ConfigManager.getInstance().getActiveConfigName() + "' copied to clipboard");
    }

    private void handleImport(CommandContext context) throws CommandException, ConfigException {
        // The clipboard text is passed unchanged to importConfig, and the name it returns is
        // reported.
        String resolved = ConfigManager.getInstance().importConfig(keyboard(context).method_1460());
        context.sendSuccess("Config '" + resolved + "' imported and activated");
    }

    // The keyboard holds the clipboard.
    private static net.minecraft.class_309 keyboard(CommandContext context) throws CommandException {
        net.minecraft.class_310 client = context.client();
        // Checks both the client and its keyboard field, so clipboard sub-commands end with a
        // CommandException instead of a null dereference.
        if (client == null || client.field_1774 == null) {
            throw new CommandException("Keyboard unavailable for clipboard operations");
        }
        return client.field_1774;
    }

    // Matches the given name case-insensitively and returns the stored spelling.
    private String resolveExistingName(String name) throws CommandException {
        // A null or whitespace-only name counts as missing.
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            throw new CommandException("Specify config name");
        }
        List<String> configs = ConfigManager.getInstance().getConfigNames();
        // The first match in the manager's order wins: "PVP" returns "pvp", and if two stored
        // names differ only in case, the earlier one is returned.
        for (String config : configs) {
            if (config.equalsIgnoreCase(trimmed)) {
                return config;
            }
        }
        // The error echoes the trimmed input, not the stored spelling.
        throw new CommandException("Config '" + trimmed + "' not found");
    }

    /**
     * The kind of argument a sub-command takes, as recorded in its metadata.
     */
    @Environment(EnvType.CLIENT)
    public enum ArgumentType {
        NONE,
        NEW_CONFIG_NAME,
        EXISTING_CONFIG_NAME
    }

    @Environment(EnvType.CLIENT)
    public record CommandMetadata(String usage, ArgumentType argumentType, String description) {}
}
