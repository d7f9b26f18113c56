// Part of the stand-in host: stands in for Minecraft BlockState; the stand-in world holds only air.
package net.minecraft;

import java.util.List;

public class class_2680 {
    /** Air: no collision shape. */
    public static final class_2680 AIR = new class_2680(new class_265(List.of()));

    private final class_265 collisionShape;

    public class_2680(class_265 collisionShape) { this.collisionShape = collisionShape; }

    public class_265 method_26194(class_1937 world, class_2338 pos, class_3726 context) { return collisionShape; }
}
