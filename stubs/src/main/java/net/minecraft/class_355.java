// Part of the stand-in host: stands in for Minecraft PlayerListHud: the tab list.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_355 {
    private final class_310 field_2155;
    private boolean visible;

    public class_355(class_310 client) { this.field_2155 = client; }

    public void method_1921(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }

    public List<class_640> method_48213() {
        class_634 handler = field_2155.method_1562();
        // Unsorted and unlimited here, unlike Minecraft, which sorts entries and keeps at most 80.
        return handler == null ? List.of() : new ArrayList<>(handler.method_45732());
    }

    public class_2561 method_1918(class_640 entry) {
        return entry.method_2971() != null ? entry.method_2971().method_27661() : class_2561.method_43470(entry.method_2966().name());
    }

    protected void method_1923(class_332 context, int width, int x, int y, class_640 entry) {
        // A green box whatever the latency, unlike Minecraft's latency icon.
        context.method_25294(x + width - 11, y, x + width, y + 8, 0xFF00FF00);
    }

    /** Draws the list: each entry's name and latency icon. */
    public void method_1919(class_332 context, int scaledWindowWidth) {
        int y = 10;
        for (class_640 entry : method_48213()) {
            context.method_51439(field_2155.field_1772, method_1918(entry), scaledWindowWidth / 2 - 60, y, 0xFFFFFFFF, true);
            method_1923(context, 120, scaledWindowWidth / 2 - 60, y, entry);
            y += 9;
        }
    }
}
