/*
 * Contract for a named, typed setting with a current and a default value, plus optional visibility
 * driven by a supplier.
 */
package com.vallalor.module.setting;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface Setting<T>
{
    String getName();

    SettingType getType();

    void setValue(T value);

    T getValue();

    void reset();

    T getDefaultValue();

    default void setVisibilitySupplier(Supplier<Boolean> visibilitySupplier) {}

    default Supplier<Boolean> getVisibilitySupplier()
    {
        return null;
    }

    /**
     * Visible when no supplier is set or the supplier throws; hidden when the supplier returns
     * false or null.
     */
    default boolean isVisible()
    {
        Supplier<Boolean> supplier = this.getVisibilitySupplier();
        if (supplier == null)
        {
            return true;
        }
        try
        {
            return Boolean.TRUE.equals(supplier.get());
        }
        catch (RuntimeException ignored)
        {
            return true;
        }
    }
}
