package com.vallalor.commands;

import com.vallalor.commands.bind.KeyNameResolver;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.bind.BindingManager;
import com.vallalor.module.bind.BindingMode;
import com.vallalor.module.bind.SettingBinding;
import com.vallalor.module.setting.Setting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.ui.Colors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import org.lwjgl.glfw.GLFW;

/**
 * Singleton bind command with aliases, metadata and usage support for managing
 * binds.
 *
 * <p>This command provides functionality to add, remove, and list key bindings.</p>
 *
 * @see CommandMetadata
 * @see ArgumentType
 */
@Environment(EnvType.CLIENT)
public final class BindCommand implements Command {

	private static final BindCommand INSTANCE = new BindCommand();
	private static final List<String> COMMAND_ALIASES = List.of(
			".bind",
			".b",
			".keybind"
	);
	
	private static final Map<String, CommandMetadata> COMMAND_DEFINITIONS;
	
	static {
		Map<String, CommandMetadata> definitions = new LinkedHashMap<>();
		definitions.put("add",
				new CommandMetadata(
						"add <module[.setting]> [mode] <key>",
						List.of(ArgumentType.TARGET, ArgumentType.MODE, ArgumentType.KEY),
						"Create a binding for a module or boolean setting"
				));
		definitions.put("remove",
				new CommandMetadata(
						"remove <module[.setting]>",
						List.of(ArgumentType.TARGET),
						"Remove a module or setting binding"
				));
		definitions.put("list",
				new CommandMetadata(
						"list",
						List.of(),
						"Show active module and setting bindings"
				));
		COMMAND_DEFINITIONS = Collections.unmodifiableMap(definitions);
	}

	private BindCommand() {}

	public static BindCommand getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Gets the list of command aliases for this command.
	 * 
	 * @return an unmodifiable list of valid aliases (e.g., [".bind", ".b", ".keybind"])
	 */
	public List<String> getCommandAliases() {
		return COMMAND_ALIASES;
	}
	
	/**
	 * Gets the command metadata definitions.
	 * 
	 * @return a map of subcommand names to their metadata
	 */
	public Map<String, CommandMetadata> getCommandMetadata() {
		return COMMAND_DEFINITIONS;
	}
	
	@Override
	public String name() {
		return "bind";
	}

	@Override
	public List<String> aliases() {
		return COMMAND_ALIASES;
	}

	@Override
	public String usage() {
		return COMMAND_ALIASES.get(0) + " <add/remove/list>";
	}

	@Override
	public String description() {
		return "Manage module and setting bindings";
	}

	/**
	 * Executes the bind command with the given arguments.
	 * 
	 * @param context the command context
	 * @param arguments subcommand and its arguments
	 * @throws CommandException if the command fails
	 */
	@Override
	public void execute(CommandContext context, String arguments) throws CommandException {
		if (arguments == null || arguments.isBlank()) {
			context.sendInfo("Usage: " + COMMAND_ALIASES.get(0) + " " + COMMAND_DEFINITIONS.get("add").usage());
			context.sendInfo("       " + COMMAND_ALIASES.get(0) + " " + COMMAND_DEFINITIONS.get("remove").usage());
			context.sendInfo("       " + COMMAND_ALIASES.get(0) + " " + COMMAND_DEFINITIONS.get("list").usage());
			return;
		}
		String trimmedArguments = arguments.trim();
		if (trimmedArguments.isEmpty()) {
			throw new CommandException("Specify a subcommand: add/remove/list");
		}
		String[] split = trimmedArguments.split("\\s+", 2);
		if (split.length == 0) {
			throw new CommandException("Specify a subcommand: add/remove/list");
		}
		String sub = split[0].toLowerCase(Locale.ROOT);
		String remainder = split.length > 1 ? split[1].trim() : "";
		switch (sub) {
			case "add" -> handleAdd(context, remainder);
			case "remove" -> handleRemove(context, remainder);
			case "list" -> handleList(context);
			default -> throw new CommandException("Unknown subcommand. Use add/remove/list");
		}
	}

