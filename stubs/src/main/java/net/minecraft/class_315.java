// Part of the stand-in host: stands in for Minecraft GameOptions: the options the mod reads.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds fixed default options and key bindings for the mod to read; nothing is loaded from or
 * saved to an options file as Minecraft's GameOptions does, and only the max-FPS option is given a
 * callback, which hands each value it receives to the listeners added through onMaxFpsChanged.
 */
public class class_315 {
    private final class_7172<Double> gamma = new class_7172<>("options.gamma", 0.5);
    private final class_7172<Integer> maxFps;
    private final class_7172<Integer> fov = new class_7172<>("options.fov", 70);
    private final List<Consumer<Integer>> maxFpsListeners = new ArrayList<>();
    public boolean field_1842;
    public final class_304 field_1894 = new class_304("key.forward", class_3675.class_307.field_1668, 87);
    public final class_304 field_1913 = new class_304("key.left", class_3675.class_307.field_1668, 65);
    public final class_304 field_1881 = new class_304("key.back", class_3675.class_307.field_1668, 83);
    public final class_304 field_1849 = new class_304("key.right", class_3675.class_307.field_1668, 68);
    public final class_304 field_1903 = new class_304("key.jump", class_3675.class_307.field_1668, 32);
    public final class_304 field_1832 = new class_304("key.sneak", class_3675.class_307.field_1668, 340);
    public final class_304 field_1867 = new class_304("key.sprint", class_3675.class_307.field_1668, 341);
    public final class_304 field_1890 = new class_304("key.chat", class_3675.class_307.field_1668, 84);
    public final class_304 field_1845 = new class_304("key.command", class_3675.class_307.field_1668, 47);
    public final class_304 field_1869 = new class_304("key.drop", class_3675.class_307.field_1668, 81);
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0);
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1);
    public final class_304 field_1907 = new class_304("key.playerlist", class_3675.class_307.field_1668, 258);
    public final class_304[] field_1852 = java.util.stream.IntStream.rangeClosed(1, 9)
            .mapToObj(slot -> new class_304("key.hotbar." + slot, class_3675.class_307.field_1668, 48 + slot)).toArray(class_304[]::new);
    private class_5498 perspective = class_5498.field_26664;

    public class_315() {
        this.maxFps = new class_7172<>("options.framerateLimit", 120, value -> maxFpsListeners.forEach(l -> l.accept(value)));
    }

    public class_7172<Double> method_42473() { return gamma; }
    private final class_7172<class_4066> particles = new class_7172<>("options.particles", class_4066.field_18197);
    public class_7172<class_4066> method_42475() { return particles; }
    public class_5498 method_31044() { return perspective; }
    public void method_31043(class_5498 perspective) { this.perspective = perspective; }
    public class_7172<Integer> method_42524() { return maxFps; }
    public class_7172<Integer> method_41808() { return fov; }

    /** Lets the frame limiter follow the max-FPS option, as the game's option callback does. */
    public void onMaxFpsChanged(Consumer<Integer> listener) { maxFpsListeners.add(listener); }
    private final class_7172<Double> damageTiltStrength = new class_7172<>("options.damageTiltStrength", 1.0);

    /** How strongly the camera tilts when hurt (0..1). */
    public class_7172<Double> method_48974() { return damageTiltStrength; }
}
