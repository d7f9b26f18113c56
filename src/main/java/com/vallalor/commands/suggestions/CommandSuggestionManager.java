/*
 * Turns the chat text typed so far into suggestions and keeps no state, so commands, modules and
 * configs are read fresh on each call. collect either offers the held item's name after Search
 * Helper's command, or splits the text after the prefix at the first whitespace. Before that
 * whitespace it matches command names; after it, only BindCommand and ConfigCommand get
 * sub-command and argument suggestions. Every candidate goes through add, which keeps it only when
 * it starts with the typed fragment, ignoring case, and stores the untyped rest as the completion
 * suffix.
 */
package com.vallalor.commands.suggestions;

import com.vallalor.commands.BindCommand;
import com.vallalor.commands.Command;
import com.vallalor.commands.CommandManager;
import com.vallalor.commands.bind.KeyNameResolver;
import com.vallalor.config.ConfigCommand;
import com.vallalor.config.ConfigManager;
import com.vallalor.module.Module;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.Modules;
import com.vallalor.module.misc.SearchHelperModule;
import com.vallalor.module.setting.Setting;
import com.vallalor.module.setting.SwitchSetting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Works out what to suggest for the chat text typed so far (the cursor is taken to be at its end):
 * command names, then sub-commands, then their arguments (modules and settings, binding modes, key names, config names);
 * with Search Helper on, the held item's name after its search command.
 */
@Environment(EnvType.CLIENT)
public final class CommandSuggestionManager {
    private static final List<String> MODES = List.of("toggle", "hold");
    // The mode words BindCommand accepts before the key.
    private static final Set<String> MODE_TOKENS = Set.of("toggle", "t", "hold", "h");

    private CommandSuggestionManager() {
    }

    /**
     * @return true when the chat text is a command being typed
     */
    public static boolean supportsInput(String chatText) {
        // The prefix check only needs the text to start with it, so "." alone already counts and
        // lists every command; Search Helper text counts only while that module is on.
        return chatText != null && (chatText.startsWith(CommandManager.PREFIX) || searchCommandPrefix(chatText) != null);
    }

    /**
     * @return Search Helper's command (such as "/ah search") when it is on and the chat text continues it, else null
     */
    private static String searchCommandPrefix(String chatText) {
        SearchHelperModule searchHelper = Modules.get(SearchHelperModule.class);
        if (searchHelper == null || !searchHelper.isEnabled()) {
            return null;
        }
        // The trailing space is part of the match, so the search command counts only once the
        // player has typed past it; case is ignored.
        String prefix = searchHelper.getCommandPrefix() + " ";
        return chatText.regionMatches(true, 0, prefix, 0, prefix.length()) ? prefix : null;
    }

