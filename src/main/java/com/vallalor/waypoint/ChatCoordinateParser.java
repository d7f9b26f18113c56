package com.vallalor.waypoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Finds X/Y/Z coordinates in a chat line: three numbers separated by spaces, commas, semicolons or slashes,
 * each optionally labelled ({@code -120 64 300}, {@code [-120 64 300]}, {@code X: -120, Y: 64.5, Z: 300}).
 */
@Environment(EnvType.CLIENT)
public final class ChatCoordinateParser {
    private static final String NUMBER = "([-+]?\\d{1,8}(?:\\.\\d+)?)";
    private static final String SEPARATOR = "(?:\\s*[,;/]\\s*|\\s+)";
    private static final Pattern COORDINATES = Pattern.compile(
            "(?i)(?<![\\w.+-])(?:x\\s*[:=]?\\s*)?" + NUMBER
                    + SEPARATOR + "(?:y\\s*[:=]?\\s*)?" + NUMBER
                    + SEPARATOR + "(?:z\\s*[:=]?\\s*)?" + NUMBER
                    + "(?!\\.?\\d)(?!\\w)");
    private static final double MAX_HORIZONTAL = 30_000_000.0;
    private static final double MAX_VERTICAL = 4096.0;

    private ChatCoordinateParser() {
    }

    /**
     * @param text the plain text of one chat line
     * @return the first coordinate triple in it, or null when there is none
     */
    public static Match findFirst(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        Matcher matcher = COORDINATES.matcher(text);
        while (matcher.find()) {
            double x = Double.parseDouble(matcher.group(1));
            double y = Double.parseDouble(matcher.group(2));
            double z = Double.parseDouble(matcher.group(3));
            if (Math.abs(x) <= MAX_HORIZONTAL && Math.abs(z) <= MAX_HORIZONTAL && Math.abs(y) <= MAX_VERTICAL) {
                return new Match(matcher.group().trim(), x, y, z);
            }
        }
        return null;
    }

    /**
     * Coordinates found in a chat line.
     *
     * @param raw the matched text, as written in chat
     */
    @Environment(EnvType.CLIENT)
    public record Match(String raw, double x, double y, double z) {
    }
}
