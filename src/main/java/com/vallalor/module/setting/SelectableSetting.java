/*
 * Stores a choice of any subset of a fixed option list as an unmodifiable LinkedHashSet, so
 * iteration follows the order of the collection it was built from and duplicates collapse. The
 * constructor copies the options into an immutable list. validate rejects null or any option
 * outside that list.
 */
package com.vallalor.module.setting;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Any number of a fixed list of options, kept in the order they were chosen. */
@Environment(EnvType.CLIENT)
public final class SelectableSetting extends AbstractSetting<Set<String>> {
    private final List<String> options;

    public SelectableSetting(String name, List<String> options, Collection<String> defaultSelection) {
        super(name, SettingType.SELECTABLE, Collections.unmodifiableSet(new LinkedHashSet<>(defaultSelection)));
        this.options = List.copyOf(options);
        // Runs the default through setValue once options is assigned, so it is checked against the
        // list like any later value.
        this.setValue(this.getDefaultValue());
    }

    public List<String> getOptions() {
        return options;
    }

    public boolean isSelected(String option) {
        return getValue().contains(option);
    }

    @Override
    protected Set<String> validate(Set<String> value) {
        if (value == null) {
            throw new IllegalArgumentException("selection must not be null");
        }
        for (String option : value) {
            if (!options.contains(option)) {
                throw new IllegalArgumentException("'" + option + "' is not an option of " + getName());
            }
        }
        // An empty set is accepted, and the fresh unmodifiable copy keeps later edits to the
        // caller's set from reaching the stored selection.
        return Collections.unmodifiableSet(new LinkedHashSet<>(value));
    }
}
