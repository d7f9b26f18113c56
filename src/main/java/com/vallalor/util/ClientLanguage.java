/*
 * Decides whether the client's language code is Russian and uses that to pick a Russian or English
 * string or locale. Each public call reads the code again through currentLanguageCode, which
 * returns "en_us" when any link in the lookup chain is missing or blank.
 */
package com.vallalor.util;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ClientLanguage {
    private ClientLanguage() {
    }

    public static boolean isRussian() {
        String language = currentLanguageCode();
        // Normalization makes "ru-RU" into "ru_ru", so it matches, while a code such as "rus" does
        // not.
        return language.equals("ru") || language.startsWith("ru_");
    }

    public static Locale currentLocale() {
        return isRussian() ? Locale.forLanguageTag("ru") : Locale.ENGLISH;
    }

    public static String choose(String english, String russian) {
        return isRussian() ? russian : english;
    }

    private static String currentLanguageCode() {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1526() == null) {
            return "en_us";
        }

        String language = client.method_1526().method_4669();
        if (language == null || language.isBlank()) {
            return "en_us";
        }

        // "RU-ru" becomes "ru_ru", so prefix checks can rely on lowercase underscores.
        return language.toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
