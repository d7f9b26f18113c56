/*
 * Holds only the choice of how the burning overlay is treated; code elsewhere reads it through
 * getMode. The combo stores the mode's title, and fromTitle turns that title back into the enum.
 */
package com.vallalor.module.paint;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ComboSetting;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import org.lwjgl.glfw.GLFW;

/** Hides the burning screen overlay, or draws it shorter and lower so the view stays clear. */
@Environment(EnvType.CLIENT)
public final class NoFireOverlayModule extends com.vallalor.module.Module {
    /**
     * The choices come from the enum titles, so adding a mode adds an option. SHRINK is the
     * default.
     */
    private final ComboSetting mode = addSetting(new ComboSetting("Mode",
            Arrays.stream(OverlayMode.values()).map(OverlayMode::title).toList(), OverlayMode.SHRINK.title()));

    public NoFireOverlayModule() {
        super("No Fire Overlay", "anomatweaks:icons/module/norender",
                "Hides or shrinks the fire overlay while burning.", ModuleCategory.PAINT,
                new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }

    /** The caller checks isEnabled. */
    public OverlayMode getMode() {
        return OverlayMode.fromTitle(mode.getValue());
    }

    @Environment(EnvType.CLIENT)
    public enum OverlayMode {
        HIDE("Hide"),
        SHRINK("Shrink");

        private final String title;

        OverlayMode(String title) {
            this.title = title;
        }

        public String title() {
            return title;
        }

        /** An unknown title gives SHRINK, the default. */
        public static OverlayMode fromTitle(String title) {
            // Matching ignores case, so "hide" gives HIDE. A null title matches nothing and also
            // falls back to SHRINK.
            return Arrays.stream(values()).filter(mode -> mode.title.equalsIgnoreCase(title)).findFirst().orElse(SHRINK);
        }
    }
}
