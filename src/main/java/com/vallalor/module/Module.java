/*
 * Base class for features that can be switched on and off. Subclasses pass fixed metadata to the
 * constructor, register settings through addSetting, and override onEnable and onDisable for their
 * side effects. setEnabled is the only writer of the enabled flag. It runs the matching hook and
 * then tells ConfigManager that the config changed. The visibility, interaction and suffix methods
 * are defaults that subclasses may override.
 */
package com.vallalor.module;

import com.vallalor.config.ConfigManager;
import com.vallalor.module.setting.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A feature that can be switched on and off, with its settings (in registration order) and its key binding. */
@Environment(EnvType.CLIENT)
public abstract class Module {
    private final String name;
    private final String iconId;
    private final String description;
    private final ModuleCategory category;
    private final KeyBinding keyBinding;
    private final List<Setting<?>> settings = new ArrayList<>();
    /**
     * Starts false. Only setEnabled writes it, and toggle goes through setEnabled too.
     */
    private boolean enabled;

    protected Module(String name, String iconId, String description, ModuleCategory category, KeyBinding keyBinding) {
        this.name = name;
        this.iconId = iconId;
        // A null description is stored as an empty string, so getDescription never returns null.
        this.description = description == null ? "" : description;
        this.category = category;
        this.keyBinding = keyBinding;
    }

    public String getName() {
        return name;
    }

    public String getIconId() {
        return iconId;
    }

    public String getDescription() {
        return description;
    }

    public ModuleCategory getCategory() {
        return category;
    }

    public KeyBinding getKeyBinding() {
        return keyBinding;
    }

    public List<Setting<?>> getSettings() {
        // Returns a read-only view of the live list: settings added later show through it, but
        // callers cannot add or remove any.
        return Collections.unmodifiableList(settings);
    }

    /** The setting with this name; throws IllegalArgumentException when the module has none. */
    public Setting<?> getSetting(String settingName) {
        // Linear search by exact, case-sensitive name. If two settings share a name, the first one
        // registered wins.
        for (Setting<?> setting : settings) {
            if (setting.getName().equals(settingName)) {
                return setting;
            }
        }
        throw new IllegalArgumentException("Module '" + name + "' has no setting '" + settingName + "'");
    }

    /**
     * Returns its argument with its own type, so a subclass can declare and register a setting in
     * one field initialiser. Adding the same setting twice lists it twice.
     */
    protected <S extends Setting<?>> S addSetting(S setting) {
        settings.add(setting);
        return setting;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Runs onEnable or onDisable when the state changes, and marks the config changed. */
    public void setEnabled(boolean enabled) {
        // Setting the current state again does nothing: no hook runs and the config is not marked
        // changed.
        if (this.enabled == enabled) {
            return;
        }
        // The field is updated before the hook runs, so isEnabled called inside onEnable or
        // onDisable already reports the new state.
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
        ConfigManager.getInstance().notifyConfigChanged();
    }

    public void toggle() {
        setEnabled(!enabled);
    }

    protected void onEnable() {
    }

    protected void onDisable() {
    }

    public boolean isVisibleInModuleList() {
        return true;
    }

    public boolean isVisibleInClickGui() {
        return true;
    }

    public boolean isAvailableForInteraction() {
        return true;
    }

    public String getModuleListSuffix() {
        return null;
    }
}
