/*
 * Keeps a registry of key and mouse bindings that set a module's setting to a stored target value,
 * and drives the enable/disable bindings stored on each module's own KeyBinding. Key and mouse
 * events pass through handleKeyEvent or handleMouseButtonEvent into handleKeyPress and
 * handleKeyRelease, which first act on modules and then on the setting bindings indexed under that
 * code. Each binding keeps its target as JSON and decodes it against the live setting only when
 * needed; a binding whose module, setting or target no longer resolves is deleted the next time it
 * is resolved. Two maps, one by module/setting pair and one by key code, must stay in step.
 * Mutators are synchronized and notify ConfigManager; BindingConfigEntry carries bindings to and
 * from JSON, and initialize must run before any event reaches the handlers.
 */
package com.vallalor.module.bind;

import com.vallalor.config.ConfigManager;
import com.vallalor.event.Events;
import com.vallalor.event.input.KeyInputEvent;
import com.vallalor.event.input.MouseButtonEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleNameAliases;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.client.MenuSettingsModule;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.CrosshairGridSetting;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SelectableSetting;
import com.vallalor.module.setting.SequenceSetting;
import com.vallalor.module.setting.Setting;
import com.vallalor.module.setting.SettingNameAliases;
import com.vallalor.module.setting.SettingType;
import com.vallalor.module.setting.SliderSetting;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4069;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * Central orchestrator that coordinates module and setting bindings.
 *
 * <p>The manager listens to key and mouse button events, maintains an internal registry of bindings, and
 * mutates both modules and settings on behalf of the user. It also persists the binding state via
 * {@link ConfigManager} by notifying whenever changes are applied.</p>
 */
@Environment(EnvType.CLIENT)
public final class BindingManager {
    /**
     * Warnings for unknown modules, unknown settings, undecodable targets and values that fail to
     * apply are logged here; on the input path these failures are logged and skipped rather than
     * thrown.
     */
    private static final Logger LOGGER = LogManager.getLogger("AnomaBindings");
    /**
     * Tolerance used by valuesEqual for slider doubles: 0.1 + 0.2 and 0.3 differ by about 5.5e-17,
     * which is under 1.0E-6, so a toggle still sees the slider as sitting on its target despite
     * rounding.
     */
    private static final double SLIDER_EPSILON = 1.0E-6D;

    /**
     * Created eagerly when the class loads; the private constructor means this is the only
     * instance.
     */
    private static final BindingManager INSTANCE = new BindingManager();

    /**
     * Primary registry with at most one binding per module/setting pair; the key is built from the
     * names stored in the binding and compares them case-sensitively.
     */
    private final Map<BindingKey, SettingBinding> bindingsByIdentifier = new ConcurrentHashMap<>();
    /**
     * Secondary index from key or mouse code to the bindings using it; bindings with
     * GLFW_KEY_UNKNOWN are never indexed. registerSettingBindingInternal, updateBindingKeyCode and
     * discardBinding keep it in step with the primary map and drop lists that become empty.
     */
    private final Map<Integer, CopyOnWriteArrayList<SettingBinding>> bindingsByKeyCode = new ConcurrentHashMap<>();
    /**
     * Resolved modules cached under both the name a caller passed and its alias-resolved canonical
     * name; neither clearAllBindings nor applyConfigEntries empties it.
     */
    private final Map<String, com.vallalor.module.Module> moduleCache = new ConcurrentHashMap<>();
    /**
     * Resolved settings keyed by the module name as passed plus both the requested and the
     * canonical setting name; discardBinding, clearModuleBinds and the full resets evict entries.
     */
    private final Map<BindingKey, Setting<?>> settingCache = new ConcurrentHashMap<>();
    /**
     * Canonical module names whose lookup failed; resolveModule queries the registry again for
     * these on every call but logs the warning only the first time.
     */
    private final Set<String> missingModules = ConcurrentHashMap.newKeySet();
    /**
     * Module/setting keys whose lookup failed; an entry is removed once that key resolves or its
     * binding is discarded.
     */
    private final Set<BindingKey> missingSettings = ConcurrentHashMap.newKeySet();
    /**
     * Names of modules that a HOLD press switched on. Release only switches off modules listed
     * here, so a module the user already had enabled stays enabled after a HOLD press and release.
     */
    private final Set<String> moduleHoldActivations = ConcurrentHashMap.newKeySet();

    /**
     * Only stored and returned by this class; the atomic wrapper makes a set from one thread
     * visible to reads from any other.
     */
    private final AtomicBoolean awaitingCapture = new AtomicBoolean(false);

    /**
     * Volatile so the flag written inside the synchronized initialize is seen by any thread
     * reading it.
     */
    private volatile boolean initialized = false;

    private BindingManager() {
    }

    /**
     * Provides access to the singleton instance used throughout the client.
     *
     * @return the binding manager
     */
    public static BindingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Subscribes to key input and mouse button events. Safe to call more than once.
     */
    public synchronized void initialize() {
        // Repeated calls return here, so the handlers are never subscribed twice, which would run
        // each press twice and make every toggle cancel itself out.
        if (initialized) {
            return;
        }
        // Both handlers subscribe with priority -1000; the mouse handler ignores cancelled events,
        // while the key handler does not check cancellation.
        Events.KEY_INPUT.subscribe(this::handleKeyEvent, -1000);
        Events.MOUSE_BUTTON.subscribe(this::handleMouseButtonEvent, -1000);
        initialized = true;
    }

    /**
     * Creates or updates the keybinding that influences a module enablement state.
     *
     * @param module target module
     * @param keyCode GLFW key code, or {@link GLFW#GLFW_KEY_UNKNOWN} to disable
     * @param mode    binding mode
     */
    public synchronized void updateModuleBinding(com.vallalor.module.Module module, int keyCode, BindingMode mode) {
        Objects.requireNonNull(module, "module");
        Objects.requireNonNull(mode, "mode");
        // The mode is set before the key code; neither the key code nor the mode change is
        // validated or reported to ConfigManager here.
        module.getKeyBinding().setMode(mode);
        module.getKeyBinding().setKeyCode(keyCode);
        // Dropping the hold record means a module that a HOLD press switched on stays on after
        // rebinding, because no later release finds it in moduleHoldActivations.
        moduleHoldActivations.remove(module.getName());
    }

    /**
     * Creates or updates a binding for the target setting. The supplied type must match the type of
     * the resolved {@link Setting} instance.
     *
     * @param moduleName name of the owning module
     * @param settingName name of the target setting
     * @param settingType metadata declaring the expected type
     * @param mode        binding mode
     * @param keyCode     GLFW key code or {@link GLFW#GLFW_KEY_UNKNOWN} for no key
     * @param targetValue value applied when activated
     * @return the registered binding descriptor
     */
    public synchronized SettingBinding putSettingBinding(String moduleName,
                                                         String settingName,
                                                         SettingType settingType,
                                                         BindingMode mode,
                                                         int keyCode,
                                                         Object targetValue) {
        Objects.requireNonNull(moduleName, "moduleName");
        Objects.requireNonNull(settingName, "settingName");
        Objects.requireNonNull(settingType, "settingType");
        Objects.requireNonNull(mode, "mode");

        // The alias is applied only to find the setting; the typed overload then stores the
        // binding under the names the module and setting objects themselves report.
        String resolvedSettingName = SettingNameAliases.resolve(moduleName, settingName);

        com.vallalor.module.Module module = resolveModule(moduleName)
                .orElseThrow(() -> new IllegalArgumentException("Unknown module '" + moduleName + "'"));
        Setting<?> setting = resolveSetting(moduleName, resolvedSettingName)
                .orElseThrow(() -> new IllegalArgumentException("Unknown setting '" + settingName + "' for module '" + moduleName + "'"));

        // The caller's declared type must match the live setting, so declaring SLIDER for a SWITCH
        // setting throws here before anything is stored or changed.
        if (setting.getType() != settingType) {
            throw new IllegalArgumentException("Setting type mismatch for '" + moduleName + "::" + settingName + "': " +
                    "expected " + setting.getType() + " but received " + settingType);
        }

        // All validation, storage, rollback and notification happen in the typed overload.
        return putSettingBinding(module, setting, mode, keyCode, targetValue);
    }

