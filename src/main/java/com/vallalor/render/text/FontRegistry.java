package com.vallalor.render.text;

import static org.lwjgl.nanovg.NanoVG.nvgAddFallbackFontId;
import static org.lwjgl.nanovg.NanoVG.nvgCreateFontMem;
import static org.lwjgl.stb.STBTruetype.stbtt_GetFontOffsetForIndex;
import static org.lwjgl.stb.STBTruetype.stbtt_InitFont;

import com.vallalor.render.backends.gl.GlBackend;
import com.vallalor.render.core.Renderer2D;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.system.MemoryUtil;

/**
 * The fonts the mod draws with, loaded once on the render thread (first frame). Null until then.
 * <p>
 * Fira Sans has no free file among Debian's fonts, so Open Sans, another humanist sans with Cyrillic, stands in for
 * it. The icons are Material Icons (U+E13B and U+EF10 are newer than its free file and stay blank). The logo glyph
 * (U+E900) is in no free font: LOGO is a font without it, so the logo stays blank.
 */
@Environment(EnvType.CLIENT)
public final class FontRegistry {
    private static final String FONT_ROOT = "/assets/anomatweaks/fonts/";

    public static FontObject INTER_MEDIUM;
    public static FontObject INTER_SEMIBOLD;
    public static FontObject INTER_BOLD;
    public static FontObject FIRA_SANS_REGULAR;
    public static FontObject ICONS;
    public static FontObject LOGO;

    private FontRegistry() {
    }

    /** Loads the fonts into the backend's NanoVG context; the renderer draws with them. Later calls do nothing. */
    public static synchronized void initialize(GlBackend backend, Renderer2D renderer) {
        if (INTER_MEDIUM != null) {
            return;
        }
        long nvg = backend.nvg();
        FontObject medium = load(nvg, "inter_medium", read("Inter-Medium.otf"), null);
        INTER_SEMIBOLD = load(nvg, "inter_semibold", read("Inter-SemiBold.otf"), medium);
        ByteBuffer bold = read("Inter-Bold.otf");
        INTER_BOLD = load(nvg, "inter_bold", bold, medium);
        FIRA_SANS_REGULAR = load(nvg, "fira_sans_regular", read("OpenSans-Regular.ttf"), medium);
        ICONS = load(nvg, "icons", read("MaterialIcons-Regular.ttf"), null);
        LOGO = load(nvg, "logo", bold, null);
        INTER_MEDIUM = medium;
    }

    /**
     * How far below a horizontal centre line the baseline of codePoint must sit for its ink to be centred on that
     * line, at the given size: (y0 + y1) / 2 of the glyph box, scaled. 0 when the glyph has no ink.
     */
    public static float centeredBaselineOffset(FontObject font, int codePoint, float size) {
        if (font == null) {
            return 0.0f;
        }
        FontObject drawing = font.resolve(codePoint);
        int[] box = drawing.glyphBox(codePoint);
        return box == null ? 0.0f : (box[1] + box[3]) * 0.5f * drawing.scale(size);
    }

    private static FontObject load(long nvg, String name, ByteBuffer data, FontObject fallback) {
        STBTTFontinfo info = STBTTFontinfo.malloc();
        if (!stbtt_InitFont(info, data, stbtt_GetFontOffsetForIndex(data, 0))) {
            throw new IllegalStateException("Font " + name + " cannot be read");
        }
        int id = nvgCreateFontMem(nvg, name, data, false);
        if (id < 0) {
            throw new IllegalStateException("NanoVG cannot load font " + name);
        }
        if (fallback != null) {
            nvgAddFallbackFontId(nvg, id, fallback.nvgId());
        }
        return new FontObject(name, id, data, info, fallback);
    }

    private static ByteBuffer read(String file) {
        try (InputStream in = FontRegistry.class.getResourceAsStream(FONT_ROOT + file)) {
            if (in == null) {
                throw new IllegalStateException("Missing font " + FONT_ROOT + file);
            }
            byte[] bytes = in.readAllBytes();
            // Native memory that is never freed: fonts live as long as the game.
            ByteBuffer buffer = MemoryUtil.memAlloc(bytes.length);
            buffer.put(bytes).flip();
            return buffer;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read font " + file, e);
        }
    }
}
