// Part of the stand-in host: stands in for Minecraft ProjectileUtil: the entity a moving projectile would hit.
package net.minecraft;

import java.util.function.Predicate;

public final class class_1675 {
    private class_1675() { }

    /** The nearest entity (other than except, passing the predicate, inside box) whose hitbox grown by margin the segment from..to enters. */
    public static class_3966 method_37226(class_1937 world, class_1297 except, class_243 from, class_243 to, class_238 box,
            Predicate<class_1297> predicate, float margin) {
        if (!(world instanceof class_638 clientWorld)) return null;
        class_3966 nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (class_1297 entity : clientWorld.method_18112()) {
            if (entity == except || !predicate.test(entity) || !entity.method_5829().method_994(box)) continue;
            class_243 hit = entity.method_5829().method_1014(margin).method_992(from, to).orElse(null);
            if (hit != null && from.method_1025(hit) < nearestDistance) {
                nearestDistance = from.method_1025(hit);
                nearest = new class_3966(entity, hit);
            }
        }
        return nearest;
    }
}
