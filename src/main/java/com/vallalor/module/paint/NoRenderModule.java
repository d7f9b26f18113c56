/*
 * Offers five yes/no queries, one per switch, and each answers true only while the module is
 * enabled and its own switch is on. Disabling the module therefore makes all five answer false
 * while the switches keep their stored values, so re-enabling restores the same choices.
 */
package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SwitchSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import org.lwjgl.glfw.GLFW;

/** Removes the distance, water, lava and powder-snow fog, and the underwater screen overlay, each on its own switch. */
@Environment(EnvType.CLIENT)
public final class NoRenderModule extends com.vallalor.module.Module {
    /**
     * All five switches start on, so enabling the module with default settings removes every fog
     * and the overlay together.
     */
    private final SwitchSetting noFog = addSetting(new SwitchSetting("No Fog", true));
    private final SwitchSetting noWaterFog = addSetting(new SwitchSetting("No Water Fog", true));
    private final SwitchSetting noLavaFog = addSetting(new SwitchSetting("No Lava Fog", true));
    private final SwitchSetting noPowderSnowFog = addSetting(new SwitchSetting("No Powder Snow Fog", true));
    private final SwitchSetting noLiquidOverlay = addSetting(new SwitchSetting("No Liquid Overlay", true));

    public NoRenderModule() {
        super("No Render", "anomatweaks:icons/module/norender",
                "Hides fog and the underwater overlay.", ModuleCategory.PAINT, new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }

    /**
     * For example, enabled with No Fog off gives false, and disabled gives false whatever the
     * switch holds.
     */
    public boolean noFog() {
        return isEnabled() && noFog.getValue();
    }

    public boolean noWaterFog() {
        return isEnabled() && noWaterFog.getValue();
    }

    public boolean noLavaFog() {
        return isEnabled() && noLavaFog.getValue();
    }

    public boolean noPowderSnowFog() {
        return isEnabled() && noPowderSnowFog.getValue();
    }

    public boolean noLiquidOverlay() {
        return isEnabled() && noLiquidOverlay.getValue();
    }
}