	/**
	 * Handles the bind add subcommand.
	 * 
	 * @param context the command context
	 * @param arguments the arguments after "add"
	 * @throws CommandException if the add operation fails
	 */
	private void handleAdd(CommandContext context, String arguments) throws CommandException {
		if (arguments == null || arguments.isBlank()) {
			throw new CommandException("Usage: " + COMMAND_ALIASES.get(0) + " " + COMMAND_DEFINITIONS.get("add").usage());
		}
		String[] tokens = arguments.trim().split("\\s+");
		if (tokens.length < 2) {
			throw new CommandException("Usage: " + COMMAND_ALIASES.get(0) + " " + COMMAND_DEFINITIONS.get("add").usage());
		}
		ParsedAddArguments parsed = parseAddArguments(tokens);
		if (parsed.targetToken().isBlank()) {
			throw new CommandException("Specify module or module.setting");
		}
		Target target = resolveTarget(parsed.targetToken());
		BindingMode mode = parsed.mode();
		int keyCode = parseKeyCode(parsed.keyToken());
		if (keyCode == GLFW.GLFW_KEY_UNKNOWN) {
			throw new CommandException("Specify a valid key name");
		}
		BindingManager manager = BindingManager.getInstance();
		if (target.isModule()) {
			manager.updateModuleBinding(target.module(), keyCode, mode);
			context.sendSuccess("Module '" + target.module().getName() + "' bound to " + manager.formatKeyName(keyCode) + " (" + mode + ")");
		} else {
			Setting<?> setting = target.setting();
			if (!(setting instanceof SwitchSetting)) {
				throw new CommandException("Only switch settings can be bound via command");
			}
			boolean defaultValue = Boolean.TRUE.equals(setting.getDefaultValue());
			boolean targetValue = !defaultValue;
			try {
				manager.putSettingBinding(target.module(), setting, mode, keyCode, targetValue);
			} catch (IllegalArgumentException ex) {
				throw new CommandException(ex.getMessage());
			}
			context.sendSuccess("Setting '" + target.module().getName() + "::" + setting.getName() + "' bound to " + manager.formatKeyName(keyCode) + " (" + mode + ")");
		}
	}

	/**
	 * Handles the bind remove subcommand.
	 * 
	 * @param context the command context
	 * @param arguments the arguments after "remove"
	 * @throws CommandException if the remove operation fails
	 */
	private void handleRemove(CommandContext context, String arguments) throws CommandException {
		if (arguments == null || arguments.isBlank()) {
			throw new CommandException("Usage: " + COMMAND_ALIASES.get(0) + " " + COMMAND_DEFINITIONS.get("remove").usage());
		}
		Target target = resolveTarget(arguments);
		BindingManager manager = BindingManager.getInstance();
		if (target.isModule()) {
			manager.updateModuleBinding(target.module(), GLFW.GLFW_KEY_UNKNOWN, BindingMode.TOGGLE);
			context.sendSuccess("Module '" + target.module().getName() + "' unbound");
			return;
		}
		SettingBinding binding = manager.getSettingBinding(target.module().getName(), target.setting().getName());
		if (binding == null) {
			throw new CommandException("No binding found for '" + target.module().getName() + "::" + target.setting().getName() + "'");
		}
		manager.removeSettingBinding(target.module().getName(), target.setting().getName());
		context.sendSuccess("Setting binding removed for '" + target.module().getName() + "::" + target.setting().getName() + "'");
	}

	/**
	 * Handles the bind list subcommand.
	 * 
	 * @param context the command context
	 */
	private void handleList(CommandContext context) {
		BindingManager manager = BindingManager.getInstance();
		List<com.vallalor.module.Module> modules = new ArrayList<>(ModuleRegistry.getAll());
		modules.sort(Comparator
				.comparing((com.vallalor.module.Module module) -> module.getName().toLowerCase(Locale.ROOT))
				.thenComparing(com.vallalor.module.Module::getName));
		List<class_5250> lines = new ArrayList<>();
		for (com.vallalor.module.Module module : modules) {
			if (!module.isAvailableForInteraction()) continue;
			int keyCode = module.getKeyBinding().getKeyCode();
			if (keyCode == GLFW.GLFW_KEY_UNKNOWN) continue;
			BindingMode mode = module.getKeyBinding().getMode();
			String keyName = manager.formatKeyName(keyCode);
			String baseText = module.getName() + " -> Module -> " + mode + " -> ";
			class_5250 line = class_2561.method_43470(baseText).method_10852(colorize(keyName));
			lines.add(line);
		}
		List<BindingManager.ResolvedBinding> bindings = manager.getSettingBindings();
		for (BindingManager.ResolvedBinding resolved : bindings) {
			if (!resolved.module().isAvailableForInteraction()) continue;
			SettingBinding binding = resolved.binding();
			String keyName = manager.formatKeyName(binding.getKeyCode());
			String baseText = binding.getModuleName() + " -> " + binding.getSettingName() + " -> " + binding.getMode() + " -> ";
			class_5250 line = class_2561.method_43470(baseText).method_10852(colorize(keyName));
			lines.add(line);
		}
		if (lines.isEmpty()) {
			context.sendInfo("No active bindings");
			return;
		}
		context.sendInfo("Active bindings:");
		for (class_5250 line : lines) {
			context.sendInfo(line);
		}
	}