    /**
     * Creates or updates a binding for the target setting using the typed overload.
     *
     * @param module      owning module
     * @param setting     target setting
     * @param mode        binding mode
     * @param keyCode     GLFW key code or {@link GLFW#GLFW_KEY_UNKNOWN} for no key
     * @param targetValue raw value that will be coerced to match the setting type
     */
    public synchronized SettingBinding putSettingBinding(com.vallalor.module.Module module,
                                                         Setting<?> setting,
                                                         BindingMode mode,
                                                         int keyCode,
                                                         Object targetValue) {
        Objects.requireNonNull(module, "module");
        Objects.requireNonNull(setting, "setting");
        Objects.requireNonNull(mode, "mode");

        // The type comes from the live setting, and serializeValue coerces rather than rejects: a
        // String passed for a SLIDER serializes as 0.0, which the slider decoder then clamps into
        // the setting's range.
        SettingType settingType = setting.getType();

        // Checked first so an invalid code throws before either map or the binding is touched.
        validateKeyCode(keyCode);
        JsonElement serialized = serializeValue(settingType, targetValue);
        BindingKey key = new BindingKey(module.getName(), setting.getName());

        SettingBinding existing = bindingsByIdentifier.get(key);
        if (existing == null) {
            SettingBinding binding = new SettingBinding(
                    module.getName(),
                    setting.getName(),
                    settingType,
                    mode,
                    keyCode,
                    serialized
            );
            // registerSettingBindingInternal decodes the target against the setting and, with
            // notify set, tells ConfigManager only when it actually stores the binding.
            registerSettingBindingInternal(binding, setting, true);
            // The register call drops a binding silently when its target decodes to null, so
            // absence here is how that failure is detected; nothing was stored and no notification
            // was sent.
            SettingBinding stored = bindingsByIdentifier.get(key);
            if (stored == null) {
                throw new IllegalArgumentException("Target value is invalid for binding '" + module.getName() + "::" + setting.getName() + "'");
            }
            // A newly stored binding starts with its runtime press state reset before it is
            // returned.
            stored.clearRuntimeState();
            return stored;
        }

        // A stored binding keeps its original type; re-binding the same pair with a different
        // setting type is refused before any field changes.
        if (existing.getSettingType() != settingType) {
            throw new IllegalArgumentException("Existing binding type mismatch for '" + module.getName() + "::" + setting.getName() + "'");
        }

        // Mode, JSON value and key code are captured so a rejected value can be rolled back
        // completely.
        JsonElement previousSerialized = existing.getSerializedValue();
        // The old target is decoded first if it never was, so the toggle restore below compares
        // the setting against the real old target instead of null.
        refreshBindingTargetIfNeeded(existing, setting);
        Object previousTargetValue = existing.getRuntimeTargetValue();
        BindingMode previousMode = existing.getMode();
        int previousKeyCode = existing.getKeyCode();

        // Mode and value change before the key code, so a rejected value never disturbs the key
        // index.
        existing.setMode(mode);
        existing.setSerializedValue(serialized);
        refreshBindingTarget(existing, setting);
        // A null target means the new JSON failed to decode; the old mode and JSON are put back
        // and decoded again, and the key-code call is a no-op because the code has not changed
        // yet.
        if (existing.getRuntimeTargetValue() == null) {
            existing.setMode(previousMode);
            existing.setSerializedValue(previousSerialized);
            refreshBindingTarget(existing, setting);
            updateBindingKeyCode(existing, previousKeyCode);
            throw new IllegalArgumentException("Target value is invalid for binding '" + module.getName() + "::" + setting.getName() + "'");
        }
        // Moves the binding between key-code lists only after the new value has proven valid.
        updateBindingKeyCode(existing, keyCode);

        // Update registry entry in case the mode changed behaviour or previous value is stale.
        bindingsByIdentifier.put(key, existing);

        // If the old binding was a TOGGLE that had swapped a value in and the setting still holds
        // the old target, the saved value is put back. Example: a toggle moved a slider from 2 to
        // 5; changing the target to 7 while at 5 returns the slider to 2. This check uses
        // Objects.equals, not the slider tolerance.
        if (previousMode == BindingMode.TOGGLE && existing.getPreviousValue() != null) {
            Object currentValue = setting.getValue();
            if (Objects.equals(currentValue, previousTargetValue)) {
                @SuppressWarnings("unchecked")
                Setting<Object> objectSetting = (Setting<Object>) setting;
                objectSetting.setValue(existing.getPreviousValue());
            }
        }

        // Reset only after the restore above, which still needed the saved previous value.
        existing.clearRuntimeState();
        ConfigManager.getInstance().notifyConfigChanged();
        return existing;
    }

    /**
     * Handles raw key events emitted by {@link Events#KEY_INPUT}.
     *
     * @param event key input event containing the pressed or released key code.
     */
    public void handleKeyEvent(KeyInputEvent event) {
        // A null event is ignored rather than rejected.
        if (event == null) {
            return;
        }

        // No binding fires while the menu is open or while a text field is taking typing.
        if (MenuManager.isMenuOpen()) {
            return;
        }

        if (isTextInputActive()) {
            return;
        }

        int key = event.key();
        // Unbound modules store GLFW_KEY_UNKNOWN, so without this guard a key event carrying that
        // code would match and fire every unbound module.
        if (key == GLFW.GLFW_KEY_UNKNOWN) {
            return;
        }

        int action = event.action();
        // GLFW_REPEAT and any other action are ignored, so holding a key down does not toggle a
        // binding again on every repeat.
        if (action == GLFW.GLFW_PRESS) {
            handleKeyPress(key);
        } else if (action == GLFW.GLFW_RELEASE) {
            handleKeyRelease(key);
        }
    }

    /**
     * Handles raw mouse button events emitted by {@link Events#MOUSE_BUTTON}.
     *
     * @param event mouse button event containing the pressed or released button code.
     */
    public void handleMouseButtonEvent(MouseButtonEvent event) {
        // Unlike key events, cancelled mouse events are skipped.
        if (event == null || event.isCancelled()) {
            return;
        }

        if (MenuManager.isMenuOpen()) {
            return;
        }

        if (isTextInputActive()) {
            return;
        }

        int button = event.button();
        // Mouse button codes share the binding code space with keys and go into the same press and
        // release handlers.
        if (!KeyBinding.isMouseButtonCode(button)) {
            return;
        }

        int action = event.action();
        if (action == GLFW.GLFW_PRESS) {
            handleKeyPress(button);
        } else if (action == GLFW.GLFW_RELEASE) {
            handleKeyRelease(button);
        }
    }

    /**
     * Determines whether any focused text field currently captures keyboard input.
     *
     * @return {@code true} if the chat screen is open or the current screen contains a focused text box
     */
    public boolean isTextInputActive() {
        // A missing client or screen means nothing can be capturing text.
        class_310 client = class_310.method_1551();
        if (client == null) {
            return false;
        }
        class_437 screen = client.field_1755;
        if (screen == null) {
            return false;
        }
        // Any class_408 screen counts as text input without inspecting its elements.
        if (screen instanceof class_408) {
            return true;
        }
        return hasActiveTextField(screen);
    }

