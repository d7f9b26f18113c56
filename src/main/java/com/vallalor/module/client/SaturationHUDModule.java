/*
 * A CLIENT-category module that holds a single Opacity slider and exposes its value as a float
 * through getOpacity; it registers no handlers of its own and is switched on in its constructor.
 */
package com.vallalor.module.client;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SliderSetting;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SaturationHUDModule extends com.vallalor.module.Module {
    /**
     * The formatter prints two decimals, so 0.45 is labelled "0.45".
     */
    private final SliderSetting opacity = addSetting(new SliderSetting(
        "Opacity",
        0.1d,
        1.0d,
        0.45d,
        0.05d,
        value -> String.format(Locale.US, "%.2f", value)
    ));

    public SaturationHUDModule() {
        super(
            "Saturation HUD",
            "anomatweaks:icons/module/effects",
            "Displays the hidden saturation level directly on the hunger bar.",
            ModuleCategory.CLIENT,
            new KeyBinding(-1)
        );
        setEnabled(true);
    }

    public float getOpacity() {
        return opacity.getValue().floatValue();
    }
}
