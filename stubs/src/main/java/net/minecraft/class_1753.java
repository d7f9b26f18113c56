// Part of the stand-in host: stands in for Minecraft BowItem.
package net.minecraft;

public class class_1753 extends class_1792 {
    public class_1753(class_2960 id) { super(id, 1); }

    /** How far the bow is drawn after this many ticks of use, 0..1 (full after 20 ticks). */
    public static float method_7722(int useTicks) {
        float seconds = useTicks / 20.0F;
        return Math.min(1.0F, (seconds * seconds + seconds * 2.0F) / 3.0F);
    }
}
