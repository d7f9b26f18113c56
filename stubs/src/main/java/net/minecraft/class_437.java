// Part of the stand-in host: stands in for Minecraft Screen: the base screen, which dispatches init, render, key and mouse calls.
package net.minecraft;

public class class_437 implements class_4069 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    private final java.util.List<class_364> children = new java.util.ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 method_25440() { return field_22785; }

    @Override public java.util.List<? extends class_364> method_25396() { return children; }
    @Override public class_364 method_25399() { return focused; }
    @Override public void method_25395(class_364 element) {
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    /** Sets the screen up for the client at the scaled window size, then calls init. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        focused = null;
        method_25426();
    }

    protected class_327 field_22793;

    /** An item's tooltip: its name, then for a container item one line per stored stack. */
    public static java.util.List<class_2561> method_25408(class_310 client, class_1799 stack) {
        java.util.List<class_2561> lines = new java.util.ArrayList<>();
        lines.add(stack.method_7964());
        class_9288 container = stack.method_58694(class_9334.field_49622);
        if (container != null) {
            container.method_57489().filter(stored -> !stored.method_7960())
                    .forEach(stored -> lines.add(stored.method_7964().method_27661().method_27693(" x" + stored.method_7947())));
        }
        return lines;
    }

    protected void method_25426() { }
    public void method_25432() { }
    public void method_25393() { }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the title here; Minecraft's Screen draws the background and its drawable widgets.
        context.method_51439(null, field_22785, 4, 4, 0xFFFFFFFF, false);
    }

    public boolean method_25404(class_11908 input) {
        // Only Esc is handled; Minecraft's Screen also moves focus with Tab and passes keys to the
        // focused child.
        if (input.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_25400(class_11905 input) { return false; }
    /**
     * Mouse events stop here; in Minecraft they reach the children.
     */
    public boolean method_25402(class_11909 click, boolean doubled) { return false; }
    public boolean method_25406(class_11909 click) { return false; }
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) { return false; }
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    public boolean method_25421() { return true; }
    public boolean method_25422() { return true; }

    public void method_25419() { field_22787.method_1507(null); }
}
