package com.vallalor.commands.suggestions;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The suggestions offered while a chat command is typed.
 */
@Environment(EnvType.CLIENT)
public final class CommandSuggestions {
    private CommandSuggestions() {
    }

    /**
     * One suggestion.
     *
     * @param label what the list shows, e.g. {@code ".bind"} or {@code "add <module[.setting]> [mode] <key>"}
     * @param description a short explanation shown after the label (may be empty)
     * @param completionSuffix the text still missing after the cursor; empty when nothing is left to insert
     */
    @Environment(EnvType.CLIENT)
    public record SuggestionEntry(String label, String description, String completionSuffix) {
    }

    /**
     * The suggestions for one state of the chat field, in the order they are listed.
     */
    @Environment(EnvType.CLIENT)
    public record SuggestionSet(List<SuggestionEntry> entries) {
        public SuggestionSet {
            entries = List.copyOf(entries);
        }

        public boolean isEmpty() {
            return entries.isEmpty();
        }
    }
}
