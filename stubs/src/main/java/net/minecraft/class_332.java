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

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Drawn("fill", "", x1, y1, x2 - x1, y2 - y1, color));
    }

    public void method_51439(Object textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn("text", text.getString(), x, y, 0, 0, color));
    }
}
