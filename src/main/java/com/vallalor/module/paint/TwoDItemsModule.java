package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SwitchSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import org.lwjgl.glfw.GLFW;

/** Draws dropped items as flat sprites that always face the camera (ItemEntityRendererTwoDItemsMixin). */
@Environment(EnvType.CLIENT)
public final class TwoDItemsModule extends com.vallalor.module.Module {
    /** The mixin asks through static methods; the last module built answers. */
    private static volatile TwoDItemsModule instance;

    private final SwitchSetting affect3DModels = addSetting(new SwitchSetting("Affect 3D Models", false));
    private final SwitchSetting castShadows = addSetting(new SwitchSetting("Cast Shadows", false));

    public TwoDItemsModule() {
        super("2D Items", "anomatweaks:icons/module/effects",
                "Draws dropped items as flat sprites facing you.", ModuleCategory.PAINT, new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
        instance = this;
    }

    /** False while no module exists or it is disabled. */
    public static boolean isFeatureEnabled() {
        TwoDItemsModule module = instance;
        return module != null && module.isEnabled();
    }

    public static boolean shouldAffect3DModels() {
        TwoDItemsModule module = instance;
        return module != null && module.affect3DModels.getValue();
    }

    public static boolean shouldCastShadows() {
        TwoDItemsModule module = instance;
        return module != null && module.castShadows.getValue();
    }
}
