// Part of the stand-in host: stands in for Minecraft TextFieldWidget: an editable line of text.
package net.minecraft;

public class class_342 implements class_364 {
    private String text = "";
    private int field_2102;
    private int field_2101;
    private int field_2103;
    private int maxLength = 256;
    private boolean focused;
    private final class_327 textRenderer;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private boolean drawsBackground = true;
    private String suggestion;
    private java.util.function.Consumer<String> changedListener;

    public class_342() { this(null, 0, 0, 200, 20, class_2561.method_43473()); }

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        this.textRenderer = textRenderer;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25364() { return height; }
    public int method_1859() { return drawsBackground ? width - 8 : width; }
    public void method_1858(boolean drawsBackground) { this.drawsBackground = drawsBackground; }
    public void method_1863(java.util.function.Consumer<String> listener) { this.changedListener = listener; }

    /** The grey completion drawn after the text (null for none). */
    public void method_1887(String suggestion) { this.suggestion = suggestion; }

    private void onChanged() {
        if (changedListener != null) changedListener.accept(text);
    }

    /** A typed character is written at the cursor; control characters are not text. */
    public boolean method_25400(class_11905 input) {
        int c = input.comp_4793();
        if (c < 32 || c == 127 || c == 167) return false;
        method_1867(input.method_74226());
        return true;
    }

    /** Editing keys: Backspace erases before the cursor, Left and Right move it. */
    public boolean method_25404(class_11908 input) {
        int cursor = field_2102;
        switch (input.comp_4795()) {
            case 259 -> {
                if (field_2102 != field_2101) method_1867("");
                else if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    field_2102 = field_2101 = cursor - 1;
                    onChanged();
                }
            }
            case 263 -> field_2102 = field_2101 = Math.max(0, cursor - 1);
            case 262 -> field_2102 = field_2101 = Math.min(text.length(), cursor + 1);
            default -> { return false; }
        }
        return true;
    }

    /** Draws the visible text from the first shown character, then the suggestion in grey after it. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (textRenderer == null) return;
        int textX = drawsBackground ? x + 4 : x;
        int textY = drawsBackground ? y + (height - 8) / 2 : y;
        String shown = textRenderer.method_27523(text.substring(Math.min(field_2103, text.length())), method_1859());
        context.method_25303(textRenderer, shown, textX, textY, 0xFFE0E0E0);
        if (suggestion != null && field_2102 == text.length()) {
            context.method_25303(textRenderer, suggestion, textX + textRenderer.method_1727(shown), textY, 0xFF808080);
        }
    }

    @Override public void method_25365(boolean focused) { this.focused = focused; }
    @Override public boolean method_25370() { return focused; }
    /** Takes typed text: focused (the stand-in field is always visible and editable). */
    public boolean method_20315() { return focused; }

    public String method_1882() { return text; }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        field_2102 = field_2101 = this.text.length();
        onChanged();
    }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }

    /** Replaces the selection with the string, at the cursor. */
    public void method_1867(String insert) {
        int start = Math.min(field_2102, field_2101);
        int end = Math.max(field_2102, field_2101);
        String next = text.substring(0, start) + insert + text.substring(end);
        if (next.length() > maxLength) return;
        text = next;
        field_2102 = field_2101 = start + insert.length();
        onChanged();
    }
}
