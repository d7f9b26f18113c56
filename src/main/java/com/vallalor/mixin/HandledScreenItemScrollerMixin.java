/*
 * Adds two item-moving shortcuts to class_465 screens, both inactive unless ItemScrollerModule is
 * enabled. While dragging with the left button and a shift key held, each drag event moves at most
 * one slot under the cursor, limited by the module's delay. After vanilla handles a key, the
 * field_1869 binding pressed with both modifier bits clicks every slot whose item matches the
 * hovered slot's. The delay timestamp lives in each screen instance, so it restarts on a new
 * screen.
 */
package com.vallalor.mixin;

import com.vallalor.module.player.ItemScrollerModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_465;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to HandledScreen enabling item scroller functionality.
 * Shift+left-dragging quick-moves items; Ctrl+Shift with the drop key throws all matching stacks.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class HandledScreenItemScrollerMixin extends class_437
{
    
    /**
     * Time of the last move. Starting at 0 makes the first drag always pass the delay check.
     */
    @Unique
    private long anoma$lastClickTime = 0;
    
    @Shadow 
    @Nullable 
    protected class_1735 field_2787;
    
    @Shadow 
    protected class_1703 field_2797;
    
    @Shadow 
    protected abstract boolean method_2387(class_1735 slot, double mouseX, double mouseY);
    
    @Shadow 
    protected abstract void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType);
    
    protected HandledScreenItemScrollerMixin()
    {
        // Needed only so this class can extend class_437 and compile.
        super(null);
    }
    
    @Inject(method = "method_25403(Lnet/minecraft/class_11909;DD)Z", at = @At("HEAD"))
    private void anoma$onMouseDragged(class_11909 click, double deltaX, double deltaY, CallbackInfoReturnable<Boolean> cir)
    {
        ItemScrollerModule module = ItemScrollerModule.getInstance();
        if (module == null || !module.isEnabled())
            return;
        
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();
        
        // Shift is read from the live keyboard state, not from the drag event.
        if (button == 0 && anoma$isShiftDown())
        {
            long currentTime = System.currentTimeMillis();
            long delay = module.getDelay();
            
            // With delay 50, a last move at 1000 and now at 1030, the gap of 30 is below 50, so
            // this event does nothing.
            if (currentTime - anoma$lastClickTime < delay)
                return;
            
            // The break below stops after the first qualifying slot, so each drag event moves at
            // most one stack.
            for (class_1735 slot : this.field_2797.field_7761)
            {
                if (this.method_2387(slot, mouseX, mouseY)
                    && slot.method_7682() && slot.method_7681())
                {
                    // Uses the slot's own field_7874 as its id, with button 1 and action
                    // field_7794. The timestamp is updated only when a move actually happens.
                    this.method_2383(slot, slot.field_7874, 1, class_1713.field_7794);
                    anoma$lastClickTime = currentTime;
                    break;
                }
            }
        }
    }

    /**
     * Injected at TAIL, so vanilla has already handled the key. Setting the return value replaces
     * vanilla's result.
     */
    @Inject(method = "method_25404(Lnet/minecraft/class_11908;)Z", at = @At("TAIL"), cancellable = true)
    private void anoma$onKeyPressed(class_11908 keyInput, CallbackInfoReturnable<Boolean> cir)
    {
        ItemScrollerModule module = ItemScrollerModule.getInstance();
        if (module == null || !module.isEnabled())
            return;
        
        class_310 client = class_310.method_1551();
        int modifiers = keyInput.comp_4797();
        
        if (!client.field_1690.field_1869.method_1417(keyInput))
            return;
        
        // Both bit 1 and bit 2 must be set; these are GLFW's shift and control masks. Either
        // missing leaves vanilla's result.
        if ((modifiers & 1) == 0 || (modifiers & 2) == 0)
            return;
        
        // Without a hovered slot that has an item, nothing is done and vanilla's result stands.
        if (this.field_2787 != null && this.field_2787.method_7681())
        {
            class_1799 clicked = this.field_2787.method_7677();
            if (clicked.method_7960())
                return;
            
            for (class_1735 slot : this.field_2797.field_7761)
            {
                // Every slot holding the same item is clicked, including the hovered one, each
                // through the interaction manager field_1761. Each click uses the handler's
                // field_7763, button 1 and action field_7795.
                if (slot.method_7681() && slot.method_7677().method_31574(clicked.method_7909()))
                    client.field_1761.method_2906(this.field_2797.field_7763, slot.field_7874, 1, class_1713.field_7795, client.field_1724);
            }
            
            // Reports the key as handled only when a hovered stack was present.
            cir.setReturnValue(true);
            cir.cancel();
        }
    }
    
    @Unique
    private static boolean anoma$isShiftDown()
    {
        class_310 client = class_310.method_1551();
        // Checks left and right shift on the window handle. A missing client or window counts as
        // not pressed.
        return client != null && client.method_22683() != null &&
            (class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT) || 
             class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT));
    }
}
