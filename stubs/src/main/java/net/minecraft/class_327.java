// Part of the stand-in host: stands in for Minecraft TextRenderer: a fixed 6-pixel advance per character, 9 pixels high; drawn text goes to the vertex consumers as quads.
package net.minecraft;

import org.joml.Matrix4f;

public class class_327 {
    public final int field_2000 = 9;
    private static final class_1921 TEXT_LAYER = new class_1921("text");

    public int method_1727(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * 6; }
    public int method_27525(class_2561 text) { return method_1727(text.getString()); }

    public String method_27523(String text, int width) {
        int chars = Math.max(0, width / 6);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** Draws the string as one quad per character into the consumers; returns the x after it. */
    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, class_4597 consumers,
            class_6415 layerType, int backgroundColor, int light) {
        class_4588 buffer = consumers.getBuffer(TEXT_LAYER);
        float cursor = x;
        for (int i = 0; i < text.length(); i++) {
            buffer.method_22918(matrix, cursor, y, 0.0F).method_39415(color);
            buffer.method_22918(matrix, cursor, y + field_2000, 0.0F).method_39415(color);
            buffer.method_22918(matrix, cursor + 6, y + field_2000, 0.0F).method_39415(color);
            buffer.method_22918(matrix, cursor + 6, y, 0.0F).method_39415(color);
            cursor += 6;
        }
        return (int) cursor;
    }

    public enum class_6415 { field_33993, field_33994, field_33995 }
}
