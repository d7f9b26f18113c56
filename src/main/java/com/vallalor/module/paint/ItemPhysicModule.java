package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import org.lwjgl.glfw.GLFW;

/**
 * Dropped items that rest on the ground lie flat on it, without the vanilla bob and spin (drawn by
 * ItemEntityRendererDroppedItemMixin from the on-ground flag of ItemEntityPhysicsDuck).
 */
@Environment(EnvType.CLIENT)
public final class ItemPhysicModule extends com.vallalor.module.Module {
    public ItemPhysicModule() {
        super("Item Physic", "anomatweaks:icons/module/effects",
                "Dropped items lie flat on the ground.", ModuleCategory.PAINT, new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }
}
