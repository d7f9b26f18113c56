// Part of the stand-in host: stands in for Minecraft ChatScreen: a chat line being typed.
package net.minecraft;

public class class_408 extends class_437 {
    protected class_342 field_2382;
    private final String originalChatText;

    public class_408(String text, boolean draft) {
        super(class_2561.method_43471("chat_screen.title"));
        this.originalChatText = text;
    }

    @Override protected void method_25426() {
        field_2382 = new class_342(field_22787.field_1772, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
        field_2382.method_1880(256);
        field_2382.method_1858(false);
        field_2382.method_1852(originalChatText);
        field_2382.method_1863(this::method_23945);
        method_25395(method_25429(field_2382));
    }

    @Override public void method_25432() { }

    /** The field's text changed. */
    protected void method_23945(String chatText) { }

    /** Sends the line: a "/" line as a command, any other as a chat message. */
    public void method_44056(String chatText, boolean addToHistory) {
        String message = chatText.trim();
        if (message.isEmpty() || field_22787.field_1724 == null) return;
        if (addToHistory) field_22787.field_1705.method_1743().method_1803(message);
        if (message.startsWith("/")) field_22787.field_1724.field_3944.method_45730(message.substring(1));
        else field_22787.field_1724.field_3944.method_45729(message);
    }

    /** Esc closes; editing keys go to the field; Enter sends the line and closes the chat. */
    @Override public boolean method_25404(class_11908 input) {
        if (super.method_25404(input) || field_2382.method_25404(input)) return true;
        if (input.comp_4795() == 257 || input.comp_4795() == 335) {
            method_44056(field_2382.method_1882(), true);
            field_22787.method_1507(null);
            return true;
        }
        return false;
    }

    @Override public boolean method_25400(class_11905 input) { return field_2382.method_25400(input); }
    @Override public boolean method_25402(class_11909 click, boolean doubled) { return super.method_25402(click, doubled); }
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    /** The input line's background, then the field. */
    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
        field_2382.method_25394(context, mouseX, mouseY, delta);
    }

    @Override public boolean method_25421() { return false; }
}
