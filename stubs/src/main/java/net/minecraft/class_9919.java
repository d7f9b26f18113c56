// Part of the stand-in host: stands in for Minecraft InactivityFpsLimiter: the frame limit for the current state.
package net.minecraft;

public class class_9919 {
    private final class_310 client;
    private int field_52732;

    public class_9919(class_315 options, class_310 client) {
        this.client = client;
        this.field_52732 = options.method_42524().method_41753();
        options.onMaxFpsChanged(value -> this.field_52732 = value);
    }

    /** The frame limit: 10 while the window is minimised, 60 in menus without a world, else the max-FPS option. */
    public int method_61937() {
        class_1041 window = client.method_22683();
        if (window != null && window.isMinimized()) {
            return 10;
        }
        if (client.field_1687 == null && client.field_1755 != null) {
            return 60;
        }
        return field_52732;
    }
}
