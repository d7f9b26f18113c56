// Part of the stand-in host: stands in for Minecraft Screen: the base screen, which dispatches init, render, key and mouse calls.
package net.minecraft;

public class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 method_25440() { return field_22785; }

    /** Sets the screen up for the client at the scaled window size, then calls init. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    protected void method_25426() { }
    public void method_25432() { }
    public void method_25393() { }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51439(null, field_22785, 4, 4, 0xFFFFFFFF, false);
    }

    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_25400(class_11905 input) { return false; }
    public boolean method_25402(class_11909 click, boolean doubled) { return false; }
    public boolean method_25406(class_11909 click) { return false; }
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    public boolean method_25421() { return true; }
    public boolean method_25422() { return true; }

    public void method_25419() { field_22787.method_1507(null); }
}
