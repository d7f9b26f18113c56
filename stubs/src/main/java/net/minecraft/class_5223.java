// Part of the stand-in host: stands in for Minecraft TextVisitFactory: every string drawn is visited character by character through it.
package net.minecraft;

public final class class_5223 {
    private class_5223() { }

    public static boolean method_27479(String text, class_2583 style, class_5224 visitor) {
        return method_27472(text, 0, style, visitor);
    }

    public static boolean method_27472(String text, int startIndex, class_2583 style, class_5224 visitor) {
        return method_27473(text, startIndex, style, style, visitor);
    }

    /** Visits the code points from startIndex on (formatting codes are passed through as characters here). */
    public static boolean method_27473(String text, int startIndex, class_2583 startingStyle, class_2583 resetStyle, class_5224 visitor) {
        for (int index = startIndex; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            if (!visitor.accept(index, startingStyle, codePoint)) return false;
            index += Character.charCount(codePoint);
        }
        return true;
    }

    /** The string as the text renderer would draw it. */
    public static String drawnString(String text) {
        StringBuilder out = new StringBuilder();
        method_27479(text, class_2583.field_24360, (index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