	@SuppressWarnings("unused")
	/**
	 * Parses a binding mode from string token.
	 * 
	 * @param token the mode string to parse
	 * @return the parsed BindingMode
	 * @throws CommandException if the token is not a valid mode
	 */
	private BindingMode parseMode(String token) throws CommandException {
		if (token == null || token.isBlank()) {
			throw new CommandException("Specify binding mode: toggle or hold");
		}
		return switch (token.toLowerCase(Locale.ROOT)) {
			case "toggle", "t" -> BindingMode.TOGGLE;
			case "hold", "h" -> BindingMode.HOLD;
			default -> throw new CommandException("Unknown mode '" + token + "'. Use toggle or hold");
		};
	}

	/**
	 * Parses add command arguments and extracts target, mode, and key.
	 * 
	 * @param tokens array of tokens from the add command
	 * @return parsed arguments containing target, mode, and key token
	 * @throws CommandException if parsing fails
	 */
	private ParsedAddArguments parseAddArguments(String[] tokens) throws CommandException {
		String keyToken = tokens[tokens.length - 1];
		int keyCode = parseKeyCode(keyToken);
		if (keyCode == GLFW.GLFW_KEY_UNKNOWN) {
			throw new CommandException("Specify a valid key name");
		}
		if (tokens.length == 2) {
			return new ParsedAddArguments(tokens[0], BindingMode.TOGGLE, keyToken);
		}
		String possibleModeToken = tokens[tokens.length - 2];
		BindingMode optionalMode = tryParseMode(possibleModeToken);
		if (optionalMode != null) {
			String targetToken = String.join(" ", Arrays.copyOf(tokens, tokens.length - 2));
			if (targetToken.isBlank()) {
				// fall back to default mode if target is empty
			} else {
				return new ParsedAddArguments(targetToken, optionalMode, keyToken);
			}
		}
		String targetToken = String.join(" ", Arrays.copyOf(tokens, tokens.length - 1));
		return new ParsedAddArguments(targetToken, BindingMode.TOGGLE, keyToken);
	}

	/**
	 * Attempts to parse a token as a binding mode.
	 * 
	 * @param token the token to parse
	 * @return the parsed BindingMode, or null if not a valid mode
	 */
	private BindingMode tryParseMode(String token) {
		if (token == null || token.isBlank()) {
			return null;
		}
		return switch (token.toLowerCase(Locale.ROOT)) {
			case "toggle", "t" -> BindingMode.TOGGLE;
			case "hold", "h" -> BindingMode.HOLD;
			default -> null;
		};
	}

	/**
	 * Parses a key code from a key name string.
	 * 
	 * @param token the key name to parse
	 * @return the key code resolved for the name
	 * @throws CommandException if the key cannot be resolved
	 */
	private int parseKeyCode(String token) throws CommandException {
		if (token == null || token.isBlank()) {
			throw new CommandException("Specify key name");
		}
		Integer code = KeyNameResolver.resolve(token);
		if (code == null) {
			throw new CommandException("Unknown key '" + token + "'");
		}
		return code;
	}

	/**
	 * Resolves a target string to a module or setting.
	 * 
	 * @param token the target token (e.g., "Module" or "Module.Setting")
	 * @return the resolved target
	 * @throws CommandException if the target cannot be found
	 */
	private Target resolveTarget(String token) throws CommandException {
		if (token == null || token.isBlank()) {
			throw new CommandException("Specify module or module.setting");
		}
		String trimmed = token.trim();
		trimmed = stripOptionalQuotes(trimmed);
		int dot = trimmed.indexOf('.');
		String moduleName = dot >= 0 ? trimmed.substring(0, dot).trim() : trimmed;
		moduleName = stripOptionalQuotes(moduleName);
		String settingName = dot >= 0 ? trimmed.substring(dot + 1).trim() : null;
		if (settingName != null) {
			settingName = stripOptionalQuotes(settingName);
		}
		if (moduleName.isEmpty()) {
			throw new CommandException("Specify module name");
		}
		com.vallalor.module.Module module = findModule(moduleName);
		if (module == null) {
			throw new CommandException("Unknown module '" + moduleName + "'");
		}
		if (settingName == null || settingName.isEmpty()) {
			return new Target(module, null);
		}
		Setting<?> setting = findSetting(module, settingName);
		if (setting == null) {
			throw new CommandException("Unknown setting '" + settingName + "' for module '" + module.getName() + "'");
		}
		return new Target(module, setting);
	}

