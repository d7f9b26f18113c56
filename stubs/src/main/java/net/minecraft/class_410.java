// Part of the stand-in host: stands in for Minecraft ConfirmScreen: a yes/no question whose answer goes to a callback.
package net.minecraft;

import java.util.function.Consumer;

public class class_410 extends class_437 {
    protected final Consumer<Boolean> field_2403;
    private final class_2561 message;

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message, class_2561 yesText, class_2561 noText) {
        super(title);
        this.field_2403 = callback;
        this.message = message;
    }

    public class_2561 message() { return message; }

    /** The player answers. */
    public void answer(boolean yes) { field_2403.accept(yes); }
}