    // Search Helper: the held item's name as the search term.
    private static void suggestHeldItem(String typed, List<CommandSuggestions.SuggestionEntry> out) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1724.method_6047().method_7960()) {
            return;
        }
        String itemName = client.field_1724.method_6047().method_7964().getString();
        add(out, itemName, typed, itemName, "Held item", false);
    }

    /**
     * @return the suggestions for the chat text, or null when there are none
     */
    public static CommandSuggestions.SuggestionSet collect(String chatText) {
        if (!supportsInput(chatText)) {
            return null;
        }
        String searchPrefix = searchCommandPrefix(chatText);
        if (searchPrefix != null && !chatText.startsWith(CommandManager.PREFIX)) {
            List<CommandSuggestions.SuggestionEntry> items = new ArrayList<>();
            suggestHeldItem(chatText.substring(searchPrefix.length()), items);
            return items.isEmpty() ? null : new CommandSuggestions.SuggestionSet(items);
        }
        String body = chatText.substring(CommandManager.PREFIX.length());
        List<CommandSuggestions.SuggestionEntry> entries = new ArrayList<>();
        // Before the first whitespace the player is still typing a command name; after it, the
        // name is looked up and the rest goes to that command's suggester.
        int space = indexOfWhitespace(body);
        if (space < 0) {
            suggestCommands(body, entries);
        } else {
            // find ignores case and a leading prefix and returns null for an unknown name, which
            // fails both instanceof tests, so other commands get no argument suggestions.
            Command command = CommandManager.getInstance().find(body.substring(0, space));
            String rest = body.substring(space).stripLeading();
            if (command instanceof BindCommand bind) {
                suggestBind(bind, rest, entries);
            } else if (command instanceof ConfigCommand config) {
                suggestConfig(config, rest, entries);
            }
        }
        return entries.isEmpty() ? null : new CommandSuggestions.SuggestionSet(entries);
    }

    private static void suggestCommands(String typed, List<CommandSuggestions.SuggestionEntry> out) {
        for (Command command : CommandManager.getInstance().getCommands()) {
            List<String> names = new ArrayList<>();
            names.add(command.name());
            names.addAll(command.aliases());
            for (String name : names) {
                // Aliases may carry the prefix, so it is stripped before matching; for ".bi" a
                // command named bind gives label ".bind" and suffix "nd ".
                String bare = name.startsWith(CommandManager.PREFIX) ? name.substring(CommandManager.PREFIX.length()) : name;
                if (add(out, bare, typed, CommandManager.PREFIX + bare, command.description(), true)) {
                    // Stopping at the first matching name keeps each command to one row, and the
                    // name is tried before any alias.
                    break;
                }
            }
        }
    }

    private static void suggestBind(BindCommand bind, String rest, List<CommandSuggestions.SuggestionEntry> out) {
        Map<String, BindCommand.CommandMetadata> subCommands = bind.getCommandMetadata();
        int space = indexOfWhitespace(rest);
        if (space < 0) {
            subCommands.forEach((name, metadata) ->
                    add(out, name, rest, metadata.usage(), metadata.description(), !metadata.argumentTypes().isEmpty()));
            return;
        }
        // The typed sub-command is lower-cased before the lookup, so it matches only metadata keys
        // stored in lower case.
        BindCommand.CommandMetadata metadata = subCommands.get(rest.substring(0, space).toLowerCase(Locale.ROOT));
        if (metadata == null || !metadata.argumentTypes().contains(BindCommand.ArgumentType.TARGET)) {
            return;
        }
        boolean takesKey = metadata.argumentTypes().contains(BindCommand.ArgumentType.KEY);
        String arguments = rest.substring(space).stripLeading();
        String lowerArguments = arguments.toLowerCase(Locale.ROOT);
        // Module names may hold spaces: the target is matched as a whole before mode and key are looked at.
        for (String target : targetNames(arguments.contains("."))) {
            add(out, target, arguments, target, target.contains(".") ? "Setting" : "Module", takesKey);
        }
        if (!takesKey) {
            return;
        }
        // The longest target followed by a space wins: with modules "Auto" and "Auto Tool" and
        // arguments "auto tool hold g", the target is "Auto Tool".
        String target = null;
        for (String candidate : targetNames(true)) {
            if (lowerArguments.startsWith(candidate.toLowerCase(Locale.ROOT) + " ")
                    && (target == null || candidate.length() > target.length())) {
                target = candidate;
            }
        }
        if (target == null) {
            return;
        }
        // The -1 limit keeps a trailing empty token, so "hold " splits into "hold" and "" and
        // reaches the key list; a plain split would leave one token and offer modes again.
        String[] tokens = arguments.substring(target.length()).stripLeading().split("\\s+", -1);
        // One token may be a mode or already the key, so both lists are offered; a second token
        // gets keys only after a known mode word.
        if (tokens.length == 1) {
            for (String mode : MODES) {
                add(out, mode, tokens[0], mode, "Binding mode", true);
            }
            suggestKeys(tokens[0], out);
        } else if (tokens.length == 2 && MODE_TOKENS.contains(tokens[0].toLowerCase(Locale.ROOT))) {
            suggestKeys(tokens[1], out);
        }
    }

    private static void suggestKeys(String typed, List<CommandSuggestions.SuggestionEntry> out) {
        for (String key : KeyNameResolver.getKeyNames()) {
            // NONE resolves to GLFW_KEY_UNKNOWN and is left out; every listed name resolves, so
            // the Integer never unboxes a null.
            if (KeyNameResolver.resolve(key) != GLFW.GLFW_KEY_UNKNOWN) {
                add(out, key, typed, key, "Key", false);
            }
        }
    }

    private static void suggestConfig(ConfigCommand config, String rest, List<CommandSuggestions.SuggestionEntry> out) {
        Map<String, ConfigCommand.CommandMetadata> subCommands = config.getCommandMetadata();
        int space = indexOfWhitespace(rest);
        if (space < 0) {
            subCommands.forEach((name, metadata) -> add(out, name, rest, metadata.usage(), metadata.description(),
                    metadata.argumentType() != ConfigCommand.ArgumentType.NONE));
            return;
        }
        ConfigCommand.CommandMetadata metadata = subCommands.get(rest.substring(0, space).toLowerCase(Locale.ROOT));
        // Only sub-commands taking an existing config name get argument suggestions, drawn from
        // ConfigManager's current names.
        if (metadata == null || metadata.argumentType() != ConfigCommand.ArgumentType.EXISTING_CONFIG_NAME) {
            return;
        }
        String typed = rest.substring(space).stripLeading();
        for (String name : ConfigManager.getInstance().getConfigNames()) {
            add(out, name, typed, name, "Config", false);
        }
    }

    // Modules the player can bind, sorted by name; with settings, also "Module.Setting" for their switch settings.
    private static List<String> targetNames(boolean withSettings) {
        List<Module> modules = new ArrayList<>(ModuleRegistry.getAll());
        modules.sort(Comparator.comparing(module -> module.getName().toLowerCase(Locale.ROOT)));
        List<String> names = new ArrayList<>();
        for (Module module : modules) {
            // Modules reporting isAvailableForInteraction false are skipped with all their
            // settings; only SwitchSetting settings become targets.
            if (!module.isAvailableForInteraction()) {
                continue;
            }
            names.add(module.getName());
            if (withSettings) {
                for (Setting<?> setting : module.getSettings()) {
                    if (setting instanceof SwitchSetting) {
                        names.add(module.getName() + "." + setting.getName());
                    }
                }
            }
        }
        return names;
    }

    // Adds the candidate when it starts with what was typed (ignoring case); the suffix is the rest of it.
    private static boolean add(List<CommandSuggestions.SuggestionEntry> out, String candidate, String typed,
            String label, String description, boolean moreFollows) {
        // An empty fragment matches every candidate, and a fragment longer than the candidate
        // never does; candidate "bind" with typed "BI" gives suffix "nd", plus " " when
        // moreFollows.
        if (!candidate.regionMatches(true, 0, typed, 0, typed.length())) {
            return false;
        }
        out.add(new CommandSuggestions.SuggestionEntry(label, description,
                candidate.substring(typed.length()) + (moreFollows ? " " : "")));
        return true;
    }

    /**
     * Any whitespace character ends the word, not just a space.
     */
    private static int indexOfWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
