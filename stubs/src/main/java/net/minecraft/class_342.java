// Part of the stand-in host: stands in for Minecraft TextFieldWidget: an editable line of text.
package net.minecraft;

public class class_342 {
    private String text = "";
    private int field_2102;
    private int field_2101;
    private int field_2103;
    private int maxLength = 256;

    public String method_1882() { return text; }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        field_2102 = field_2101 = this.text.length();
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
    }
}
