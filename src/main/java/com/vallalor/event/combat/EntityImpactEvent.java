package com.vallalor.event.combat;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;

/** A successful hit on a living entity: who, by whom, where (with a unit normal), how hard, and whether critical. */
@Environment(EnvType.CLIENT)
public record EntityImpactEvent(
        class_1309 target,
        class_1297 attacker,
        class_1297 directSource,
        class_243 impactPosition,
        class_243 impactNormal,
        float amount,
        Set<CriticalFlag> criticalFlags,
        class_1282 damageSource
) {
    public enum CriticalFlag {
        MELEE_CRITICAL,
        PROJECTILE_CRITICAL
    }
}
