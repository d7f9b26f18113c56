package com.vallalor.module.player;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SliderSetting;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Holds the settings of the item scroller; the moving itself is done by HandledScreenItemScrollerMixin.
 */
@Environment(EnvType.CLIENT)
public final class ItemScrollerModule extends com.vallalor.module.Module {
    private static volatile ItemScrollerModule instance;

    private final SliderSetting delay = addSetting(new SliderSetting("Delay", 0.0D, 500.0D, 40.0D, 5.0D,
            value -> String.format(Locale.US, "%.0f ms", value)));

    public ItemScrollerModule() {
        super(
                "Item Scroller",
                "anomatweaks:icons/module/shulker_preview",
                "Shift+drag moves items between slots; Ctrl+Shift+drop throws every matching stack.",
                ModuleCategory.PLAYER,
                new KeyBinding(-1)
        );
        instance = this;
    }

    /** Null until the module is constructed. */
    public static ItemScrollerModule getInstance() {
        return instance;
    }

    /** Milliseconds between two moved slots while dragging. */
    public long getDelay() {
        return Math.round(delay.getValue());
    }
}
