package com.vallalor.mixin;

import com.vallalor.event.Events;
import com.vallalor.event.input.CursorLockEvent;
import com.vallalor.event.input.MouseButtonEvent;
import com.vallalor.event.input.MouseScrollEvent;
import com.vallalor.event.input.MouseUpdateEvent;
import com.vallalor.menu.MenuManager;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11910;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Publishes the mouse channels from the game's mouse handler, and hands files dropped on the window to the click menu;
 * a cancelled event skips the game's own handling.
 * Cursor coordinates are raw window coordinates.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class MouseEventsMixin {
    @Shadow private double field_1795;
    @Shadow private double field_1794;
    @Shadow private double field_1789;
    @Shadow private double field_1787;

    @Inject(method = "method_1601(JLnet/minecraft/class_11910;I)V", at = @At("HEAD"), cancellable = true)
    private void anoma$publishMouseButton(long window, class_11910 input, int action, CallbackInfo ci) {
        MouseButtonEvent event = new MouseButtonEvent(window, input.comp_4800(), action, input.comp_4801(), field_1795, field_1794);
        Events.MOUSE_BUTTON.publish(event);
        if (event.isCancelled()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1598(JDD)V", at = @At("HEAD"), cancellable = true)
    private void anoma$publishMouseScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        MouseScrollEvent event = new MouseScrollEvent(window, field_1795, field_1794, horizontal, vertical);
        Events.MOUSE_SCROLL.publish(event);
        if (event.isCancelled()) {
            ci.cancel();
        }
    }

    /**
     * A cancelled update also drops the movement gathered since the last one, so the view does not jump later.
     */
    @Inject(method = "method_55793()V", at = @At("HEAD"), cancellable = true)
    private void anoma$publishMouseUpdate(CallbackInfo ci) {
        MouseUpdateEvent event = new MouseUpdateEvent(field_1789, field_1787);
        Events.MOUSE_UPDATE.publish(event);
        if (event.isCancelled()) {
            field_1789 = 0.0;
            field_1787 = 0.0;
            ci.cancel();
        }
    }

    /** Files dropped on the window go to the click menu's settings page while the menu is open. */
    @Inject(method = "method_29616(JLjava/util/List;I)V", at = @At("HEAD"), cancellable = true)
    private void anoma$dropFilesOnMenu(long window, List<Path> paths, int invalidFilesCount, CallbackInfo ci) {
        if (MenuManager.handleFileDrop(field_1795, field_1794, paths)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1612()V", at = @At("HEAD"), cancellable = true)
    private void anoma$publishCursorLock(CallbackInfo ci) {
        CursorLockEvent event = new CursorLockEvent();
        Events.CURSOR_LOCK.publish(event);
        if (event.isCancelled()) {
            ci.cancel();
        }
    }
}
