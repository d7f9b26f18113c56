package com.vallalor.module.setting;

import com.vallalor.config.ConfigManager;

import java.util.Objects;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Base of every setting. The constructor stores the default without validating it (subclasses validate once their
 * own fields are set); setValue validates, stores, and marks the config changed when the value changed.
 */
@Environment(EnvType.CLIENT)
public abstract class AbstractSetting<T> implements Setting<T> {
    private final String name;
    private final SettingType type;
    private final T defaultValue;
    private T value;
    private Supplier<Boolean> visibilitySupplier;

    protected AbstractSetting(String name, SettingType type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SettingType getType() {
        return type;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public void setValue(T value) {
        T validated = validate(value);
        if (Objects.equals(this.value, validated)) {
            return;
        }
        this.value = validated;
        ConfigManager.getInstance().notifyConfigChanged();
    }

    @Override
    public void reset() {
        setValue(getDefaultValue());
    }

    /** Returns the value to store; throws IllegalArgumentException for an unusable one. */
    protected T validate(T value) {
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
        return value;
    }

    @Override
    public void setVisibilitySupplier(Supplier<Boolean> visibilitySupplier) {
        this.visibilitySupplier = visibilitySupplier;
    }

    @Override
    public Supplier<Boolean> getVisibilitySupplier() {
        return visibilitySupplier;
    }
}