	/**
	 * Finds a module by name (case-insensitive, flexible matching).
	 * 
	 * @param name the module name to find
	 * @return the module, or null if not found
	 */
	private com.vallalor.module.Module findModule(String name) {
		String normalizedName = normalizeLookupName(name);
		Collection<com.vallalor.module.Module> modules = ModuleRegistry.getAll();
		for (com.vallalor.module.Module module : modules) {
			if (!module.isAvailableForInteraction()) continue;
			if (normalizeLookupName(module.getName()).equals(normalizedName)) {
				return module;
			}
		}
		return null;
	}

	/**
	 * Finds a setting in a module by name (case-insensitive, flexible matching).
	 * 
	 * @param module the module to search in
	 * @param settingName the setting name to find
	 * @return the setting, or null if not found
	 */
	private Setting<?> findSetting(com.vallalor.module.Module module, String settingName) {
		String normalizedName = normalizeLookupName(settingName);
		for (Setting<?> setting : module.getSettings()) {
			if (normalizeLookupName(setting.getName()).equals(normalizedName)) {
				return setting;
			}
		}
		return null;
	}

	/**
	 * Removes optional quotes from a string.
	 * 
	 * @param value the string to process
	 * @return the string with quotes removed
	 */
	private String stripOptionalQuotes(String value) {
		if (value == null) {
			return "";
		}
		String trimmed = value.trim();
		if (trimmed.length() >= 2) {
			char first = trimmed.charAt(0);
			char last = trimmed.charAt(trimmed.length() - 1);
			if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
				return trimmed.substring(1, trimmed.length() - 1).trim();
			}
		}
		return trimmed;
	}

	/**
	 * Normalizes a name for case-insensitive, flexible matching.
	 * 
	 * @param value the name to normalize
	 * @return the normalized name
	 */
	private String normalizeLookupName(String value) {
		return stripOptionalQuotes(value)
				.replaceAll("\\s+", " ")
				.trim()
				.toLowerCase(Locale.ROOT);
	}

	/**
	 * Colorizes text with the client's primary color.
	 * 
	 * @param value the text to colorize
	 * @return a mutable text with the client's primary color
	 */
	private class_5250 colorize(String value) {
		return class_2561.method_43470(value)
				.method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(Colors.getClientPrimary())));
	}

	/**
	 * Types of arguments that can be passed to command subcommands.
	 */
	@Environment(EnvType.CLIENT)
	public enum ArgumentType {
		/** Target module or module/setting */
		TARGET,
		/** Binding mode (toggle or hold) */
		MODE,
		/** Key code */
		KEY
	}

	/**
	 * Metadata for a command subcommand.
	 * 
	 * @param usage the command usage string
	 * @param argumentTypes the types of arguments expected
	 * @param description the command description
	 */
	@Environment(EnvType.CLIENT)
	public record CommandMetadata(String usage, List<ArgumentType> argumentTypes, String description) {
		public CommandMetadata {
			Objects.requireNonNull(usage, "usage");
			argumentTypes = argumentTypes == null ? List.of() : List.copyOf(argumentTypes);
			Objects.requireNonNull(description, "description");
		}
	}

	/**
	 * Represents a target for binding (module or module.setting).
	 * 
	 * @param module the target module
	 * @param setting the target setting, or null if binding to module directly
	 */
	@Environment(EnvType.CLIENT)
	private record Target(com.vallalor.module.Module module, Setting<?> setting) {
		private Target {
			Objects.requireNonNull(module, "module");
		}

		/**
		 * Checks if this target represents a module (not a setting).
		 * 
		 * @return true if this is a module target, false if it's a setting target
		 */
		boolean isModule() {
			return setting == null;
		}
	}

	/**
	 * Parsed arguments from an add command.
	 * 
	 * @param targetToken the target string (module or module.setting)
	 * @param mode the binding mode
	 * @param keyToken the key name string
	 */
	@Environment(EnvType.CLIENT)
	private record ParsedAddArguments(String targetToken, BindingMode mode, String keyToken) {}

}
