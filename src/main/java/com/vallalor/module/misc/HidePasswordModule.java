/*
 * Masks the arguments of chat commands from a fixed set, so typed text can be shown as asterisks.
 * findMaskStartIndex finds where the first argument starts. The public methods report nothing to
 * mask unless the module returned by Modules is enabled. maskInput keeps the command and all
 * whitespace, and replaces every other character from that index on with '*'.
 */
package com.vallalor.module.misc;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.Modules;

import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class HidePasswordModule extends com.vallalor.module.Module {
    /**
     * Commands are compared after lowercasing with Locale.ROOT, so "/LOGIN" matches as well.
     */
    private static final Set<String> SENSITIVE_COMMANDS = Set.of(
            "login", "l",
            "register", "reg",
            "changepassword", "changepass", "password", "pass", "passwd", "cpass"
    );

    public HidePasswordModule() {
        super("Hide Password", "anomatweaks:icons/module/name_protect", "Masks passwords in auth commands while you type in chat.", ModuleCategory.MISC, new KeyBinding());
    }

    public static boolean shouldMaskInput(String input) {
        HidePasswordModule module = Modules.get(HidePasswordModule.class);
        if (module == null || !module.isEnabled() || input == null) {
            return false;
        }
        return findMaskStartIndex(input) >= 0;
    }

    public static int getMaskStartIndex(String input) {
        // Checks the module state first, then searches again to get the index; -1 means there is
        // nothing to mask.
        if (!shouldMaskInput(input)) {
            return -1;
        }
        return findMaskStartIndex(input);
    }

    public static String maskInput(String input) {
        if (!shouldMaskInput(input)) {
            return input;
        }

        int maskStart = findMaskStartIndex(input);
        if (maskStart < 0 || maskStart >= input.length()) {
            return input;
        }

        StringBuilder builder = new StringBuilder(input.length());
        builder.append(input, 0, maskStart);
        for (int i = maskStart; i < input.length(); i++) {
            char character = input.charAt(i);
            // Keeping whitespace preserves the breaks between arguments: "/login abc def" becomes
            // "/login *** ***".
            builder.append(Character.isWhitespace(character) ? character : '*');
        }
        return builder.toString();
    }

    private static int findMaskStartIndex(String input) {
        if (input == null) {
            return -1;
        }

        String trimmed = input.stripLeading();
        // Only leading whitespace may come before the slash.
        if (trimmed.isEmpty() || trimmed.charAt(0) != '/') {
            return -1;
        }

        // After the check above, the first '/' in input is the command slash, since only
        // whitespace precedes it.
        int commandStart = input.indexOf('/');
        int firstWhitespace = findWhitespace(input, commandStart + 1);
        // A bare "/login" with no whitespace after it has no arguments, so nothing is masked.
        if (firstWhitespace < 0) {
            return -1;
        }

        String command = input.substring(commandStart + 1, firstWhitespace).toLowerCase(Locale.ROOT);
        if (!SENSITIVE_COMMANDS.contains(command)) {
            return -1;
        }

        int maskStart = skipWhitespace(input, firstWhitespace);
        // "/login " followed only by spaces gives an index equal to the length, which is reported
        // as -1.
        return maskStart >= input.length() ? -1 : maskStart;
    }

    private static int findWhitespace(String value, int start) {
        for (int i = Math.max(0, start); i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static int skipWhitespace(String value, int start) {
        int index = Math.max(0, start);
        while (index < value.length() && Character.isWhitespace(value.charAt(index))) {
            index++;
        }
        return index;
    }
}
