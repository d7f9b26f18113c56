package com.vallalor.mixin;

import com.vallalor.menu.main.AnomaMainMenuScreen;
import com.vallalor.module.client.MenuSettingsModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens the mod's main menu wherever the game opens its title screen (also the one it falls back to without a
 * world), unless the custom menu was disabled there.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class MinecraftClientMainMenuMixin {
    @Inject(method = "method_1507(Lnet/minecraft/class_437;)V", at = @At("HEAD"), cancellable = true)
    private void anoma$openMainMenu(class_437 screen, CallbackInfo ci) {
        class_310 client = (class_310) (Object) this;
        boolean titleScreen = screen instanceof class_442 || (screen == null && client.field_1687 == null);
        MenuSettingsModule settings = MenuSettingsModule.getInstanceIfAvailable();
        if (titleScreen && settings != null && settings.isCustomMainMenuEnabled()) {
            ci.cancel();
            client.method_1507(new AnomaMainMenuScreen());
        }
    }
}
