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
        field_2382 = new class_342();
        field_2382.method_1852(originalChatText);
    }

    @Override public boolean method_25421() { return false; }
}
