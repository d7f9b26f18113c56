/*
 * Holds a string that must be one of a fixed, copied list of labels. The default is checked in the
 * constructor, and every later value is checked in validate.
 */
package com.vallalor.module.setting;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One of a fixed list of option labels. */
@Environment(EnvType.CLIENT)
public final class ComboSetting extends AbstractSetting<String> {
    private final List<String> options;

    public ComboSetting(String name, List<String> options, String defaultValue) {
        super(name, SettingType.COMBO, defaultValue);
        this.options = List.copyOf(options);
        // Checked here rather than in validate because the superclass stores the default before
        // options is set.
        if (!this.options.contains(defaultValue)) {
            throw new IllegalArgumentException("default '" + defaultValue + "' is not an option of " + name);
        }
    }

    public List<String> getOptions() {
        return options;
    }

    @Override
    protected String validate(String value) {
        if (!options.contains(value)) {
            throw new IllegalArgumentException("'" + value + "' is not an option of " + getName());
        }
        return value;
    }
}
