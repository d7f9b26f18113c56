// Part of the stand-in host: stands in for Minecraft HandledScreen: a container screen; clicks and hotbar keys act on its slots.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;
    protected class_1735 field_2787;
    protected int field_2776;
    protected int field_2800;
    protected int field_2792 = 176;
    protected int field_2779 = 166;

    protected class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    public T method_17577() { return field_2797; }

    @Override protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        field_2787 = method_64240(mouseX, mouseY);
        for (class_1735 slot : field_2797.slots()) method_2385(context, slot, mouseX, mouseY);
        method_2380(context, mouseX, mouseY);
    }

    /** The hovered slot's tooltip, with the stack's tooltip data. */
    protected void method_2380(class_332 context, int mouseX, int mouseY) {
        if (field_2787 != null && field_2787.method_7681()) {
            class_1799 stack = field_2787.method_7677();
            context.method_64038(field_22793, method_25408(field_22787, stack), stack.method_32347(), mouseX, mouseY);
        }
    }

    protected void method_2385(class_332 context, class_1735 slot, int mouseX, int mouseY) {
        class_1799 stack = slot.method_7677();
        if (!stack.method_7960()) context.method_51427(stack, field_2776 + slot.field_7873, field_2800 + slot.field_7872);
    }

    protected boolean method_2387(class_1735 slot, double x, double y) {
        double sx = x - field_2776 - slot.field_7873;
        double sy = y - field_2800 - slot.field_7872;
        return sx >= -1 && sx < 17 && sy >= -1 && sy < 17;
    }

    protected class_1735 method_64240(double x, double y) {
        for (class_1735 slot : field_2797.slots()) {
            if (slot.method_7682() && method_2387(slot, x, y)) return slot;
        }
        return null;
    }

    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
        if (slot != null) slotId = slot.field_7874;
        field_22787.field_1761.method_2906(field_2797.field_7763, slotId, button, actionType, field_22787.field_1724);
    }

    protected boolean method_2384(class_11908 input) {
        int key = input.comp_4795();
        // Raw key codes for digits 1 to 9 are used here; the game matches the player's bound
        // hotbar keys and also the offhand swap key.
        if (field_2787 != null && key >= 49 && key <= 57) {
            method_2383(field_2787, field_2787.field_7874, key - 49, class_1713.field_7791);
            return true;
        }
        return false;
    }

    /**
     * Only plain and shift clicks on a slot are sent; the game also handles clicks outside the
     * window, double-click collecting and drag spreading.
     */
    @Override public boolean method_25402(class_11909 click, boolean doubled) {
        class_1735 slot = method_64240(click.comp_4798(), click.comp_4799());
        if (slot == null) return false;
        boolean shift = (click.comp_4800().comp_4801() & 1) != 0;
        method_2383(slot, slot.field_7874, click.method_74245(), shift ? class_1713.field_7794 : class_1713.field_7790);
        return true;
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) { return false; }

    @Override public boolean method_25404(class_11908 input) {
        if (method_2384(input)) return true;
        return super.method_25404(input);
    }

    @Override public boolean method_25421() { return false; }
}
