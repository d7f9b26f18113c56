/*
 * Turns a chat line into one of three outcomes: a waypoint with event name and x, y, z to set, a
 * clear with a reason, or nothing. parse first strips formatting codes and control characters with
 * clean. It then tries its rules in a fixed order and returns the first hit: event-started text,
 * the death-chest countdown, then three coordinate patterns. ParseResult never carries null
 * strings, so callers can read every field of any result.
 */
package com.vallalor.module.misc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(value=EnvType.CLIENT)
final class AutoWaypointMessageParser {
    /**
     * Only this first pattern needs the coordinates inside square brackets; in all three the y
     * group accepts no sign.
     */
    private static final Pattern METEOR_PATTERN = Pattern.compile("Метеоритный дождь.*?\\[(-?\\d+)\\s+(\\d+)\\s+(-?\\d+)\\]");
    private static final Pattern VOLCANO_PATTERN = Pattern.compile("Вулкан.*?(-?\\d+)\\s+(\\d+)\\s+(-?\\d+)");
    private static final Pattern KILLER_BEACON_PATTERN = Pattern.compile("Маяк убийца.*?(-?\\d+)\\s+(\\d+)\\s+(-?\\d+)");
    /**
     * Captures only the minutes count; no coordinates come from this message.
     */
    private static final Pattern DEATH_CHEST_PATTERN = Pattern.compile("Сундук Смерти.*?Появится уже через (\\d+) минут");
    private static final Pattern EVENT_STARTED_PATTERN = Pattern.compile("(Портал на резню активирован|Идёт страшный бой)");

    private AutoWaypointMessageParser() {
    }

    static ParseResult parse(String rawMessage) {
        String message = AutoWaypointMessageParser.clean(rawMessage);
        if (message.isBlank()) {
            return ParseResult.none();
        }
        if (EVENT_STARTED_PATTERN.matcher(message).find()) {
            return ParseResult.clear("Ивент начался");
        }
        Matcher deathChestMatcher = DEATH_CHEST_PATTERN.matcher(message);
        // A death-chest match ends parsing: exactly 3 minutes yields a clear, while any other
        // count, or one too large for an int, returns none without trying the coordinate patterns.
        if (deathChestMatcher.find()) {
            try {
                int minutes = Integer.parseInt(deathChestMatcher.group(1));
                if (minutes == 3) {
                    return ParseResult.clear("Сундук Смерти появится через 3 минуты");
                }
            } catch (NumberFormatException exception) {
                // empty catch block
            }
            return ParseResult.none();
        }
        // Coordinate rules run in this order, so a message matching several yields the first; find
        // lets the match sit anywhere in the text.
        ParseResult meteor = AutoWaypointMessageParser.parseCoordinates(METEOR_PATTERN.matcher(message), "Метеоритный дождь");
        if (meteor.kind() != ParseKind.NONE) {
            return meteor;
        }
        ParseResult volcano = AutoWaypointMessageParser.parseCoordinates(VOLCANO_PATTERN.matcher(message), "Вулкан");
        if (volcano.kind() != ParseKind.NONE) {
            return volcano;
        }
        return AutoWaypointMessageParser.parseCoordinates(KILLER_BEACON_PATTERN.matcher(message), "Маяк убийца");
    }

    static String clean(String rawMessage) {
        if (rawMessage == null || rawMessage.isBlank()) {
            return "";
        }
        // Strips lowercase § and & codes (0-9, a-f, k-o, r), then ASCII control characters and all
        // Unicode \p{C} characters, then trims; "§a&lText " becomes "Text", while uppercase codes
        // such as §A remain.
        return rawMessage.replaceAll("\u00a7[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "").replaceAll("[\\x00-\\x1F\\x7F]", "").replaceAll("\\p{C}", "").trim();
    }

    private static ParseResult parseCoordinates(Matcher matcher, String eventName) {
        if (!matcher.find()) {
            return ParseResult.none();
        }
        try {
            int x = Integer.parseInt(matcher.group(1));
            int y = Integer.parseInt(matcher.group(2));
            int z = Integer.parseInt(matcher.group(3));
            return ParseResult.set(eventName, x, y, z);
        } catch (NumberFormatException exception) {
            return ParseResult.none();
        }
    }

    @Environment(value=EnvType.CLIENT)
    enum ParseKind {
        NONE,
        SET,
        CLEAR;

    }

    @Environment(value=EnvType.CLIENT)
    record ParseResult(ParseKind kind, String eventName, int x, int y, int z, String clearReason) {
        /**
         * Unused fields are empty strings or zeros rather than null.
         */
        static ParseResult none() {
            return new ParseResult(ParseKind.NONE, "", 0, 0, 0, "");
        }

        static ParseResult set(String eventName, int x, int y, int z) {
            return new ParseResult(ParseKind.SET, eventName, x, y, z, "");
        }

        static ParseResult clear(String reason) {
            // A null reason becomes an empty string.
            return new ParseResult(ParseKind.CLEAR, "", 0, 0, 0, reason == null ? "" : reason);
        }
    }
}
