/*
 * Enumerates the kinds of setting; each setting passes one to its superclass, for example SLIDER,
 * SEQUENCE or SWITCH.
 */
package com.vallalor.module.setting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum SettingType
{
    SWITCH,
    SLIDER,
    COMBO,
    SELECTABLE,
    SEQUENCE,
    INPUT,
    COLOR,
    CROSSHAIR_GRID
}
