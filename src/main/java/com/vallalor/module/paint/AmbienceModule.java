package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SwitchSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import org.lwjgl.glfw.GLFW;

/**
 * Replaces up to five colours of the world, each on its own switch: the fog colour, the fog colour under water,
 * and the biome tints of water, foliage and grass. A colour whose switch is off is left to vanilla.
 */
@Environment(EnvType.CLIENT)
public final class AmbienceModule extends com.vallalor.module.Module {
    private final SwitchSetting customFog = addSetting(new SwitchSetting("Custom Fog Color", false));
    private final ColorSetting fogColor = addSetting(new ColorSetting("Fog Color", ColorSetting.ColorValue.fromRgba(0xFFC0D8FF)));
    private final SwitchSetting customWaterFog = addSetting(new SwitchSetting("Custom Water Fog Color", false));
    private final ColorSetting waterFogColor = addSetting(new ColorSetting("Water Fog Color", ColorSetting.ColorValue.fromRgba(0xFF050533)));
    private final SwitchSetting customWater = addSetting(new SwitchSetting("Custom Water Color", false));
    private final ColorSetting waterColor = addSetting(new ColorSetting("Water Color", ColorSetting.ColorValue.fromRgba(0xFF3F76E4)));
    private final SwitchSetting customFoliage = addSetting(new SwitchSetting("Custom Foliage Color", false));
    private final ColorSetting foliageColor = addSetting(new ColorSetting("Foliage Color", ColorSetting.ColorValue.fromRgba(0xFF77AB2F)));
    private final SwitchSetting customGrass = addSetting(new SwitchSetting("Custom Grass Color", false));
    private final ColorSetting grassColor = addSetting(new ColorSetting("Grass Color", ColorSetting.ColorValue.fromRgba(0xFF91BD59)));

    public AmbienceModule() {
        super("Ambience", "anomatweaks:icons/module/fullbright",
                "Custom fog, water, foliage and grass colours.", ModuleCategory.PAINT, new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
        fogColor.setVisibilitySupplier(customFog::getValue);
        waterFogColor.setVisibilitySupplier(customWaterFog::getValue);
        waterColor.setVisibilitySupplier(customWater::getValue);
        foliageColor.setVisibilitySupplier(customFoliage::getValue);
        grassColor.setVisibilitySupplier(customGrass::getValue);
    }

    /** The mixins check only for null, so every switch is gated on isEnabled here. */
    public boolean customFogColor() {
        return isEnabled() && customFog.getValue();
    }

    /** ARGB; the alpha becomes the fog's alpha. */
    public int getFogColor() {
        return fogColor.getValue().toRgba();
    }

    public boolean customWaterFogColor() {
        return isEnabled() && customWaterFog.getValue();
    }

    public int getWaterFogColor() {
        return waterFogColor.getValue().toRgba();
    }

    public boolean customWaterColor() {
        return isEnabled() && customWater.getValue();
    }

    /** The biome tints are plain RGB, like vanilla's. */
    public int getWaterColor() {
        return waterColor.getValue().toRgba() & 0xFFFFFF;
    }

    public boolean customFoliageColor() {
        return isEnabled() && customFoliage.getValue();
    }

    public int getFoliageColor() {
        return foliageColor.getValue().toRgba() & 0xFFFFFF;
    }

    public boolean customGrassColor() {
        return isEnabled() && customGrass.getValue();
    }

    public int getGrassColor() {
        return grassColor.getValue().toRgba() & 0xFFFFFF;
    }
}
