// Part of the stand-in host: stands in for Minecraft StatusEffectInstance: an effect with its time left and level.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> effect;
    private int duration;
    private final int amplifier;

    public class_1293(class_6880<class_1291> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public class_6880<class_1291> method_5579() { return effect; }
    public int method_5584() { return duration; }
    public int method_5578() { return amplifier; }
    public boolean method_48559() { return duration == -1; }
    /** Whether the effect shows an icon on the HUD (shouldShowIcon); the stand-in's effects all do. */
    public boolean method_5592() { return true; }

    /** One tick: the time left shrinks; returns whether the effect is still running. */
    public boolean tick() { return duration == -1 || --duration > 0; }
    public class_1293(class_6880<class_1291> effect, int duration, int amplifier, boolean ambient, boolean showParticles) {
        this(effect, duration, amplifier);
    }
}
