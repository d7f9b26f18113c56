/*
 * Guesses which player sent a chat line by searching the plain message text for the names of
 * players in the world whose UUIDs are in the given set. findSpeakerUuid passes each candidate
 * name of each such player to tryMatchPlayer. An occurrence is accepted only when it stands alone
 * as a word and is followed by at least one separator that skipChatSeparator recognises. Among all
 * accepted occurrences, the earliest in the message wins.
 */
package com.vallalor.presence;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_638;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
final class PresenceChatMatcher {
    private PresenceChatMatcher() {
    }

    /**
     * Returns null when the world is missing, the set is null or empty, the trimmed message is
     * empty, or no name matches. On a tie in start index, the match found first is kept.
     */
    public static UUID findSpeakerUuid(class_638 world, String rawMessage, Set<UUID> sameServerUuids) {
        if (world == null || sameServerUuids == null || sameServerUuids.isEmpty()) {
            return null;
        }

        String message = rawMessage == null ? "" : rawMessage.trim();
        if (message.isEmpty()) {
            return null;
        }

        ChatMatch best = null;
        for (class_742 player : world.method_18456()) {
            if (player == null || !sameServerUuids.contains(player.method_5667())) {
                continue;
            }

            for (String candidateName : getCandidateNames(player)) {
                ChatMatch candidate = tryMatchPlayer(message, player, candidateName);
                if (candidate == null) {
                    continue;
                }
                // The earliest position wins: in "[Alex] Sam: hi", Alex matches at index 1
                // (followed by ']') and Sam at index 7 (followed by ':'), so Alex is returned.
                if (best == null || candidate.startIndex() < best.startIndex()) {
                    best = candidate;
                }
            }
        }

        return best == null ? null : best.player().method_5667();
    }

    private static ChatMatch tryMatchPlayer(String message, class_1657 player, String playerName) {
        if (playerName.isBlank()) {
            return null;
        }

        // After a rejected hit the search restarts one character later, so overlapping occurrences
        // are still checked.
        int fromIndex = 0;
        while (fromIndex < message.length()) {
            int index = message.indexOf(playerName, fromIndex);
            if (index < 0) {
                return null;
            }

            int afterName = index + playerName.length();
            // Index -1 and the index past the end count as boundaries, so a name at the very start
            // or end of the message passes this test.
            if (!isNameBoundary(message, index - 1) || !isNameBoundary(message, afterName)) {
                fromIndex = index + 1;
                continue;
            }

            int afterSeparator = skipChatSeparator(message, afterName);
            if (afterSeparator >= 0) {
                return new ChatMatch(player, index);
            }

            fromIndex = index + 1;
        }

        return null;
    }

    /**
     * Collects the trimmed name from method_7334() followed by the strings of method_5477() and
     * method_5476(). The set drops duplicates, and tryMatchPlayer rejects blank entries.
     */
    private static Set<String> getCandidateNames(class_742 player) {
        Set<String> names = new LinkedHashSet<>();
        if (player.method_7334() != null && player.method_7334().name() != null) {
            names.add(player.method_7334().name().trim());
        }
        names.add(player.method_5477().getString().trim());
        names.add(player.method_5476().getString().trim());
        return names;
    }

    private static boolean isNameBoundary(String message, int index) {
        if (index < 0 || index >= message.length()) {
            return true;
        }

        char character = message.charAt(index);
        return !Character.isLetterOrDigit(character) && character != '_';
    }

    /**
     * Returns the index after leading whitespace and a run of >, :, », |, - or ] characters with
     * optional whitespace between them, or -1 if no such character follows. For " :: hi" starting
     * at 0 it returns 4, the index of h; for " says hi" it returns -1.
     */
    private static int skipChatSeparator(String message, int index) {
        int cursor = index;
        while (cursor < message.length() && Character.isWhitespace(message.charAt(cursor))) {
            cursor++;
        }

        boolean consumedSeparator = false;
        while (cursor < message.length()) {
            char character = message.charAt(cursor);
            if (character == '>' || character == ':' || character == '\u00BB' || character == '|' || character == '-') {
                consumedSeparator = true;
                cursor++;
            } else if (character == ']') {
                consumedSeparator = true;
                cursor++;
            } else {
                break;
            }

            while (cursor < message.length() && Character.isWhitespace(message.charAt(cursor))) {
                cursor++;
            }
        }

        return consumedSeparator ? cursor : -1;
    }

    @Environment(EnvType.CLIENT)
    private record ChatMatch(class_1657 player, int startIndex) {
    }
}
