// Part of the stand-in host: stands in for Minecraft ChatHud: the chat lines.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed lines are never trimmed here, unlike Minecraft, which keeps at most 100 chat messages.
 */
public class class_338 {
    private final class_310 field_2062;
    private final List<class_303> field_2061 = new ArrayList<>();
    private final List<class_303.class_7590> field_2064 = new ArrayList<>();
    private final List<String> history = new ArrayList<>();
    private int field_2066;

    public class_338(class_310 client) { this.field_2062 = client; }

    public void method_1812(class_2561 message) {
        method_44811(message, null, null);
    }

    /** Every line reaches the chat through here (newest first). */
    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) {
        field_2061.add(0, new class_303(field_2062.ticks(), message));
        method_44813();
    }

    /** Draws the visible lines upwards from the bottom of the chat area, newest lowest. */
    public void method_75804(class_332 context, class_327 textRenderer, int currentTick, int mouseX, int mouseY, boolean focused, boolean indicator) {
        int bottom = context.method_51443() - 40;
        for (int i = 0; i < field_2061.size() && i < method_1813(); i++) {
            context.method_51439(textRenderer, field_2061.get(i).comp_893Content(), 4, bottom - (i + 1) * method_44752(), 0xFFFFFFFF, true);
        }
    }

    public void method_44813() {
        field_2064.clear();
        for (class_303 line : field_2061) field_2064.add(new class_303.class_7590(line.comp_893(), line.comp_893Content().method_30937(), true));
    }

    public void method_1808(boolean clearHistory) {
        field_2061.clear();
        field_2064.clear();
        if (clearHistory) history.clear();
    }

    public void method_1803(String message) { history.add(message); }
    public List<String> method_1809() { return history; }

    /**
     * These four are fixed here; in Minecraft they follow the chat scale, width, height and
     * spacing options.
     */
    public double method_1814() { return 1.0; }
    public int method_1811() { return 320; }
    public int method_1813() { return 10; }
    public int method_44752() { return 9; }
}
