package com.vallalor.module.setting;

import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Text checked by a predicate; a key field holds a key name (such as "LALT") and may be set by pressing the key. */
@Environment(EnvType.CLIENT)
public final class InputSetting extends AbstractSetting<String> {
    private final boolean keyField;
    private final Predicate<String> validator;

    public InputSetting(String name, String defaultValue, Predicate<String> validator) {
        this(name, defaultValue, true, validator);
    }

    public InputSetting(String name, String defaultValue, boolean keyField, Predicate<String> validator) {
        super(name, SettingType.INPUT, defaultValue);
        this.keyField = keyField;
        this.validator = validator;
    }

    public boolean isKeyField() {
        return keyField;
    }

    @Override
    protected String validate(String value) {
        if (value == null || (validator != null && !validator.test(value))) {
            throw new IllegalArgumentException("'" + value + "' is not a valid value for " + getName());
        }
        return value;
    }
}