    // Walks the element tree looking for a focused text field.
    private boolean hasActiveTextField(class_4069 parent) {
        // A focused class_342 counts at once without consulting method_25370(); a focused
        // container is searched recursively.
        class_364 focused = parent.method_25399();
        if (focused instanceof class_342) {
            return true;
        }
        if (focused instanceof class_4069 focusedParent && hasActiveTextField(focusedParent)) {
            return true;
        }

        // Every child is also scanned: a class_342 counts only when method_25370() returns true,
        // and nested containers are searched depth-first, so the focused subtree may be visited
        // twice with the same answer.
        for (class_364 child : parent.method_25396()) {
            if (child instanceof class_342 textField && textField.method_25370()) {
                return true;
            }
            if (child instanceof class_4069 childParent && hasActiveTextField(childParent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new binding for the named setting. Fails if a binding already exists for that setting.
     *
     * @param moduleName  module owning the binding
     * @param settingName setting owning the binding
     * @param mode binding mode
     * @param keyCode  GLFW key code or {@link GLFW#GLFW_KEY_UNKNOWN} for no key
     * @param targetValue value applied when activated
     * @return the created binding
     */
    public synchronized SettingBinding createSettingBinding(String moduleName,
                                                            String settingName,
                                                            BindingMode mode,
                                                            int keyCode,
                                                            Object targetValue) {
        // Unlike putSettingBinding, this entry point takes no declared type; the type always comes
        // from the resolved setting.
        Objects.requireNonNull(moduleName, "moduleName");
        Objects.requireNonNull(settingName, "settingName");
        Objects.requireNonNull(mode, "mode");

        String resolvedSettingName = SettingNameAliases.resolve(moduleName, settingName);

        com.vallalor.module.Module module = resolveModule(moduleName)
                .orElseThrow(() -> new IllegalArgumentException("Unknown module '" + moduleName + "'"));
        Setting<?> setting = resolveSetting(moduleName, resolvedSettingName)
                .orElseThrow(() -> new IllegalArgumentException("Unknown setting '" + settingName + "' for module '" + moduleName + "'"));

        SettingType settingType = setting.getType();
        BindingKey key = new BindingKey(moduleName, resolvedSettingName);
        // The duplicate check uses the module name as passed and the alias-resolved setting name,
        // then refuses to replace an existing binding.
        if (bindingsByIdentifier.containsKey(key)) {
            throw new IllegalArgumentException("Binding already exists for module '" + moduleName + "' setting '" + settingName + "'");
        }

        // Validation, decoding and storage are left to the typed putSettingBinding.
        return putSettingBinding(module, setting, mode, keyCode, targetValue);
    }

    /**
     * Updates the key code associated with an existing binding.
     *
     * @param moduleName   module owning the binding
     * @param settingName  setting owning the binding
     * @param newKeyCode   GLFW key code or {@link GLFW#GLFW_KEY_UNKNOWN} to remove
     */
    public synchronized void updateSettingBindingKey(String moduleName, String settingName, int newKeyCode) {
        // GLFW_KEY_UNKNOWN removes the binding rather than leaving it keyless; putSettingBinding
        // is the route that can store a binding with no key.
        if (newKeyCode == GLFW.GLFW_KEY_UNKNOWN) {
            removeSettingBinding(moduleName, settingName);
            return;
        }

        // A missing binding throws IllegalArgumentException, while a missing module or setting
        // throws IllegalStateException.
        SettingBinding binding = getExistingBinding(moduleName, settingName);
        com.vallalor.module.Module module = resolveModule(moduleName)
                .orElseThrow(() -> new IllegalStateException("Module missing for binding '" + moduleName + "::" + settingName + "'"));
        Setting<?> setting = resolveSetting(moduleName, settingName)
                .orElseThrow(() -> new IllegalStateException("Setting missing for binding '" + moduleName + "::" + settingName + "'"));

        // The current target is decoded on demand, cloned and handed back to putSettingBinding,
        // which re-serializes it and reuses the full update path with rollback, toggle restore and
        // notification.
        refreshBindingTargetIfNeeded(binding, setting);
        Object target = binding.getRuntimeTargetValue();
        if (target == null) {
            throw new IllegalStateException("Target value is invalid for binding '" + moduleName + "::" + settingName + "'");
        }

        putSettingBinding(module, setting, binding.getMode(), newKeyCode, cloneValue(binding.getSettingType(), target));
    }

    /**
     * Updates the binding mode associated with the specified setting.
     *
     * @param moduleName  module owning the binding
     * @param settingName setting owning the binding
     * @param mode        new binding mode
     */
    public synchronized void updateSettingBindingMode(String moduleName, String settingName, BindingMode mode) {
        Objects.requireNonNull(mode, "mode");
        SettingBinding binding = getExistingBinding(moduleName, settingName);
        // An unchanged mode returns without touching the binding or notifying ConfigManager.
        if (binding.getMode() == mode) {
            return;
        }

        com.vallalor.module.Module module = resolveModule(moduleName)
                .orElseThrow(() -> new IllegalStateException("Module missing for binding '" + moduleName + "::" + settingName + "'"));
        Setting<?> setting = resolveSetting(moduleName, settingName)
                .orElseThrow(() -> new IllegalStateException("Setting missing for binding '" + moduleName + "::" + settingName + "'"));

        refreshBindingTargetIfNeeded(binding, setting);
        Object target = binding.getRuntimeTargetValue();
        if (target == null) {
            throw new IllegalStateException("Target value is invalid for binding '" + moduleName + "::" + settingName + "'");
        }

        // Only the mode changes; key code and target value are carried over.
        putSettingBinding(module, setting, mode, binding.getKeyCode(), cloneValue(binding.getSettingType(), target));
    }

    /**
     * Updates the value applied by the binding associated with the specified setting.
     *
     * @param moduleName  module owning the binding
     * @param settingName setting owning the binding
     * @param newValue    new value to persist on activation
     */
    public synchronized void updateSettingBindingValue(String moduleName, String settingName, Object newValue) {
        // Null is refused here, whereas putSettingBinding alone would coerce it into a fallback
        // value.
        Objects.requireNonNull(newValue, "newValue");
        SettingBinding binding = getExistingBinding(moduleName, settingName);

        com.vallalor.module.Module module = resolveModule(moduleName)
                .orElseThrow(() -> new IllegalStateException("Module missing for binding '" + moduleName + "::" + settingName + "'"));
        Setting<?> setting = resolveSetting(moduleName, settingName)
                .orElseThrow(() -> new IllegalStateException("Setting missing for binding '" + moduleName + "::" + settingName + "'"));

        // Mode and key code are kept; putSettingBinding rolls back if the new value does not
        // decode.
        putSettingBinding(module, setting, binding.getMode(), binding.getKeyCode(), newValue);
    }

    /**
     * Removes the binding for a setting identified by module and setting names.
     */
    public synchronized void removeSettingBinding(String moduleName, String settingName) {
        // The canonical name is used when the setting still resolves, otherwise the alias mapping,
        // so a binding whose setting has since vanished can still be removed.
        String resolvedSettingName = resolveBindingLookupName(moduleName, settingName);
        BindingKey key = new BindingKey(moduleName, resolvedSettingName);
        SettingBinding binding = bindingsByIdentifier.get(key);
        // Removing a binding that does not exist is a silent no-op.
        if (binding == null) {
            return;
        }

        // Same restore rule as putSettingBinding: a TOGGLE that swapped a value in and whose
        // target is still on the setting puts the saved value back, so removal does not leave the
        // setting stuck at the target.
        if (binding.getMode() == BindingMode.TOGGLE && binding.getPreviousValue() != null) {
            Setting<?> setting = resolveSetting(moduleName, resolvedSettingName).orElse(null);
            if (setting != null) {
                Object currentValue = setting.getValue();
                Object bindingTargetValue = binding.getRuntimeTargetValue();
                if (Objects.equals(currentValue, bindingTargetValue)) {
                    @SuppressWarnings("unchecked")
                    Setting<Object> objectSetting = (Setting<Object>) setting;
                    objectSetting.setValue(binding.getPreviousValue());
                }
            }
        }

        // ConfigManager is told only when discardBinding actually changed one of the maps.
        if (discardBinding(binding)) {
            ConfigManager.getInstance().notifyConfigChanged();
        }
    }

    /**
     * Returns an immutable snapshot of all bindings.
     */
    public synchronized List<ResolvedBinding> getSettingBindings() {
        List<ResolvedBinding> resolved = new ArrayList<>();
        boolean removedAny = false;

        // Iterates over a copy because resolveBinding may discard bindings and so mutate the map
        // being walked.
        for (SettingBinding binding : new ArrayList<>(bindingsByIdentifier.values())) {
            // Bindings whose module or setting is missing, or whose target will not decode, are
            // deleted here; bindings of modules that are not available for interaction are left
            // out of the result but kept in the registry.
            ResolutionOutcome outcome = resolveBinding(binding, true);
            if (outcome.binding() != null) {
                resolved.add(outcome.binding());
            }
            if (outcome.removed()) {
                removedAny = true;
            }
        }

        // Sorted case-insensitively by module and then setting, so "aura" comes before "Blink"
        // even though uppercase sorts first in plain string order.
        resolved.sort(Comparator
                .comparing((ResolvedBinding resolvedBinding) -> resolvedBinding.binding().getModuleName(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(resolvedBinding -> resolvedBinding.binding().getSettingName(), String.CASE_INSENSITIVE_ORDER));

        // Pruning during a read still counts as a config change.
        if (removedAny) {
            ConfigManager.getInstance().notifyConfigChanged();
        }
        // The list is unmodifiable, but each entry wraps the live binding object.
        return Collections.unmodifiableList(resolved);
    }

    /**
     * Retrieves the stored binding for a module/setting pair.
     */
    public synchronized SettingBinding getSettingBinding(String moduleName, String settingName) {
        Objects.requireNonNull(moduleName, "moduleName");
        Objects.requireNonNull(settingName, "settingName");
        // A plain lookup with no pruning or decoding; returns null when no binding exists, and the
        // returned object is the live binding.
        return bindingsByIdentifier.get(new BindingKey(moduleName, resolveBindingLookupName(moduleName, settingName)));
    }

    /**
     * Clears all registered bindings.
     */
    public synchronized void clearAllBindings() {
        // Every setting binding and cached lookup is dropped, but moduleCache is kept, and unlike
        // removeSettingBinding no toggled setting is put back to its previous value.
        bindingsByIdentifier.clear();
        bindingsByKeyCode.clear();
        settingCache.clear();
        missingSettings.clear();
        missingModules.clear();
        moduleHoldActivations.clear();
        ConfigManager.getInstance().notifyConfigChanged();
    }

    /**
     * Checks whether a key code is already assigned either to a module or to any setting binding.
     *
     * @param keyCode key code to evaluate
     * @return {@code true} if the key is currently in use
     */
    public boolean isKeyOccupied(int keyCode) {
        // The no-key value is never treated as occupied.
        if (keyCode == GLFW.GLFW_KEY_UNKNOWN) {
            return false;
        }

        // Every registered module is checked, including the menu settings module and modules
        // unavailable for interaction, which the press handlers skip.
        for (com.vallalor.module.Module module : ModuleRegistry.getAll()) {
            if (module.getKeyBinding().getKeyCode() == keyCode) {
                return true;
            }
        }

        // Empty lists are removed from the index as they empty, so a present list normally means
        // an active setting binding.
        CopyOnWriteArrayList<SettingBinding> list = bindingsByKeyCode.get(keyCode);
        return list != null && !list.isEmpty();
    }

    /**
     * Formats the supplied GLFW key code into a user-facing label.
     *
     * @param keyCode GLFW key code
     * @return display name
     */
    public String formatKeyName(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_UNKNOWN) {
            return "None";
        }
        // Mouse labels count from one: a mouse code c prints as MOUSE followed by c + 1, so code 1
        // shows as MOUSE2.
        if (KeyBinding.isMouseButtonCode(keyCode)) {
            return "MOUSE" + (keyCode + 1);
        }
        // Keys not listed fall through to the default; GLFW_KEY_F13, code 302, prints as KEY 302.
        return switch (keyCode) {
            case GLFW.GLFW_KEY_SPACE -> "SPACE";
            case GLFW.GLFW_KEY_APOSTROPHE -> "'";
            case GLFW.GLFW_KEY_COMMA -> ",";
            case GLFW.GLFW_KEY_MINUS -> "-";
            case GLFW.GLFW_KEY_PERIOD -> ".";
            case GLFW.GLFW_KEY_SLASH -> "/";
            case GLFW.GLFW_KEY_0 -> "0";
            case GLFW.GLFW_KEY_1 -> "1";
            case GLFW.GLFW_KEY_2 -> "2";
            case GLFW.GLFW_KEY_3 -> "3";
            case GLFW.GLFW_KEY_4 -> "4";
            case GLFW.GLFW_KEY_5 -> "5";
            case GLFW.GLFW_KEY_6 -> "6";
            case GLFW.GLFW_KEY_7 -> "7";
            case GLFW.GLFW_KEY_8 -> "8";
            case GLFW.GLFW_KEY_9 -> "9";
            case GLFW.GLFW_KEY_SEMICOLON -> ";";
            case GLFW.GLFW_KEY_EQUAL -> "=";
            case GLFW.GLFW_KEY_A -> "A";
            case GLFW.GLFW_KEY_B -> "B";
            case GLFW.GLFW_KEY_C -> "C";
            case GLFW.GLFW_KEY_D -> "D";
            case GLFW.GLFW_KEY_E -> "E";
            case GLFW.GLFW_KEY_F -> "F";
            case GLFW.GLFW_KEY_G -> "G";
            case GLFW.GLFW_KEY_H -> "H";
            case GLFW.GLFW_KEY_I -> "I";
            case GLFW.GLFW_KEY_J -> "J";
            case GLFW.GLFW_KEY_K -> "K";
            case GLFW.GLFW_KEY_L -> "L";
            case GLFW.GLFW_KEY_M -> "M";
            case GLFW.GLFW_KEY_N -> "N";
            case GLFW.GLFW_KEY_O -> "O";
            case GLFW.GLFW_KEY_P -> "P";
            case GLFW.GLFW_KEY_Q -> "Q";
            case GLFW.GLFW_KEY_R -> "R";
            case GLFW.GLFW_KEY_S -> "S";
            case GLFW.GLFW_KEY_T -> "T";
            case GLFW.GLFW_KEY_U -> "U";
            case GLFW.GLFW_KEY_V -> "V";
            case GLFW.GLFW_KEY_W -> "W";
            case GLFW.GLFW_KEY_X -> "X";
            case GLFW.GLFW_KEY_Y -> "Y";
            case GLFW.GLFW_KEY_Z -> "Z";
            case GLFW.GLFW_KEY_LEFT_BRACKET -> "[";
            case GLFW.GLFW_KEY_BACKSLASH -> "\\";
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> "]";
            case GLFW.GLFW_KEY_GRAVE_ACCENT -> "`";
            case GLFW.GLFW_KEY_ESCAPE -> "ESC";
            case GLFW.GLFW_KEY_ENTER -> "ENTER";
            case GLFW.GLFW_KEY_TAB -> "TAB";
            case GLFW.GLFW_KEY_BACKSPACE -> "BACKSPACE";
            case GLFW.GLFW_KEY_DELETE -> "DELETE";
            case GLFW.GLFW_KEY_RIGHT -> "RIGHT";
            case GLFW.GLFW_KEY_LEFT -> "LEFT";
            case GLFW.GLFW_KEY_DOWN -> "DOWN";
            case GLFW.GLFW_KEY_UP -> "UP";
            case GLFW.GLFW_KEY_F1 -> "F1";
            case GLFW.GLFW_KEY_F2 -> "F2";
            case GLFW.GLFW_KEY_F3 -> "F3";
            case GLFW.GLFW_KEY_F4 -> "F4";
            case GLFW.GLFW_KEY_F5 -> "F5";
            case GLFW.GLFW_KEY_F6 -> "F6";
            case GLFW.GLFW_KEY_F7 -> "F7";
            case GLFW.GLFW_KEY_F8 -> "F8";
            case GLFW.GLFW_KEY_F9 -> "F9";
            case GLFW.GLFW_KEY_F10 -> "F10";
            case GLFW.GLFW_KEY_F11 -> "F11";
            case GLFW.GLFW_KEY_F12 -> "F12";
            case GLFW.GLFW_KEY_KP_0 -> "NUM0";
            case GLFW.GLFW_KEY_KP_1 -> "NUM1";
            case GLFW.GLFW_KEY_KP_2 -> "NUM2";
            case GLFW.GLFW_KEY_KP_3 -> "NUM3";
            case GLFW.GLFW_KEY_KP_4 -> "NUM4";
            case GLFW.GLFW_KEY_KP_5 -> "NUM5";
            case GLFW.GLFW_KEY_KP_6 -> "NUM6";
            case GLFW.GLFW_KEY_KP_7 -> "NUM7";
            case GLFW.GLFW_KEY_KP_8 -> "NUM8";
            case GLFW.GLFW_KEY_KP_9 -> "NUM9";
            case GLFW.GLFW_KEY_KP_DECIMAL -> "NUM.";
            case GLFW.GLFW_KEY_KP_DIVIDE -> "NUM/";
            case GLFW.GLFW_KEY_KP_MULTIPLY -> "NUM*";
            case GLFW.GLFW_KEY_KP_SUBTRACT -> "NUM-";
            case GLFW.GLFW_KEY_KP_ADD -> "NUM+";
            case GLFW.GLFW_KEY_KP_ENTER -> "NUMENTER";
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "LSHIFT";
            case GLFW.GLFW_KEY_LEFT_CONTROL -> "LCTRL";
            case GLFW.GLFW_KEY_LEFT_ALT -> "LALT";
            case GLFW.GLFW_KEY_LEFT_SUPER -> "LSUPER";
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> "RSHIFT";
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> "RCTRL";
            case GLFW.GLFW_KEY_RIGHT_ALT -> "RALT";
            case GLFW.GLFW_KEY_RIGHT_SUPER -> "RSUPER";
            default -> "KEY " + keyCode;
        };
    }

    /**
     * Indicates whether the GUI has requested the next key press to become a bind.
     *
     * @param awaiting true when the UI is waiting for bind capture
     */
    public void setAwaitingCapture(boolean awaiting) {
        // The flag is only stored here; nothing in this class changes its event handling based on
        // it.
        awaitingCapture.set(awaiting);
    }

    /**
     * @return {@code true} when the UI is waiting for a bind capture
     */
    public boolean isAwaitingCapture() {
        return awaitingCapture.get();
    }

    /**
     * Builds an export representation of all setting bindings grouped by module.
     *
     * @return an immutable export snapshot
     */
    public synchronized BindingExport exportBindings() {
        // Reusing getSettingBindings prunes invalid bindings and gives an already sorted list; the
        // LinkedHashMap keeps modules in that sorted order.
        List<ResolvedBinding> resolved = getSettingBindings();
        Map<String, List<ResolvedBinding>> moduleMap = new LinkedHashMap<>();

        for (ResolvedBinding binding : resolved) {
            moduleMap.computeIfAbsent(binding.binding().getModuleName(), key -> new ArrayList<>()).add(binding);
        }

        Map<String, List<ResolvedBinding>> immutable = new LinkedHashMap<>();
        for (Map.Entry<String, List<ResolvedBinding>> entry : moduleMap.entrySet()) {
            // Each module's list is copied into an immutable list so the export is unaffected by
            // later registry changes.
            immutable.put(entry.getKey(), List.copyOf(entry.getValue()));
        }

        return new BindingExport(Collections.unmodifiableMap(immutable));
    }

    /**
     * Removes all setting bindings associated with the given module.
     *
     * @param moduleName target module name
     */
    public synchronized void clearModuleBinds(String moduleName) {
        Objects.requireNonNull(moduleName, "moduleName");
        boolean modified = false;

        // Module names are compared exactly and case-sensitively, so a binding stored as "Aura" is
        // not cleared by "aura".
        for (SettingBinding binding : new ArrayList<>(bindingsByIdentifier.values())) {
            if (!binding.getModuleName().equals(moduleName)) {
                continue;
            }
            if (discardBinding(binding)) {
                modified = true;
            }
        }

        // Cached settings and failure markers for the module are evicted so later lookups query
        // the module again.
        settingCache.keySet().removeIf(key -> key.moduleName().equals(moduleName));
        missingSettings.removeIf(key -> key.moduleName().equals(moduleName));
        // Forgets any HOLD activation, so a later release will not switch the module off.
        moduleHoldActivations.remove(moduleName);

        if (modified) {
            ConfigManager.getInstance().notifyConfigChanged();
        }
    }

    /**
     * Registers a binding restored from serialized data without notifying the config manager.
     *
     * @return {@code true} if the binding was kept
     */
    public synchronized boolean registerSettingBindingFromSnapshot(SettingBinding binding, Setting<?> setting) {
        Objects.requireNonNull(binding, "binding");
        // Never notifies ConfigManager; a null setting stores the binding undecoded, leaving its
        // validity to the first resolveBinding call.
        registerSettingBindingInternal(binding, setting, false);
        BindingKey key = new BindingKey(binding.getModuleName(), binding.getSettingName());
        // False when the target failed to decode and the binding was dropped.
        return bindingsByIdentifier.containsKey(key);
    }

    /**
     * Captures the current bindings as serialized config entries.
     */
    public List<BindingConfigEntry> captureConfigEntries() {
        // Called for its pruning side effect and its result discarded; this method itself is not
        // synchronized, so the copy below is taken after that locked call returns.
        getSettingBindings();
        // Unlike getSettingBindings, the snapshot includes bindings of modules that are currently
        // unavailable for interaction.
        List<SettingBinding> bindings = new ArrayList<>(bindingsByIdentifier.values());
        List<BindingConfigEntry> entries = new ArrayList<>(bindings.size());
        for (SettingBinding binding : bindings) {
            // The entry's constructor deep-copies the JSON value, so the entry does not share it
            // with the live binding.
            entries.add(new BindingConfigEntry(
                    binding.getModuleName(),
                    binding.getSettingName(),
                    binding.getSettingType(),
                    binding.getMode(),
                    binding.getKeyCode(),
                    binding.getSerializedValue()
            ));
        }

        // Same case-insensitive module-then-setting order as getSettingBindings, so saved output
        // is stable.
        entries.sort(Comparator
                .comparing(BindingConfigEntry::moduleName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(BindingConfigEntry::settingName, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(entries);
    }

    /**
     * Rebuilds the binding registry from serialized config data.
     */
    public synchronized void applyConfigEntries(Collection<BindingConfigEntry> entries) {
        // The whole registry and its caches are reset before loading; moduleCache is kept.
        bindingsByIdentifier.clear();
        bindingsByKeyCode.clear();
        settingCache.clear();
        missingSettings.clear();
        missingModules.clear();
        moduleHoldActivations.clear();

        if (entries != null) {
            for (BindingConfigEntry entry : entries) {
                // Aliases are applied to setting names only; module names are stored as they
                // appear in the entry.
                String resolvedSettingName = SettingNameAliases.resolve(entry.moduleName(), entry.settingName());
                SettingBinding binding = new SettingBinding(
                        entry.moduleName(),
                        resolvedSettingName,
                        entry.settingType(),
                        entry.mode(),
                        entry.keyCode(),
                        entry.targetValue()
                );
                // An unresolvable setting yields null, and the binding is then kept undecoded
                // until a later resolve keeps or deletes it.
                Setting<?> setting = resolveSetting(entry.moduleName(), resolvedSettingName).orElse(null);
                // An entry with an invalid key code throws out of the loop, leaving earlier
                // entries registered and skipping the notification below.
                registerSettingBindingInternal(binding, setting, false);
            }
        }

        // Notified even when entries is null, since the registry was emptied.
        ConfigManager.getInstance().notifyConfigChanged();
    }

    private void handleKeyPress(int keyCode) {
        // The menu settings module is skipped by both the press and the release handler.
        MenuSettingsModule menuModule = MenuSettingsModule.getInstanceIfAvailable();

        for (com.vallalor.module.Module module : ModuleRegistry.getAll()) {
            if (module == menuModule) {
                continue;
            }
            if (!module.isAvailableForInteraction()) {
                continue;
            }

            if (module.getKeyBinding().getKeyCode() != keyCode) {
                continue;
            }

            BindingMode mode = module.getKeyBinding().getMode();
            // TOGGLE flips the module; HOLD switches it on only when it is off and records that,
            // so a module already on is not recorded and will not be switched off on release.
            if (mode == BindingMode.TOGGLE) {
                module.toggle();
            } else if (mode == BindingMode.HOLD && !module.isEnabled()) {
                module.setEnabled(true);
                moduleHoldActivations.add(module.getName());
            }
        }

        // Module bindings act before setting bindings; resolving per press prunes stale setting
        // bindings on this key.
        List<ResolvedBinding> resolvedBindings = collectResolvedBindings(keyCode);
        for (ResolvedBinding resolved : resolvedBindings) {
            SettingBinding binding = resolved.binding();
            Setting<?> setting = resolved.setting();
            // Any mode other than TOGGLE takes the hold path on press, while release acts only on
            // HOLD.
            if (binding.getMode() == BindingMode.TOGGLE) {
                handleSettingTogglePress(binding, setting);
            } else {
                handleSettingHoldPress(binding, setting);
            }
        }
    }

    private void handleKeyRelease(int keyCode) {
        MenuSettingsModule menuModule = MenuSettingsModule.getInstanceIfAvailable();

        for (com.vallalor.module.Module module : ModuleRegistry.getAll()) {
            if (module == menuModule) {
                continue;
            }
            if (!module.isAvailableForInteraction()) {
                continue;
            }

            if (module.getKeyBinding().getKeyCode() != keyCode) {
                continue;
            }

            // The conditions run in order: the record is removed only for HOLD modules, removal
            // succeeds only if this manager enabled the module, and it is switched off only if
            // still on; a module the user switched off mid-hold just loses its record.
            if (module.getKeyBinding().getMode() == BindingMode.HOLD
                    && moduleHoldActivations.remove(module.getName())
                    && module.isEnabled()) {
                module.setEnabled(false);
            }
        }

        List<ResolvedBinding> resolvedBindings = collectResolvedBindings(keyCode);
        for (ResolvedBinding resolved : resolvedBindings) {
            SettingBinding binding = resolved.binding();
            // TOGGLE bindings did all their work on press.
            if (binding.getMode() != BindingMode.HOLD) {
                continue;
            }
            handleSettingHoldRelease(binding, resolved.setting());
        }
    }

    private void handleSettingTogglePress(SettingBinding binding, Setting<?> setting) {
        // Both values are cloned so the stored previous value and the target are independent of
        // the setting's live object and of each other.
        Object currentValue = cloneValue(binding.getSettingType(), setting.getValue());
        Object targetValue = cloneValue(binding.getSettingType(), binding.getRuntimeTargetValue());
        // A binding with no decoded target does nothing.
        if (targetValue == null) {
            return;
        }

        // At the target, the binding reverts; otherwise it applies the target. Example with a
        // slider target of 5: at 2 a press saves 2 and sets 5; the next press sees 5, restores 2
        // and saves 5; the next sees 2 and sets 5 again.
        if (valuesEqual(binding.getSettingType(), currentValue, targetValue)) {
            Object previous = binding.getPreviousValue();
            if (previous == null) {
                // With no saved value, such as a first press while the setting already equals the
                // target, the setting's default is used: a switch targeting true that is already
                // true goes to a default of false.
                previous = cloneValue(binding.getSettingType(), setting.getDefaultValue());
            } else {
                previous = cloneValue(binding.getSettingType(), previous);
            }
            if (previous == null) {
                return;
            }
            // The target is saved as the previous value only if the revert applied.
            if (applySettingValue(binding, setting, previous)) {
                binding.setPreviousValue(cloneValue(binding.getSettingType(), targetValue));
            }
        } else {
            // The current value is saved before applying, and it stays saved even if applying the
            // target fails.
            binding.setPreviousValue(cloneValue(binding.getSettingType(), currentValue));
            applySettingValue(binding, setting, targetValue);
        }
    }

    private void handleSettingHoldPress(SettingBinding binding, Setting<?> setting) {
        // A second press before any release, while the hold is active, is ignored so the saved
        // value is not overwritten by the target.
        if (binding.isHoldActive()) {
            return;
        }

        Object currentValue = cloneValue(binding.getSettingType(), setting.getValue());
        Object targetValue = cloneValue(binding.getSettingType(), binding.getRuntimeTargetValue());
        if (targetValue == null) {
            return;
        }

        // Saved even if applying fails; hold stays inactive in that case, so the matching release
        // does nothing.
        binding.setPreviousValue(currentValue);

        if (applySettingValue(binding, setting, targetValue)) {
            binding.setHoldActive(true);
        }
    }

    private void handleSettingHoldRelease(SettingBinding binding, Setting<?> setting) {
        // Releases without a successful hold press are ignored.
        if (!binding.isHoldActive()) {
            return;
        }

        // Restores the value saved on press, or the setting default if none was saved.
        Object previous = binding.getPreviousValue();
        if (previous == null) {
            previous = cloneValue(binding.getSettingType(), setting.getDefaultValue());
        } else {
            previous = cloneValue(binding.getSettingType(), previous);
        }
        if (previous != null) {
            applySettingValue(binding, setting, previous);
        }
        // Runtime state is reset even when nothing could be restored, so the next press starts
        // over.
        binding.clearRuntimeState();
    }

    private boolean applySettingValue(SettingBinding binding, Setting<?> setting, Object value) {
        // A null value is refused without logging.
        if (value == null) {
            return false;
        }
        // Any RuntimeException, including a ClassCastException from a value of the wrong kind, is
        // logged and reported as false instead of propagating to the input handler.
        try {
            switch (binding.getSettingType()) {
                case SWITCH -> {
                    @SuppressWarnings("unchecked")
                    Setting<Boolean> booleanSetting = (Setting<Boolean>) setting;
                    // Anything other than Boolean.TRUE, including a String "true", becomes false.
                    booleanSetting.setValue(Boolean.TRUE.equals(value));
                }
                case SLIDER -> {
                    @SuppressWarnings("unchecked")
                    Setting<Double> doubleSetting = (Setting<Double>) setting;
                    // Any Number is accepted and widened to double.
                    double numeric = ((Number) value).doubleValue();
                    doubleSetting.setValue(numeric);
                }
                case COMBO, INPUT -> {
                    @SuppressWarnings("unchecked")
                    Setting<String> stringSetting = (Setting<String>) setting;
                    // Non-string values are converted with toString.
                    stringSetting.setValue(value.toString());
                }
                case SELECTABLE -> {
                    // Null elements are dropped, elements become strings, and duplicates merge
                    // while the first order is kept.
                    if (!(value instanceof Collection<?> collection)) {
                        throw new IllegalArgumentException("Value must be a collection for selectable setting");
                    }
                    LinkedHashSet<String> sanitized = new LinkedHashSet<>();
                    for (Object element : collection) {
                        if (element != null) {
                            sanitized.add(element.toString());
                        }
                    }
                    @SuppressWarnings("unchecked")
                    Setting<Set<String>> setSetting = (Setting<Set<String>>) setting;
                    setSetting.setValue(sanitized);
                }
                case SEQUENCE -> {
                    // Here duplicates are kept; the decoder and cloneValue remove them before
                    // values usually reach this point.
                    if (!(setting instanceof SequenceSetting sequenceSetting)) {
                        throw new IllegalStateException("Setting is not a SequenceSetting");
                    }
                    if (!(value instanceof Collection<?> collection)) {
                        throw new IllegalArgumentException("Value must be a collection for sequence setting");
                    }
                    ArrayList<String> ordered = new ArrayList<>();
                    for (Object element : collection) {
                        if (element != null) {
                            ordered.add(element.toString());
                        }
                    }
                    sequenceSetting.setValue(ordered);
                }
                case COLOR -> {
                    if (!(setting instanceof ColorSetting colorSetting)) {
                        throw new IllegalStateException("Setting is not a ColorSetting");
                    }
                    ColorSetting.ColorValue colorValue;
                    // Accepts a ColorValue directly or a packed integer converted with fromRgba;
                    // any other type is refused.
                    if (value instanceof ColorSetting.ColorValue direct) {
                        colorValue = direct;
                    } else if (value instanceof Number number) {
                        colorValue = ColorSetting.ColorValue.fromRgba(number.intValue());
                    } else {
                        throw new IllegalArgumentException("Unsupported color value type: " + value.getClass().getName());
                    }
                    colorSetting.setValue(colorValue);
                }
                case CROSSHAIR_GRID -> {
                    if (!(setting instanceof CrosshairGridSetting gridSetting)) {
                        throw new IllegalStateException("Setting is not a CrosshairGridSetting");
                    }
                    if (!(value instanceof CrosshairGridSetting.GridValue gridValue)) {
                        throw new IllegalArgumentException("Value must be a crosshair grid");
                    }
                    gridSetting.setValue(gridValue);
                }
                default -> throw new IllegalStateException("Unsupported setting type " + binding.getSettingType());
            }
        } catch (RuntimeException ex) {
            LOGGER.warn("Failed to apply binding for '{}::{}': {}", binding.getModuleName(), binding.getSettingName(), ex.getMessage());
            return false;
        }
        return true;
    }

    private void registerSettingBindingInternal(SettingBinding binding, Setting<?> setting, boolean notify) {
        // Validation comes first, so an invalid code throws before anything is stored.
        validateKeyCode(binding.getKeyCode());
        // Without a setting the binding is stored undecoded and validated later by resolveBinding.
        if (setting != null) {
            refreshBindingTarget(binding, setting);
            // The binding is dropped with a warning and no notification; callers detect this by
            // checking the map again.
            if (binding.getRuntimeTargetValue() == null) {
                LOGGER.warn("Discarding binding '{}::{}' because target value is invalid", binding.getModuleName(), binding.getSettingName());
                return;
            }
        }
        BindingKey key = new BindingKey(binding.getModuleName(), binding.getSettingName());
        // Replaces any existing mapping for the same pair.
        bindingsByIdentifier.put(key, binding);
        // Keyless bindings are stored but never indexed, so no event can match them.
        if (binding.getKeyCode() != GLFW.GLFW_KEY_UNKNOWN) {
            bindingsByKeyCode.computeIfAbsent(binding.getKeyCode(), code -> new CopyOnWriteArrayList<>()).add(binding);
        }

        if (notify) {
            ConfigManager.getInstance().notifyConfigChanged();
        }
    }

    private void updateBindingKeyCode(SettingBinding binding, int newKeyCode) {
        // Invalid codes throw before the binding changes; an unchanged code is a no-op.
        validateKeyCode(newKeyCode);
        if (binding.getKeyCode() == newKeyCode) {
            return;
        }

        // The binding leaves its old list, and an emptied list is dropped so isKeyOccupied reports
        // that code as free.
        if (binding.getKeyCode() != GLFW.GLFW_KEY_UNKNOWN) {
            CopyOnWriteArrayList<SettingBinding> list = bindingsByKeyCode.get(binding.getKeyCode());
            if (list != null) {
                list.remove(binding);
                if (list.isEmpty()) {
                    bindingsByKeyCode.remove(binding.getKeyCode());
                }
            }
        }

        // The binding's own code is updated before it is indexed under the new code.
        binding.setKeyCode(newKeyCode);
        if (newKeyCode != GLFW.GLFW_KEY_UNKNOWN) {
            bindingsByKeyCode.computeIfAbsent(newKeyCode, code -> new CopyOnWriteArrayList<>()).add(binding);
        }
    }

    private List<ResolvedBinding> collectResolvedBindings(int keyCode) {
        CopyOnWriteArrayList<SettingBinding> list = bindingsByKeyCode.get(keyCode);
        if (list == null || list.isEmpty()) {
            return List.of();
        }

        List<ResolvedBinding> resolved = new ArrayList<>(list.size());
        boolean removedAny = false;
        // CopyOnWriteArrayList iterators walk a snapshot, so discardBinding can remove entries
        // from this list during the loop.
        for (SettingBinding binding : list) {
            ResolutionOutcome outcome = resolveBinding(binding, true);
            if (outcome.binding() != null) {
                resolved.add(outcome.binding());
            }
            if (outcome.removed()) {
                removedAny = true;
            }
        }

        // Pruning triggered by a key press is persisted like any other change.
        if (removedAny) {
            ConfigManager.getInstance().notifyConfigChanged();
        }

        // The result is immutable and independent of the index list.
        return resolved.isEmpty() ? List.of() : List.copyOf(resolved);
    }

    private ResolutionOutcome resolveBinding(SettingBinding binding, boolean removeIfInvalid) {
        boolean removed = false;

        // A missing module deletes the binding only when removeIfInvalid is set.
        com.vallalor.module.Module module = resolveModule(binding.getModuleName()).orElse(null);
        if (module == null) {
            if (removeIfInvalid) {
                removed = discardBinding(binding);
            }
            return new ResolutionOutcome(null, removed);
        }
        // An unavailable module skips the binding for now without deleting it, so it works again
        // once the module becomes available.
        if (!module.isAvailableForInteraction()) {
            return new ResolutionOutcome(null, removed);
        }

        Setting<?> setting = resolveSetting(binding.getModuleName(), binding.getSettingName()).orElse(null);
        if (setting == null) {
            if (removeIfInvalid) {
                // A setting that no longer resolves deletes the binding when removal is requested.
                removed = discardBinding(binding) || removed;
            }
            return new ResolutionOutcome(null, removed);
        }

        // Bindings registered without a setting are decoded here the first time they resolve.
        refreshBindingTargetIfNeeded(binding, setting);
        if (binding.getRuntimeTargetValue() == null) {
            if (removeIfInvalid) {
                removed = discardBinding(binding) || removed;
            }
            return new ResolutionOutcome(null, removed);
        }

        // The resolved view gets its own copy of the target so callers cannot change the binding's
        // runtime value.
        Object snapshot = snapshotTargetValue(binding);
        return new ResolutionOutcome(new ResolvedBinding(binding, module, setting, snapshot), removed);
    }

    private Object snapshotTargetValue(SettingBinding binding) {
        Object runtime = binding.getRuntimeTargetValue();
        if (runtime == null) {
            return null;
        }
        Object clone = cloneValue(binding.getSettingType(), runtime);
        // Selectable targets come back as an unmodifiable set; sequence targets come back as a
        // fresh, modifiable list.
        if (clone instanceof LinkedHashSet<?> set) {
            @SuppressWarnings("unchecked")
            LinkedHashSet<String> linked = (LinkedHashSet<String>) set;
            return Collections.unmodifiableSet(new LinkedHashSet<>(linked));
        }
        return clone;
    }

    private boolean discardBinding(SettingBinding binding) {
        BindingKey key = new BindingKey(binding.getModuleName(), binding.getSettingName());
        // The two-argument remove deletes the entry only if it still maps to this instance, so a
        // newer binding registered under the same pair survives.
        boolean modified = bindingsByIdentifier.remove(key, binding);

        // Keyless bindings normally have no list here, so the lookup returns null and this step is
        // skipped.
        CopyOnWriteArrayList<SettingBinding> indexed = bindingsByKeyCode.get(binding.getKeyCode());
        if (indexed != null && indexed.remove(binding)) {
            modified = true;
            if (indexed.isEmpty()) {
                // Removes the map entry only if it still holds this exact list.
                bindingsByKeyCode.remove(binding.getKeyCode(), indexed);
            }
        }

        // Runtime state and target are both cleared, so any caller still holding the object sees
        // it as undecoded.
        binding.clearRuntimeState();
        binding.setRuntimeTargetValue(null);
        // Cached lookups for the pair are evicted so the next binding for it queries the module
        // again.
        settingCache.remove(key);
        missingSettings.remove(key);
        return modified;
    }

    private void refreshBindingTargetIfNeeded(SettingBinding binding, Setting<?> setting) {
        // Decodes only when no target is cached, leaving an already decoded target as is.
        if (binding.getRuntimeTargetValue() == null) {
            refreshBindingTarget(binding, setting);
        }
    }

    /**
     * Any RuntimeException from a decoder, such as the IllegalStateException thrown when the
     * setting's class does not fit the type, leaves a null target, which callers treat as invalid.
     */
    private void refreshBindingTarget(SettingBinding binding, Setting<?> setting) {
        try {
            Object decoded = decodeTargetValue(binding, setting);
            binding.setRuntimeTargetValue(decoded);
        } catch (RuntimeException ex) {
            LOGGER.warn("Invalid binding target for '{}::{}': {}", binding.getModuleName(), binding.getSettingName(), ex.getMessage());
            binding.setRuntimeTargetValue(null);
        }
    }

    /**
     * The switch expression has no default, so adding a SettingType constant will not compile
     * until a decoder is added here.
     */
    private Object decodeTargetValue(SettingBinding binding, Setting<?> setting) {
        JsonElement valueElement = binding.rawSerializedValue();
        return switch (binding.getSettingType()) {
            case SWITCH -> decodeSwitchValue(setting, valueElement);
            case SLIDER -> decodeSliderValue(setting, valueElement);
            case COMBO -> decodeComboValue(setting, valueElement);
            case INPUT -> decodeInputValue(setting, valueElement);
            case SELECTABLE -> decodeSelectableValue(setting, valueElement);
            case SEQUENCE -> decodeSequenceValue(setting, valueElement);
            case COLOR -> decodeColorValue(setting, valueElement);
            case CROSSHAIR_GRID -> decodeCrosshairGridValue(setting, valueElement);
        };
    }

    private Object decodeSwitchValue(Setting<?> setting, JsonElement element) {
        boolean value;
        // Anything but a JSON boolean falls back to a Boolean default or false, so switch targets
        // never decode to null.
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            value = element.getAsBoolean();
        } else {
            value = setting.getDefaultValue() instanceof Boolean defaultBool ? defaultBool : Boolean.FALSE;
        }
        return value;
    }

    private Object decodeSliderValue(Setting<?> setting, JsonElement element) {
        if (!(setting instanceof SliderSetting sliderSetting)) {
            throw new IllegalStateException("Setting is not a SliderSetting");
        }
        // Starts from the default, and only a JSON number overrides it; a JSON string such as "3"
        // keeps the default.
        double raw = sliderSetting.getDefaultValue();
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            raw = element.getAsDouble();
        }
        // Clamps, then snaps to the step grid counted from the minimum. With min 0, max 10, step
        // 0.5: 3.3 gives 6.6 steps, rounded to 7, so 3.5; 12 clamps to 10, which is 20 steps and
        // stays 10.
        double clamped = Math.min(Math.max(raw, sliderSetting.getMinValue()), sliderSetting.getMaxValue());
        double steps = Math.round((clamped - sliderSetting.getMinValue()) / sliderSetting.getStep());
        double snapped = sliderSetting.getMinValue() + (steps * sliderSetting.getStep());
        // Snapping can overshoot the range: with min 0, max 1, step 0.4, a value of 1 is 2.5
        // steps, rounds to 3 and gives 1.2, which clamps back to 1.0; float error such as 3 × 0.1
        // = 0.30000000000000004 over a max of 0.3 is caught too.
        if (snapped < sliderSetting.getMinValue()) {
            snapped = sliderSetting.getMinValue();
        } else if (snapped > sliderSetting.getMaxValue()) {
            snapped = sliderSetting.getMaxValue();
        }
        return snapped;
    }

    private Object decodeComboValue(Setting<?> setting, JsonElement element) {
        if (!(setting instanceof ComboSetting comboSetting)) {
            throw new IllegalStateException("Setting is not a ComboSetting");
        }
        // Any JSON primitive is read as a string, so a number 2 becomes "2"; a value not among the
        // options falls back to the default.
        String value = setting.getDefaultValue() instanceof String defaultString ? defaultString : null;
        if (element != null && element.isJsonPrimitive()) {
            value = element.getAsString();
        }
        if (value == null || !comboSetting.getOptions().contains(value)) {
            value = comboSetting.getDefaultValue();
        }
        return value;
    }

    private Object decodeInputValue(Setting<?> setting, JsonElement element) {
        if (!(setting instanceof InputSetting inputSetting)) {
            throw new IllegalStateException("Setting is not an InputSetting");
        }
        // Any JSON primitive is accepted as text without checking options; any other JSON keeps
        // the default.
        String value = inputSetting.getDefaultValue();
        if (element != null && element.isJsonPrimitive()) {
            value = element.getAsString();
        }
        return value;
    }

    private Object decodeColorValue(Setting<?> setting, JsonElement element) {
        if (!(setting instanceof ColorSetting colorSetting)) {
            throw new IllegalStateException("Setting is not a ColorSetting");
        }
        ColorSetting.ColorValue fallback = colorSetting.getDefaultValue();
        // Missing or malformed JSON is resolved by ColorSetting.deserialize against the setting's
        // default.
        return ColorSetting.deserialize(element, fallback);
    }

    private Object decodeSelectableValue(Setting<?> setting, JsonElement element) {
        if (!(setting instanceof SelectableSetting selectableSetting)) {
            throw new IllegalStateException("Setting is not a SelectableSetting");
        }
        LinkedHashSet<String> selections = new LinkedHashSet<>();
        // Anything but a JSON array gives an empty selection, not the default, and that empty set
        // counts as a valid target; entries not among the options are dropped and duplicates
        // collapse.
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement entry : array) {
                if (!entry.isJsonPrimitive()) {
                    continue;
                }
                String option = entry.getAsString();
                if (selectableSetting.getOptions().contains(option)) {
                    selections.add(option);
                }
            }
        }
        return selections;
    }

    private Object decodeSequenceValue(Setting<?> setting, JsonElement element) {
        if (!(setting instanceof SequenceSetting sequenceSetting)) {
            throw new IllegalStateException("Setting is not a SequenceSetting");
        }
        ArrayList<String> ordered = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement entry : array) {
                if (!entry.isJsonPrimitive()) {
                    continue;
                }
                String option = entry.getAsString();
                // Unknown options are dropped and only the first occurrence is kept, so
                // ["b","a","b"] decodes to ["b","a"].
                if (sequenceSetting.getOptions().contains(option) && !ordered.contains(option)) {
                    ordered.add(option);
                }
            }
        }
        return ordered;
    }

    private Object decodeCrosshairGridValue(Setting<?> setting, JsonElement element) {
        if (!(setting instanceof CrosshairGridSetting gridSetting)) {
            throw new IllegalStateException("Setting is not a CrosshairGridSetting");
        }
        // Missing or malformed JSON is resolved against the setting's default grid.
        return CrosshairGridSetting.deserialize(element, gridSetting.getDefaultValue());
    }

    private Object cloneValue(SettingType type, Object value) {
        if (value == null) {
            return null;
        }
        return switch (type) {
            // Any value other than Boolean.TRUE clones as false.
            case SWITCH -> Boolean.TRUE.equals(value);
            case SLIDER -> ((Number) value).doubleValue();
            case COMBO, INPUT -> value.toString();
            // Both collection types pass through a LinkedHashSet, which drops nulls and duplicates
            // while keeping order; a sequence ["a","b","a"] clones as ["a","b"], and a
            // non-collection clones as empty.
            case SELECTABLE, SEQUENCE -> {
                LinkedHashSet<String> copy = new LinkedHashSet<>();
                if (value instanceof Collection<?> collection) {
                    for (Object element : collection) {
                        if (element != null) {
                            copy.add(element.toString());
                        }
                    }
                }
                yield type == SettingType.SEQUENCE ? new ArrayList<>(copy) : copy;
            }
            // Colors and grids use their own copy helpers, which throw for unsupported value
            // types.
            case COLOR -> cloneColorValue(value);
            case CROSSHAIR_GRID -> cloneCrosshairGridValue(value);
        };
    }

    private boolean valuesEqual(SettingType type, Object a, Object b) {
        // The identity check also covers the case where both values are null.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return switch (type) {
            case SWITCH, COMBO, INPUT -> Objects.equals(a, b);
            // Slider values count as equal within SLIDER_EPSILON.
            case SLIDER -> Math.abs(((Number) a).doubleValue() - ((Number) b).doubleValue()) <= SLIDER_EPSILON;
            case SELECTABLE -> {
                if (!(a instanceof Collection<?> aCol) || !(b instanceof Collection<?> bCol)) {
                    yield false;
                }
                // Sizes are compared on the raw collections before duplicates merge, so ["a","a"]
                // and ["a"] are unequal even though their sets match.
                if (aCol.size() != bCol.size()) {
                    yield false;
                }
                LinkedHashSet<String> aSet = new LinkedHashSet<>(convertToStrings(aCol));
                LinkedHashSet<String> bSet = new LinkedHashSet<>(convertToStrings(bCol));
                // Selectable equality ignores order: ["a","b"] equals ["b","a"].
                yield aSet.equals(bSet);
            }
            case SEQUENCE -> {
                if (!(a instanceof Collection<?> aCol) || !(b instanceof Collection<?> bCol)) {
                    yield false;
                }
                // Sequence equality depends on order, so ["a","b"] differs from ["b","a"].
                yield convertToStrings(aCol).equals(convertToStrings(bCol));
            }
            case COLOR -> {
                // Two ColorValues compare with equals and two numbers by their int value; a
                // ColorValue compared with a number is unequal.
                if (a instanceof ColorSetting.ColorValue colorA && b instanceof ColorSetting.ColorValue colorB) {
                    yield colorA.equals(colorB);
                }
                if (a instanceof Number numA && b instanceof Number numB) {
                    yield numA.intValue() == numB.intValue();
                }
                yield false;
            }
            case CROSSHAIR_GRID -> Objects.equals(a, b);
        };
    }

    private List<String> convertToStrings(Collection<?> collection) {
        // Drops nulls but keeps duplicates and order, unlike cloneValue.
        List<String> list = new ArrayList<>(collection.size());
        for (Object element : collection) {
            if (element != null) {
                list.add(element.toString());
            }
        }
        return list;
    }

    private JsonElement serializeValue(SettingType type, Object value) {
        return switch (type) {
            // Serialization coerces instead of validating: a non-Boolean switch value becomes
            // false, a non-number slider value 0.0 and a null combo or input value "". Invalid
            // targets are caught later when the JSON is decoded.
            case SWITCH -> new JsonPrimitive(value instanceof Boolean booleanValue ? booleanValue : Boolean.TRUE.equals(value));
            case SLIDER -> new JsonPrimitive(value instanceof Number number ? number.doubleValue() : 0.0D);
            case COMBO, INPUT -> new JsonPrimitive(value == null ? "" : value.toString());
            case SELECTABLE, SEQUENCE -> {
                JsonArray array = new JsonArray();
                // A non-collection serializes as an empty array, and null items are skipped.
                if (value instanceof Collection<?> collection) {
                    for (Object item : collection) {
                        if (item != null) {
                            array.add(item.toString());
                        }
                    }
                }
                yield array;
            }
            // A ColorValue or packed integer is accepted; anything else passes null on to
            // ColorSetting.serialize.
            case COLOR -> ColorSetting.serialize(
                    value instanceof ColorSetting.ColorValue color
                            ? color
                            : value instanceof Number number ? ColorSetting.ColorValue.fromRgba(number.intValue()) : null
            );
            case CROSSHAIR_GRID -> CrosshairGridSetting.serialize(
                    value instanceof CrosshairGridSetting.GridValue gridValue ? gridValue : null
            );
        };
    }

    private ColorSetting.ColorValue cloneColorValue(Object value) {
        if (value instanceof ColorSetting.ColorValue color) {
            // A new ColorValue is rebuilt from the hue, saturation, brightness and alpha
            // components, giving a separate instance.
            return ColorSetting.ColorValue.ofHsba(color.hue(), color.saturation(), color.brightness(), color.alpha());
        }
        if (value instanceof Number number) {
            return ColorSetting.ColorValue.fromRgba(number.intValue());
        }
        // This IllegalArgumentException is not caught by cloneValue and reaches its caller.
        throw new IllegalArgumentException("Unsupported color value type: " + value.getClass().getName());
    }

    private CrosshairGridSetting.GridValue cloneCrosshairGridValue(Object value) {
        if (value instanceof CrosshairGridSetting.GridValue gridValue) {
            // Grids are copied with their own copy method.
            return gridValue.copy();
        }
        throw new IllegalArgumentException("Unsupported crosshair grid value type: " + value.getClass().getName());
    }

    private Optional<com.vallalor.module.Module> resolveModule(String moduleName) {
        // Aliases map the requested name to the name the registry uses.
        String canonicalName = ModuleNameAliases.resolve(moduleName);
        // A name known to be missing is looked up again each call, so a module registered later is
        // picked up, but the warning is not logged again.
        if (missingModules.contains(canonicalName)) {
            com.vallalor.module.Module existing = ModuleRegistry.getByName(canonicalName);
            if (existing != null) {
                missingModules.remove(canonicalName);
                moduleCache.put(moduleName, existing);
                moduleCache.put(canonicalName, existing);
                return Optional.of(existing);
            }
            return Optional.empty();
        }

        // The name as passed is tried in the cache first, then the canonical name.
        com.vallalor.module.Module module = moduleCache.get(moduleName);
        if (module == null) {
            module = moduleCache.get(canonicalName);
        }
        if (module == null) {
            // A hit is cached under both names so either spelling finds it next time.
            module = ModuleRegistry.getByName(canonicalName);
            if (module != null) {
                moduleCache.put(moduleName, module);
                moduleCache.put(canonicalName, module);
            }
        }
        if (module == null) {
            // The first failure marks the name missing and logs once; later calls take the branch
            // above.
            missingModules.add(canonicalName);
            LOGGER.warn("Unknown module '{}' referenced by binding", moduleName);
            return Optional.empty();
        }
        return Optional.of(module);
    }

    private Optional<Setting<?>> resolveSetting(String moduleName, String settingName) {
        com.vallalor.module.Module module = resolveModule(moduleName).orElse(null);
        if (module == null) {
            return Optional.empty();
        }

        // Try the provided setting name first, then its alias
        String aliasedSettingName = SettingNameAliases.resolve(moduleName, settingName);
        // When the alias equals the given name only one candidate is tried.
        String[] candidates = Objects.equals(aliasedSettingName, settingName)
                ? new String[]{settingName}
                : new String[]{settingName, aliasedSettingName};

        for (String candidate : candidates) {
            // Cache keys use the module name as passed, not its canonical form.
            BindingKey key = new BindingKey(moduleName, candidate);
            Setting<?> cached = settingCache.get(key);
            if (cached != null) {
                missingSettings.remove(key);
                return Optional.of(cached);
            }

            try {
                // getSetting signals an unknown name with IllegalArgumentException; a hit is
                // cached under both the requested and the canonical setting name.
                Setting<?> setting = module.getSetting(candidate);
                BindingKey canonicalKey = new BindingKey(moduleName, setting.getName());
                settingCache.put(key, setting);
                settingCache.put(canonicalKey, setting);
                missingSettings.remove(key);
                missingSettings.remove(canonicalKey);
                return Optional.of(setting);
            } catch (IllegalArgumentException ignored) {
                // Try next candidate
                missingSettings.add(key);
            }
        }

        // Unlike unknown modules, an unknown setting is logged on every failed call.
        LOGGER.warn("Unknown setting '{}' for module '{}' referenced by binding", settingName, moduleName);
        return Optional.empty();
    }

    private Optional<Setting<?>> tryResolveSetting(String moduleName, String settingName, BindingKey key) {
        com.vallalor.module.Module module = resolveModule(moduleName).orElse(null);
        if (module == null) {
            missingSettings.add(key);
            return Optional.empty();
        }

        try {
            Setting<?> setting = module.getSetting(settingName);
            settingCache.put(key, setting);
            return Optional.of(setting);
        } catch (IllegalArgumentException ex) {
            missingSettings.add(key);
            LOGGER.warn("Unknown setting '{}' for module '{}' referenced by binding", settingName, moduleName);
            return Optional.empty();
        }
    }

    private SettingBinding getExistingBinding(String moduleName, String settingName) {
        String resolvedSettingName = resolveBindingLookupName(moduleName, settingName);
        BindingKey key = new BindingKey(moduleName, resolvedSettingName);
        SettingBinding binding = bindingsByIdentifier.get(key);
        // Unlike removeSettingBinding, the update methods require the binding to exist.
        if (binding == null) {
            throw new IllegalArgumentException("Binding not found for module '" + moduleName + "' setting '" + settingName + "'");
        }
        return binding;
    }

    private String resolveBindingLookupName(String moduleName, String settingName) {
        // Prefers the name reported by the live setting and falls back to the alias mapping when
        // the setting cannot be found.
        return resolveSetting(moduleName, settingName)
                .map(Setting::getName)
                .orElse(SettingNameAliases.resolve(moduleName, settingName));
    }

    private void validateKeyCode(int keyCode) {
        // The accepted range is decided by KeyBinding.isValidKeyCode; anything outside it throws
        // IllegalArgumentException.
        if (!KeyBinding.isValidKeyCode(keyCode)) {
            throw new IllegalArgumentException("keyCode must be GLFW key, GLFW mouse button, or GLFW.GLFW_KEY_UNKNOWN, got " + keyCode);
        }
    }

    /**
     * Immutable identifier pairing used internally to look up bindings.
     *
     * @param moduleName  module owning the binding
     * @param settingName setting being bound
     */
    @Environment(EnvType.CLIENT)
    private record BindingKey(String moduleName, String settingName) {
        /**
         * Null names are refused; equality compares both names exactly and case-sensitively.
         */
        private BindingKey {
            Objects.requireNonNull(moduleName, "moduleName");
            Objects.requireNonNull(settingName, "settingName");
        }
    }

    /**
     * Result payload returned after attempting to resolve a binding.
     */
    @Environment(EnvType.CLIENT)
    private record ResolutionOutcome(ResolvedBinding binding, boolean removed) {
    }

    /**
     * Resolved binding paired with its target module and setting instances.
     *
     * @param binding     raw binding descriptor
     * @param module      resolved module instance
     * @param setting     resolved setting instance
     * @param targetValue snapshot of the value that should be applied on activation
     */
    @Environment(EnvType.CLIENT)
    public static final class ResolvedBinding {
        private final SettingBinding binding;
        private final com.vallalor.module.Module module;
        private final Setting<?> setting;
        /**
         * A copy of the binding's target taken when it was resolved.
         */
        private final Object targetValue;

        private ResolvedBinding(SettingBinding binding,
                                com.vallalor.module.Module module,
                                Setting<?> setting,
                                Object targetValue) {
            this.binding = Objects.requireNonNull(binding, "binding");
            this.module = Objects.requireNonNull(module, "module");
            this.setting = Objects.requireNonNull(setting, "setting");
            // The target value is stored without a null check.
            this.targetValue = targetValue;
        }

        public SettingBinding binding() {
            return binding;
        }

        public com.vallalor.module.Module module() {
            return module;
        }

        public Setting<?> setting() {
            return setting;
        }

        @SuppressWarnings("unchecked")
        public Object targetValue() {
            // A LinkedHashSet gives a fresh unmodifiable copy on each call; any other stored
            // value, including a sequence list, is returned as is.
            if (targetValue instanceof LinkedHashSet<?> set) {
                return Collections.unmodifiableSet(new LinkedHashSet<>((LinkedHashSet<String>) set));
            }
            return targetValue;
        }
    }

    /**
     * Container produced by exportBindings that groups resolved bindings by module name.
     */
    @Environment(EnvType.CLIENT)
    public static final class BindingExport {
        /**
         * An unmodifiable map whose lists are immutable copies, built by exportBindings.
         */
        private final Map<String, List<ResolvedBinding>> moduleBindings;

        private BindingExport(Map<String, List<ResolvedBinding>> moduleBindings) {
            this.moduleBindings = moduleBindings;
        }

        public List<ResolvedBinding> getModuleBindings(String moduleName) {
            Objects.requireNonNull(moduleName, "moduleName");
            // The lookup is exact and case-sensitive, and an unknown module gives an empty list.
            List<ResolvedBinding> bindings = moduleBindings.get(moduleName);
            return bindings == null ? List.of() : bindings;
        }
    }

    /**
     * Serialized representation of a setting binding used for config persistence.
     */
    @Environment(EnvType.CLIENT)
    public record BindingConfigEntry(String moduleName,
                                     String settingName,
                                     SettingType settingType,
                                     BindingMode mode,
                                     int keyCode,
                                     JsonElement targetValue) {
        public BindingConfigEntry {
            Objects.requireNonNull(moduleName, "moduleName");
            Objects.requireNonNull(settingName, "settingName");
            Objects.requireNonNull(settingType, "settingType");
            Objects.requireNonNull(mode, "mode");
            // A null value becomes JsonNull and any other value is deep-copied, so toJson never
            // writes a Java null and the entry does not share JSON with its caller.
            targetValue = targetValue == null ? JsonNull.INSTANCE : targetValue.deepCopy();
        }

        public JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("module", moduleName);
            object.addProperty("setting", settingName);
            object.addProperty("type", settingType.name());
            object.addProperty("mode", mode.name());
            object.addProperty("key", keyCode);
            // Deep-copied again so changes to the returned object cannot reach this entry.
            object.add("value", targetValue.deepCopy());
            return object;
        }

        public static BindingConfigEntry fromJson(JsonObject object) {
            String module = readString(object, "module");
            String setting = readString(object, "setting");
            String typeName = readString(object, "type");
            // Mode defaults to TOGGLE and key to GLFW_KEY_UNKNOWN when missing or not a primitive;
            // the key is not validated until the binding is registered.
            String modeName = object.has("mode") && object.get("mode").isJsonPrimitive()
                    ? object.get("mode").getAsString()
                    : BindingMode.TOGGLE.name();
            // A non-numeric primitive such as "abc" makes getAsInt throw NumberFormatException.
            int key = object.has("key") && object.get("key").isJsonPrimitive() ? object.get("key").getAsInt() : GLFW.GLFW_KEY_UNKNOWN;

            // valueOf is case-sensitive and throws IllegalArgumentException for unknown names such
            // as "slider".
            SettingType type = SettingType.valueOf(typeName);
            BindingMode mode = BindingMode.valueOf(modeName);
            // A missing value becomes JsonNull, which decoders treat as absent and replace with a
            // fallback.
            JsonElement value = object.has("value") ? object.get("value") : JsonNull.INSTANCE;

            return new BindingConfigEntry(module, setting, type, mode, key, value);
        }

        private static String readString(JsonObject object, String key) {
            JsonElement element = object.get(key);
            // Any primitive is accepted and read as text, so a number 5 becomes "5"; a missing,
            // object, array or JSON null property throws.
            if (element == null || !element.isJsonPrimitive()) {
                throw new IllegalArgumentException("Missing string property '" + key + "'");
            }
            return element.getAsString();
        }
    }
}
