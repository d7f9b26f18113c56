/*
 * Holds one key binding for a single module setting: a fixed module name, setting name and setting
 * type, plus a mode, key code and JSON value that only package code can change. The JSON value is
 * deep-copied whenever it is stored or publicly read, so callers never share it with the binding.
 * Three transient fields carry runtime data (a target value, a previous value and a hold flag),
 * which toJson leaves out. Replacing the JSON value discards the stored runtime target.
 */
package com.vallalor.module.bind;

import com.vallalor.module.setting.SettingType;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SettingBinding {
    private final String moduleName;
    private final String settingName;
    private final SettingType settingType;
    private BindingMode mode;
    private int keyCode;
    private JsonElement serializedValue;
    private transient Object runtimeTargetValue;
    private transient Object previousValue;
    private transient boolean holdActive;

    /**
     * Null identity arguments or a null mode throw NullPointerException naming the parameter. A
     * null value is stored as JsonNull, so later deepCopy calls always have an object. The key
     * code is not range-checked.
     */
    public SettingBinding(String moduleName, String settingName, SettingType settingType, BindingMode mode, int keyCode, JsonElement serializedValue) {
        this.moduleName = Objects.requireNonNull(moduleName, "moduleName");
        this.settingName = Objects.requireNonNull(settingName, "settingName");
        this.settingType = Objects.requireNonNull(settingType, "settingType");
        this.mode = Objects.requireNonNull(mode, "mode");
        this.keyCode = keyCode;
        this.serializedValue = serializedValue == null ? JsonNull.INSTANCE : serializedValue.deepCopy();
    }

    public String getModuleName() { return moduleName; }
    public String getSettingName() { return settingName; }
    public SettingType getSettingType() { return settingType; }
    public BindingMode getMode() { return mode; }
    void setMode(BindingMode mode) { this.mode = Objects.requireNonNull(mode, "mode"); }
    public int getKeyCode() { return keyCode; }
    void setKeyCode(int keyCode) { this.keyCode = keyCode; }
    /**
     * Callers get a copy, so editing it leaves the binding unchanged. rawSerializedValue is the
     * package-only uncopied form, which shares the stored instance.
     */
    public JsonElement getSerializedValue() { return serializedValue.deepCopy(); }
    JsonElement rawSerializedValue() { return serializedValue; }
    void setSerializedValue(JsonElement serializedValue) {
        this.serializedValue = serializedValue == null ? JsonNull.INSTANCE : serializedValue.deepCopy();
        // The runtime target no longer matches the replaced JSON, so it is dropped. The previous
        // value and hold flag are kept.
        this.runtimeTargetValue = null;
    }
    Object getRuntimeTargetValue() { return runtimeTargetValue; }
    void setRuntimeTargetValue(Object runtimeTargetValue) { this.runtimeTargetValue = runtimeTargetValue; }
    Object getPreviousValue() { return previousValue; }
    void setPreviousValue(Object previousValue) { this.previousValue = previousValue; }
    boolean isHoldActive() { return holdActive; }
    void setHoldActive(boolean holdActive) { this.holdActive = holdActive; }

    /**
     * Resets only the previous value and hold flag. The runtime target and the persisted fields
     * stay as they are.
     */
    void clearRuntimeState() {
        this.previousValue = null;
        this.holdActive = false;
    }

    /**
     * Writes the enums by name under the keys module, setting, type, mode, key and value. The
     * transient runtime fields are not included.
     */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("module", moduleName);
        object.addProperty("setting", settingName);
        object.addProperty("type", settingType.name());
        object.addProperty("mode", mode.name());
        object.addProperty("key", keyCode);
        object.add("value", serializedValue == null ? JsonNull.INSTANCE : serializedValue.deepCopy());
        return object;
    }
}
