// Part of the stand-in host: stands in for Minecraft SimpleOption: a named option value with a change callback.
package net.minecraft;

import java.util.function.Consumer;

public class class_7172<T> {
    private final class_2561 field_38280;
    private final Consumer<T> changeCallback;
    private T value;

    public class_7172(String key, T defaultValue, Consumer<T> changeCallback) {
        this.field_38280 = class_2561.method_43471(key);
        this.value = defaultValue;
        this.changeCallback = changeCallback;
    }

    public class_7172(String key, T defaultValue) { this(key, defaultValue, v -> { }); }

    public T method_41753() { return value; }

    public void method_41748(T value) {
        this.value = value;
        changeCallback.accept(value);
    }

    public class_2561 text() { return field_38280; }
}
