package com.vallalor.render.text;

import static org.lwjgl.stb.STBTruetype.*;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.stb.STBTTFontinfo;

/**
 * One loaded font: its NanoVG id for drawing and its stb_truetype metrics for measuring. A size is the em size in
 * pixels, the rule NanoVG draws glyphs with.
 */
@Environment(EnvType.CLIENT)
public final class FontObject {
    private final String name;
    private final int nvgId;
    /** The font file; stb_truetype and NanoVG read it in place, so it lives as long as the font. */
    private final ByteBuffer data;
    private final STBTTFontinfo info;
    private final float unitsPerEm;
    /** Highest ascender to lowest descender, in font units. */
    private final float lineUnits;
    private final FontObject fallback;
    private final Map<Integer, Integer> glyphIndices = new HashMap<>();
    private final Map<Integer, Float> advances = new HashMap<>();

    FontObject(String name, int nvgId, ByteBuffer data, STBTTFontinfo info, FontObject fallback) {
        this.name = name;
        this.nvgId = nvgId;
        this.data = data;
        this.info = info;
        this.fallback = fallback;
        int[] ascent = new int[1];
        int[] descent = new int[1];
        int[] lineGap = new int[1];
        stbtt_GetFontVMetrics(info, ascent, descent, lineGap);
        this.lineUnits = ascent[0] - descent[0];
        this.unitsPerEm = 1.0f / stbtt_ScaleForMappingEmToPixels(info, 1.0f);
    }

    public String name() {
        return name;
    }

    int nvgId() {
        return nvgId;
    }

    /** Pixels per font unit at size. */
    float scale(float size) {
        return size / unitsPerEm;
    }

    /** The height of a line (highest ascender to lowest descender) at size, in pixels. */
    float lineHeight(float size) {
        return lineUnits * scale(size);
    }

    /** The glyph index of codePoint in this font, 0 if the font has none. */
    int glyphIndex(int codePoint) {
        return glyphIndices.computeIfAbsent(codePoint, cp -> stbtt_FindGlyphIndex(info, cp));
    }

    /** The advance of codePoint in font units of the font that draws it (this one or its fallback). */
    float advanceUnits(int codePoint) {
        return advances.computeIfAbsent(codePoint, cp -> {
            int[] advance = new int[1];
            int[] bearing = new int[1];
            stbtt_GetGlyphHMetrics(info, glyphIndex(cp), advance, bearing);
            return (float) advance[0];
        });
    }

    /** The font that draws codePoint: this one, else its fallback when that has the glyph. */
    FontObject resolve(int codePoint) {
        if (glyphIndex(codePoint) == 0 && fallback != null && fallback.glyphIndex(codePoint) != 0) {
            return fallback;
        }
        return this;
    }

    /** Kerning between two glyphs of this font, in font units. */
    float kernUnits(int previousGlyph, int glyph) {
        return stbtt_GetGlyphKernAdvance(info, previousGlyph, glyph);
    }

    /** The ink box of codePoint (x0, y0, x1, y1 in font units, y up), or null when the font has no ink for it. */
    int[] glyphBox(int codePoint) {
        int[] x0 = new int[1];
        int[] y0 = new int[1];
        int[] x1 = new int[1];
        int[] y1 = new int[1];
        int glyph = glyphIndex(codePoint);
        if (glyph == 0 || !stbtt_GetGlyphBox(info, glyph, x0, y0, x1, y1)) {
            return null;
        }
        return new int[] {x0[0], y0[0], x1[0], y1[0]};
    }
}
