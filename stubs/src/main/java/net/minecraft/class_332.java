// Part of the stand-in host: stands in for Minecraft DrawContext: what is drawn is kept in a list, so a run can show it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** One drawing call: its kind, its text or texture, and where. */
    public record Drawn(String kind, String what, int x, int y, int width, int height, int color) {
    }

    private final class_310 client;
    private final List<Drawn> drawn = new ArrayList<>();

    public class_332(class_310 client) { this.client = client; }

    public List<Drawn> drawn() { return drawn; }

    public int method_51421() { return client.method_22683() == null ? 0 : client.method_22683().method_4486(); }
    public int method_51443() { return client.method_22683() == null ? 0 : client.method_22683().method_4502(); }

    public void method_51423(class_1309 entity, class_1799 stack, int x, int y, int seed) {
        method_51427(stack, x, y);
    }

    public void method_51427(class_1799 stack, int x, int y) {
        drawn.add(new Drawn("item", stack.toString(), x, y, 16, 16, 0));
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        drawn.add(new Drawn("text", class_5223.drawnString(text), x, y, textRenderer == null ? 0 : textRenderer.method_1727(text), 9, color));
    }

    /** Draws a GUI sprite (a texture by id) with an opacity. */
    public void method_71501(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, float alpha) {
        drawn.add(new Drawn("sprite", sprite.toString(), x, y, width, height, Math.round(alpha * 255.0F) << 24 | 0xFFFFFF));
    }

    /** Draws a region of a texture (by id) scaled into width x height. */
    public void method_25302(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, class_2960 sprite, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        drawn.add(new Drawn("texture", sprite.toString(), x, y, width, height, 0xFFFFFFFF));
    }

    /** Draws text, with a shadow or not (drawText). */
    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        method_25303(textRenderer, text, x, y, color);
    }

    /** A rectangle's one-pixel outline (drawStrokedRectangle). */
    public void method_73198(int x, int y, int width, int height, int color) {
        drawn.add(new Drawn("outline", "", x, y, width, height, color));
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Drawn("fill", "", x1, y1, x2 - x1, y2 - y1, color));
    }

    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn("text", class_5223.drawnString(text.getString()), x, y, 0, 0, color));
    }

    private final org.joml.Matrix3x2fStack matrices = new org.joml.Matrix3x2fStack(16);

    public org.joml.Matrix3x2fStack method_51448() { return matrices; }

    /** The stack's count in its corner, when more than one. */
    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) {
        if (stack.method_7947() > 1) method_25303(textRenderer, String.valueOf(stack.method_7947()), x + 17 - textRenderer.method_1727(String.valueOf(stack.method_7947())), y + 9, 0xFFFFFFFF);
    }

    /** A tooltip: the text lines, with the item's tooltip data as a component after the first line. */
    public void method_64038(class_327 textRenderer, List<class_2561> lines, java.util.Optional<?> data, int x, int y) {
        int lineY = y;
        for (int i = 0; i < lines.size(); i++) {
            method_51439(textRenderer, lines.get(i), x, lineY, 0xFFFFFFFF, true);
            lineY += 10;
            if (i == 0 && data.isPresent() && data.get() instanceof class_5632 tooltipData) {
                class_5684 component = class_5684.method_32663(tooltipData);
                component.method_32666(textRenderer, x, lineY, component.method_32664(textRenderer), component.method_32661(textRenderer), this);
                lineY += component.method_32661(textRenderer);
            }
        }
    }
}
