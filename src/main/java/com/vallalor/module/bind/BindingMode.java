/*
 * Two modes a setting binding can take, written by name into its JSON.
 */
package com.vallalor.module.bind;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum BindingMode {
    TOGGLE,
    HOLD
}
