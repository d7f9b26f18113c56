// Part of the stand-in host: stands in for Minecraft PositionedSoundInstance: a sound with its pitch and volume.
package net.minecraft;

public class class_1109 implements class_1113 {
    private final class_3414 sound;
    private final float volume;
    private final float pitch;

    public class_1109(class_3414 sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A sound heard the same everywhere (UI and local feedback sounds). */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) { return new class_1109(sound, volume, pitch); }

    public static class_1109 method_4758(class_3414 sound, float pitch) { return new class_1109(sound, 0.25F, pitch); }
    public static class_1109 method_47978(class_6880<class_3414> sound, float pitch) { return method_4758(sound.comp_349(), pitch); }

    @Override public class_2960 method_4775() { return sound.method_14833(); }
    public float method_4781() { return volume; }
    public float method_4782() { return pitch; }
}
