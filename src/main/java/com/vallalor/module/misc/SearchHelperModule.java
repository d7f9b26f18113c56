/*
 * Holds two settings: a command prefix that defaults to "/ah search" and must start with a slash,
 * and a language choice between English and Russian that defaults to English. The two getters
 * expose these values.
 */
package com.vallalor.module.misc;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.InputSetting;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SearchHelperModule extends com.vallalor.module.Module {
    /**
     * The validator rejects null or blank text and anything that does not start with "/" once
     * stripped. For example, " /ah search" passes and "ah search" fails.
     */
    private final InputSetting command = addSetting(new InputSetting(
            "Command",
            "/ah search",
            false,
            value -> value != null && !value.isBlank() && value.strip().startsWith("/")
    ));
    private final ComboSetting language = addSetting(new ComboSetting(
            "Language",
            List.of("English", "Russian"),
            "English"
    ));

    public SearchHelperModule() {
        super(
                "Search Helper",
                "anomatweaks:icons/module/shulker_preview",
                "Suggests the held item name for auction-house search commands.",
                ModuleCategory.MISC,
                new KeyBinding()
        );
    }

    /**
     * Strips surrounding whitespace, so a saved value of " /ah search " is returned as "/ah
     * search". A null value would throw NullPointerException here.
     */
    public String getCommandPrefix() {
        return command.getValue().strip();
    }

    public String getLanguage() {
        return language.getValue();
    }
}
