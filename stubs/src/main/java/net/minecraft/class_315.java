// Part of the stand-in host: stands in for Minecraft GameOptions: the options the mod reads.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class class_315 {
    private final class_7172<Double> gamma = new class_7172<>("options.gamma", 0.5);
    private final class_7172<Integer> maxFps;
    private final class_7172<Integer> fov = new class_7172<>("options.fov", 70);
    private final List<Consumer<Integer>> maxFpsListeners = new ArrayList<>();
    public boolean field_1842;

    public class_315() {
        this.maxFps = new class_7172<>("options.framerateLimit", 120, value -> maxFpsListeners.forEach(l -> l.accept(value)));
    }

    public class_7172<Double> method_42473() { return gamma; }
    public class_7172<Integer> method_42524() { return maxFps; }
    public class_7172<Integer> method_41808() { return fov; }

    /** Lets the frame limiter follow the max-FPS option, as the game's option callback does. */
    public void onMaxFpsChanged(Consumer<Integer> listener) { maxFpsListeners.add(listener); }
}
