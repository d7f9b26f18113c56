// Part of the stand-in host: stands in for Minecraft World.
package net.minecraft;

public abstract class class_1937 implements class_1924 {
    private static final class_2960 DIMENSION = class_2960.method_60656("dimension");
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSION, class_2960.method_60656("overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(DIMENSION, class_2960.method_60656("the_nether"));
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(DIMENSION, class_2960.method_60656("the_end"));

    private final class_5321<class_1937> key;
    private long time;

    protected class_1937(class_5321<class_1937> key) { this.key = key; }

    public class_5321<class_1937> method_27983() { return key; }
    public long method_8510() { return time; }
    /** The client world is the only kind the stand-in runs. */
    public boolean method_8608() { return true; }

    /** One game tick: time advances. */
    public void tickTime() { time++; }
}
