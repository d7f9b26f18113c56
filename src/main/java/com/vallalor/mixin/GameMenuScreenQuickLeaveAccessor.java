/*
 * Exposes the game menu screen's static method_72130, which takes a class_310 and a class_2561, as
 * a static interface method through a Mixin invoker.
 */
package com.vallalor.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_433;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_433.class)
public interface GameMenuScreenQuickLeaveAccessor {
    @Invoker("method_72130")
    static void anoma$invokeDisconnect(class_310 client, class_2561 text) {
        throw new AssertionError();
    }
}
