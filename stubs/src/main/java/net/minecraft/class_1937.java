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
    private final class_5455 registries = new class_5455() { };
    public class_5455 method_30349() { return registries; }
    public long method_8510() { return time; }
    /** The client world is the only kind the stand-in runs. */
    public boolean method_8608() { return true; }

    /** One game tick: time advances. */
    public void tickTime() { time++; }

    /** Traces a ray through the blocks; the stand-in world has no blocks, so it always misses at the ray's end. */
    public class_3965 method_17742(class_3959 context) {
        class_243 end = context.method_17747();
        return new class_3965(end, class_2338.method_49637(end.field_1352, end.field_1351, end.field_1350), true);
    }

    /** The block at the position: the stand-in world has no blocks, so air. */
    public class_2680 method_8320(class_2338 pos) { return class_2680.AIR; }

    /** Whether no block collides with the box: always, in a world of air. */
    public boolean method_18026(class_238 box) { return true; }

    /** The lowest block height of the world. */
    public int method_31607() { return -64; }
    private final class_8921 tickManager = new class_8921();
    /** The world's tick rate (getTickManager). */
    public class_8921 method_54719() { return tickManager; }
}
