package com.vallalor.render.text;

import static org.lwjgl.nanovg.NanoVG.*;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Text for the 2D renderer: measuring on the CPU from the font's metrics (cheap enough to call per character) and
 * drawing through NanoVG, whose glyph atlas renders at the size the text ends up on screen. A character that
 * neither the font nor its fallback has is left blank: no box is drawn and it takes no room.
 */
@Environment(EnvType.CLIENT)
public final class TextRenderer {
    /** The advance width of a string and the height of a line (ascender to descender) at one size. */
    public static final class TextMetrics {
        public final float width;
        public final float height;

        public TextMetrics(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Measures text the way NanoVG lays it out at scale 1: each glyph advances by its advance rounded to whole
     * pixels, plus kerning within one font.
     */
    public TextMetrics measure(FontObject font, String text, float size) {
        if (font == null || text == null || size <= 0.0f) {
            return new TextMetrics(0.0f, 0.0f);
        }
        float width = 0.0f;
        FontObject previousFont = null;
        int previousGlyph = -1;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            FontObject drawing = font.resolve(codePoint);
            int glyph = drawing.glyphIndex(codePoint);
            if (glyph == 0) {
                continue;
            }
            float scale = drawing.scale(size);
            if (previousFont == drawing) {
                width += (int) (drawing.kernUnits(previousGlyph, glyph) * scale + 0.5f);
            }
            width += (int) (drawing.advanceUnits(codePoint) * scale + 0.5f);
            previousFont = drawing;
            previousGlyph = glyph;
        }
        return new TextMetrics(width, font.lineHeight(size));
    }

    /** Draws text with its baseline at y; x is its left edge, centre or right edge for align "l", "c" or "r". */
    public void draw(long nvg, FontObject font, float x, float y, float size, String text, String align) {
        int horizontal = switch (align == null ? "l" : align) {
            case "c" -> NVG_ALIGN_CENTER;
            case "r" -> NVG_ALIGN_RIGHT;
            default -> NVG_ALIGN_LEFT;
        };
        nvgFontFaceId(nvg, font.nvgId());
        nvgFontSize(nvg, size);
        nvgTextAlign(nvg, horizontal | NVG_ALIGN_BASELINE);
        nvgText(nvg, x, y, withoutMissing(font, text));
    }

    private static String withoutMissing(FontObject font, String text) {
        StringBuilder kept = null;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            boolean missing = font.resolve(codePoint).glyphIndex(codePoint) == 0;
            if (missing && kept == null) {
                kept = new StringBuilder(text.length()).append(text, 0, i);
            } else if (!missing && kept != null) {
                kept.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return kept == null ? text : kept.toString();
    }
}
