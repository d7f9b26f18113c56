/*
 * Boolean setting of type SWITCH that adds nothing beyond the name and default flag passed to its
 * superclass.
 */
package com.vallalor.module.setting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SwitchSetting extends AbstractSetting<Boolean>
{
    public SwitchSetting(String name, boolean defaultValue)
    {
        super(name, SettingType.SWITCH, defaultValue);
    }
}
