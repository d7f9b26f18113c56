/*
 * After method_64397 on class_1309 finishes, publishes an EntityImpactEvent describing where and
 * how a hit landed. It publishes only when the method returned true, the amount is positive,
 * ENTITY_IMPACT has subscribers and method_8608 on the entity's method_73183 is true. A source
 * point is resolved from the class_1282 by falling back through method_5510, the direct source and
 * the attacker. From that point, computeImpactPosition finds where the hit meets the target's
 * method_5829 shape, computeImpactNormal turns the offset into a unit vector and
 * computeCriticalFlags marks melee or projectile criticals. No state is kept between calls.
 */
package com.vallalor.mixin;

import com.vallalor.event.Events;
import com.vallalor.event.combat.EntityImpactEvent;

import java.util.EnumSet;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1282;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public abstract class LivingEntityDamageMixin {

    @Inject(
            method = "method_64397(Lnet/minecraft/class_3218;Lnet/minecraft/class_1282;F)Z",
            at = @At("TAIL")
    )
    private void anoma$publishImpactEvent(
            class_3218 world,
            class_1282 source,
            float amount,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // At TAIL the original result is available: a false return, or an amount of zero or below,
        // means no event.
        if (!cir.getReturnValueZ() || amount <= 0.0F) {
            return;
        }

        // Checking for subscribers first avoids all of the vector and flag work when nothing
        // listens.
        if (!Events.ENTITY_IMPACT.hasSubscribers()) {
            return;
        }

        class_1309 self = (class_1309) (Object) this;
        if (self.method_73183().method_8608()) {
            // Order matters: the normal is derived from the impact position computed just before
            // it.
            class_243 impactPosition = computeImpactPosition(self, source);
            class_243 impactNormal = computeImpactNormal(self, source, impactPosition);
            EnumSet<EntityImpactEvent.CriticalFlag> criticalFlags = computeCriticalFlags(source);

            EntityImpactEvent event = new EntityImpactEvent(
                    self,
                    source.method_5529(),
                    source.method_5526(),
                    impactPosition,
                    impactNormal,
                    amount,
                    criticalFlags,
                    source
            );
            Events.publishEntityImpact(event);
        }
    }

    /**
     * Asks method_992 of the target's method_5829 shape for a point on the segment from the source
     * point toward the centre. It falls back to the centre when there is no source point, when the
     * direction is too short, or when method_992 returns empty.
     */
    private class_243 computeImpactPosition(class_1309 target, class_1282 source) {
        class_243 targetCenter = target.method_5829().method_1005();
        class_243 origin = resolveSourcePosition(source).orElse(targetCenter);
        class_243 direction = targetCenter.method_1020(origin);

        // The 1.0E-6 threshold is compared against method_1027, the measure the normal code stores
        // as lengthSquared; values at or below it count as having no usable direction.
        if (direction.method_1027() <= 1.0E-6) {
            return targetCenter;
        }

        Optional<class_243> intersection = target.method_5829().method_992(origin, origin.method_1019(direction));
        return intersection.orElse(targetCenter);
    }

    /**
     * Produces a unit vector from the source point to the impact point. When that offset is too
     * short, it tries the velocity of a class_1665 direct source, then the offset from the source
     * to the centre, and finally (0, 1, 0). For example, with no resolvable source, origin is the
     * centre itself, so the position is the centre. The offset then stays below the threshold, and
     * the default is returned unless a projectile velocity exceeds it.
     */
    private class_243 computeImpactNormal(class_1309 target, class_1282 source, class_243 impactPosition) {
        // orElseGet defers the centre lookup until no source point is found, and that missing
        // source makes the centre the origin.
        class_243 origin = resolveSourcePosition(source).orElseGet(() -> target.method_5829().method_1005());
        class_243 normal = impactPosition.method_1020(origin);

        if (normal.method_1027() <= 1.0E-6) {
            class_1297 directSource = source.method_5526();
            if (directSource instanceof class_1665 projectile) {
                class_243 velocity = projectile.method_18798();
                if (velocity.method_1027() > 1.0E-6) {
                    return velocity.method_1029();
                }
            }

            normal = target.method_5829().method_1005().method_1020(origin);
        }

        double lengthSquared = normal.method_1027();
        if (lengthSquared <= 1.0E-6) {
            return new class_243(0.0, 1.0, 0.0);
        }

        // Dividing by the square root of lengthSquared normalises the vector; for example, a
        // lengthSquared of 4 scales each component by 0.5.
        return normal.method_1021(1.0 / Math.sqrt(lengthSquared));
    }

    /**
     * The priority is method_5510, then method_33571 of the direct source, then method_33571 of
     * the attacker; the result is empty only when all three are null.
     */
    private Optional<class_243> resolveSourcePosition(class_1282 source) {
        class_243 position = source.method_5510();
        if (position != null) {
            return Optional.of(position);
        }

        class_1297 directSource = source.method_5526();
        if (directSource != null) {
            return Optional.of(directSource.method_33571());
        }

        class_1297 attacker = source.method_5529();
        if (attacker != null) {
            return Optional.of(attacker.method_33571());
        }

        return Optional.empty();
    }

    /**
     * Both flags can be set for the same hit, and an empty set means no critical.
     */
    private EnumSet<EntityImpactEvent.CriticalFlag> computeCriticalFlags(class_1282 source) {
        EnumSet<EntityImpactEvent.CriticalFlag> flags = EnumSet.noneOf(EntityImpactEvent.CriticalFlag.class);

        class_1297 attacker = source.method_5529();
        if (attacker instanceof class_1657 player && isMeleeCritical(source, player)) {
            flags.add(EntityImpactEvent.CriticalFlag.MELEE_CRITICAL);
        }

        class_1297 directSource = source.method_5526();
        // The projectile flag depends only on method_7443 of a class_1665 direct source, whoever
        // the attacker is.
        if (directSource instanceof class_1665 projectile && projectile.method_7443()) {
            flags.add(EntityImpactEvent.CriticalFlag.PROJECTILE_CRITICAL);
        }

        return flags;
    }

    /**
     * Counts as melee only when the player is also the direct source, so hits delivered through a
     * separate entity never qualify. After that, any of method_24828, method_6101, method_5799,
     * method_5765, method_5624, or having class_1294.field_5919 through method_6059, rules it out.
     * field_6017 must also be strictly positive.
     */
    private boolean isMeleeCritical(class_1282 source, class_1657 player) {
        if (source.method_5526() != player) {
            return false;
        }

        if (player.method_24828()
                || player.method_6101()
                || player.method_5799()
                || player.method_5765()) {
            return false;
        }

        if (player.method_6059(class_1294.field_5919) || player.method_5624()) {
            return false;
        }

        return player.field_6017 > 0.0;
    }
}
