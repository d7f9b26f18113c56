package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SliderSetting;

import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import org.lwjgl.glfw.GLFW;

/**
 * Draws the dropped items that matter in UHC (golden apples, gold ingots, player heads) enlarged, so they are
 * easy to spot (the factor travels in ItemEntityScaleDuck).
 */
@Environment(EnvType.CLIENT)
public final class UhcOverlayModule extends com.vallalor.module.Module {
    private static final Set<class_1792> HIGHLIGHTED = Set.of(
            class_1802.field_8463, class_1802.field_8367, class_1802.field_8695, class_1802.field_8575);

    private final SliderSetting scale = addSetting(new SliderSetting("Scale", 1.0D, 3.0D, 1.5D, 0.05D,
            value -> String.format(Locale.US, "%.2fx", value)));

    public UhcOverlayModule() {
        super("UHC Overlay", "anomatweaks:icons/module/effects",
                "Enlarges dropped golden apples, gold ingots and heads.", ModuleCategory.MISC,
                new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }

    /** The factor a dropped stack is drawn at: Scale for the highlighted items while enabled, else 1. */
    public float getDroppedItemScale(class_1799 stack) {
        if (!isEnabled() || stack == null || !HIGHLIGHTED.contains(stack.method_7909())) {
            return 1.0F;
        }
        return scale.getValue().floatValue();
    }
}
