/*
 * Holds an ordered subset of a fixed option list, such as which entries are shown and in what
 * order. The constructor checks the options and the default order. Mutators copy the current list,
 * edit the copy and store it back through setValue, while validate rejects unknown entries and
 * drops repeats. optionLookup is the membership index that every public method checks first, so an
 * unknown option always fails with IllegalArgumentException.
 */
package com.vallalor.module.setting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SequenceSetting extends AbstractSetting<List<String>> {
    private final List<String> options;
    /**
     * Set copy of options used for membership tests; duplicate options collapse here.
     */
    private final Set<String> optionLookup;

    public SequenceSetting(String name, List<String> options, Collection<String> defaultOrder) {
        // validateOrder runs before any field is set, so its checks cannot use optionLookup. It
        // rejects empty options, options containing null, and default entries that are unknown or
        // repeated.
        super(name, SettingType.SEQUENCE, List.copyOf(validateOrder(options, defaultOrder)));
        this.options = List.copyOf(options);
        this.optionLookup = new LinkedHashSet<>(this.options);
        setValue(new ArrayList<>(defaultOrder));
    }

    public List<String> getOptions() {
        return Collections.unmodifiableList(options);
    }

    @Override
    protected List<String> validate(List<String> value) {
        Objects.requireNonNull(value, "value");
        List<String> sanitized = new ArrayList<>(value.size());
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String entry : value) {
            if (!this.optionLookup.contains(entry)) {
                throw new IllegalArgumentException("Unsupported option '" + entry + "' for setting '" + this.getName() + "'");
            }
            // Unlike validateOrder, this drops repeats rather than rejecting them and keeps the
            // first occurrence, so [A, B, A] becomes [A, B]. A null entry is not in optionLookup,
            // so it fails above as unsupported.
            if (seen.add(entry)) {
                sanitized.add(entry);
            }
        }
        return Collections.unmodifiableList(sanitized);
    }

    public boolean isEnabled(String option) {
        this.ensureValidOption(option);
        return this.getValue().contains(option);
    }

    /**
     * Appends the option at the end if it is absent; an option already present keeps its position.
     */
    public void show(String option) {
        this.ensureValidOption(option);
        if (this.isEnabled(option)) {
            return;
        }
        ArrayList<String> updated = new ArrayList<String>(this.getValue());
        updated.add(option);
        super.setValue(updated);
    }

    public void hide(String option) {
        this.ensureValidOption(option);
        ArrayList<String> updated = new ArrayList<String>(this.getValue());
        if (updated.remove(option)) {
            super.setValue(updated);
        }
    }

    /**
     * Only reorders options already in the list, so a hidden option stays hidden. The index counts
     * positions after removal and is clamped: with [A, B, C], moveTo(A, 5) removes A, clamps 5 to
     * 2 and gives [B, C, A], and moveTo(C, -1) gives [C, A, B].
     */
    public void moveTo(String option, int index) {
        this.ensureValidOption(option);
        ArrayList<String> updated = new ArrayList<String>(this.getValue());
        if (!updated.remove(option)) {
            return;
        }
        int clampedIndex = Math.max(0, Math.min(index, updated.size()));
        updated.add(clampedIndex, option);
        super.setValue(updated);
    }

    private void ensureValidOption(String option) {
        if (!this.optionLookup.contains(option)) {
            throw new IllegalArgumentException("Unsupported option '" + option + "' for setting '" + this.getName() + "'");
        }
    }

    private static Collection<String> validateOrder(List<String> options, Collection<String> order) {
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(order, "order");
        if (options.isEmpty()) {
            throw new IllegalArgumentException("options cannot be empty");
        }
        if (options.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("options cannot contain null values");
        }
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String entry : order) {
            // A null entry fails here, since options was just checked to hold no nulls.
            if (!options.contains(entry)) {
                throw new IllegalArgumentException("default entry '" + entry + "' must be part of options");
            }
            if (!seen.add(entry)) {
                throw new IllegalArgumentException("default order cannot contain duplicates");
            }
        }
        return order;
    }
}
