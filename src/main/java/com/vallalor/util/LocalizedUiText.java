package com.vallalor.util;

import com.vallalor.module.Module;
import com.vallalor.module.client.MenuSettingsModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Text of the mod's own interface in the language chosen in the menu settings ("Language"), which is independent of
 * the game's language. The two option labels are stored in configs and must stay as they are.
 */
@Environment(EnvType.CLIENT)
public final class LocalizedUiText {
    private static final String DEFAULT_LANGUAGE = "English";
    private static final String RUSSIAN_LANGUAGE = "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";

    private LocalizedUiText() {
    }

    public static String defaultLanguage() {
        return DEFAULT_LANGUAGE;
    }

    public static String russianLanguage() {
        return RUSSIAN_LANGUAGE;
    }

    /** False until the menu settings module exists. */
    public static boolean isRussianSelected() {
        MenuSettingsModule settings = MenuSettingsModule.getInstanceIfAvailable();
        return settings != null && RUSSIAN_LANGUAGE.equals(settings.getLanguageValue());
    }

    public static String safeLeaveConfirmTitle() {
        return isRussianSelected() ? "\u041f\u043e\u043a\u0438\u043d\u0443\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440?" : "Leave the server?";
    }

    public static String safeLeaveConfirmMessage() {
        return isRussianSelected() ? "\u0418\u0434\u0451\u0442 PvP-\u0431\u043e\u0439. \u0412\u0441\u0451 \u0440\u0430\u0432\u043d\u043e \u0432\u044b\u0439\u0442\u0438?" : "A PvP fight is going on. Leave anyway?";
    }

    /** The module's description for its settings header; modules carry only their English description. */
    public static String resolveModuleTooltipDescription(Module module) {
        return module == null ? null : module.getDescription();
    }
}
