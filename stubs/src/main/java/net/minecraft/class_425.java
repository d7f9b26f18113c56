// Part of the stand-in host: stands in for Minecraft SplashOverlay: the loading screen shown while resources reload.
package net.minecraft;

import java.util.Optional;
import java.util.function.Consumer;

public class class_425 {
    private final class_310 client;
    private final class_4011 field_17767;
    private final Consumer<Optional<Throwable>> exceptionHandler;
    private final boolean reloading;
    private float field_17770;

    public class_425(class_310 client, class_4011 reload, Consumer<Optional<Throwable>> exceptionHandler, boolean reloading) {
        this.client = client;
        this.field_17767 = reload;
        this.exceptionHandler = exceptionHandler;
        this.reloading = reloading;
    }

    /** A frame of the loading screen: progress eases toward the reload's; when it is complete the overlay ends. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        field_17770 = field_17770 * 0.95F + field_17767.method_18229() * 0.05F;
        if (field_17767.method_18787()) {
            field_17770 = 1.0F;
            exceptionHandler.accept(Optional.empty());
        }
    }

    public boolean isFinished() { return field_17767.method_18787(); }
}
