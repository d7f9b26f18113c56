package com.vallalor.menu.settings;

import com.vallalor.module.setting.Setting;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Where a widget reads and writes its value: the live setting, or a pending value (the bind popup's target) that
 * leaves the setting alone. set throws IllegalArgumentException for a value the setting refuses.
 */
@Environment(EnvType.CLIENT)
public interface SettingValueAccessor<T> {

    T get();

    void set(T value);

    T getDefault();

    static <T> SettingValueAccessor<T> forSetting(Setting<T> setting) {
        Objects.requireNonNull(setting, "setting");
        return new SettingValueAccessor<>() {
            @Override
            public T get() {
                return setting.getValue();
            }

            @Override
            public void set(T value) {
                setting.setValue(value);
            }

            @Override
            public T getDefault() {
                return setting.getDefaultValue();
            }
        };
    }

    /** A value held here, starting at initialValue; the setting only gives the default. */
    static <T> SettingValueAccessor<T> pending(Setting<T> setting, T initialValue) {
        Objects.requireNonNull(setting, "setting");
        return new SettingValueAccessor<>() {
            private T value = initialValue;

            @Override
            public T get() {
                return value;
            }

            @Override
            public void set(T value) {
                if (value == null) {
                    throw new IllegalArgumentException("value must not be null");
                }
                this.value = value;
            }

            @Override
            public T getDefault() {
                return setting.getDefaultValue();
            }
        };
    }
}
