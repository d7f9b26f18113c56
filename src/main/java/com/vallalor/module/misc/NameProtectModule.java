/*
 * replaceNames rewrites drawn strings through the static instance field. When Friends is selected,
 * friends' names become "Friend"; then, when Self is selected, the player's own name becomes the
 * alias setting. replaceName does a case-insensitive scan from left to right that copies the text
 * and substitutes each match. migrateTargetValues maps saved selections onto the two option
 * strings.
 */
package com.vallalor.module.misc;

import com.vallalor.friends.FriendsManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SelectableSetting;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class NameProtectModule extends com.vallalor.module.Module {
    private static final String TARGET_SELF = "Self";
    private static final String TARGET_FRIENDS = "Friends";
    private static final List<String> TARGET_OPTIONS = List.of(TARGET_SELF, TARGET_FRIENDS);
    private static final String FRIEND_ALIAS = "Friend";

    /**
     * Set by the constructor so the static hook can reach the module directly; volatile so other
     * threads see the assignment.
     */
    private static volatile NameProtectModule instance;

    private final SelectableSetting targets = addSetting(new SelectableSetting("Targets", TARGET_OPTIONS, List.of(TARGET_SELF)));
    /**
     * A blank alias is rejected.
     */
    private final InputSetting alias = addSetting(new InputSetting("Alias", "Protected", false, value -> !value.isBlank()));

    public NameProtectModule() {
        super("Name Protect", "anomatweaks:icons/module/name_protect",
                "Replaces your name, and your friends' names if chosen, in all text drawn on screen.",
                ModuleCategory.MISC, new KeyBinding(-1));
        instance = this;
    }

    /** Maps saved target names onto the current options regardless of case and drops names no option matches. */
    public static Set<String> migrateTargetValues(Set<String> values) {
        Set<String> migrated = new LinkedHashSet<>();
        if (values == null) {
            return migrated;
        }
        for (String value : values) {
            for (String option : TARGET_OPTIONS) {
                // Example: {" self ", "FRIENDS", "Enemies"} becomes {"Self", "Friends"}; null
                // entries are skipped and duplicates collapse in the set.
                if (value != null && option.equalsIgnoreCase(value.trim())) {
                    migrated.add(option);
                }
            }
        }
        return migrated;
    }

    /** Called for every string the game draws. */
    public static String replaceNames(String text) {
        NameProtectModule module = instance;
        if (module == null || !module.isEnabled() || text == null || text.isEmpty()) {
            return text;
        }
        String result = text;
        if (module.targets.isSelected(TARGET_FRIENDS)) {
            // Friends are replaced before the player's own name, so the self pass runs on text
            // already carrying friend aliases.
            for (String friend : FriendsManager.getInstance().getFriends()) {
                result = replaceName(result, friend, FRIEND_ALIAS);
            }
        }
        class_310 client = class_310.method_1551();
        if (module.targets.isSelected(TARGET_SELF) && client != null && client.method_1548() != null) {
            result = replaceName(result, client.method_1548().method_1676(), module.alias.getValue());
        }
        return result;
    }

    private static String replaceName(String text, String name, String replacement) {
        // An empty name would match at every index, so it and a name longer than the text return
        // the text unchanged.
        if (name == null || name.isEmpty() || text.length() < name.length()) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int index = 0;
        while (index < text.length()) {
            // After a match the scan skips the whole name, so matches never overlap: name "aa" in
            // "aaa" gives the replacement followed by "a".
            if (text.regionMatches(true, index, name, 0, name.length())) {
                out.append(replacement);
                index += name.length();
            } else {
                out.append(text.charAt(index++));
            }
        }
        return out.toString();
    }
}
