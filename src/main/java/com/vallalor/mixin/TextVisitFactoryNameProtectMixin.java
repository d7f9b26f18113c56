package com.vallalor.mixin;

import com.vallalor.module.misc.NameProtectModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5223;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_5223.class)
public abstract class TextVisitFactoryNameProtectMixin {
    /**
     * Every string the text renderer draws is visited through this method, so replacing it here covers chat, the
     * tab list, screens and name tags alike.
     */
    @ModifyVariable(
        method = "method_27473(Ljava/lang/String;ILnet/minecraft/class_2583;Lnet/minecraft/class_2583;Lnet/minecraft/class_5224;)Z",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private static String anoma$protectNames(String text) {
        return NameProtectModule.replaceNames(text);
    }
}
