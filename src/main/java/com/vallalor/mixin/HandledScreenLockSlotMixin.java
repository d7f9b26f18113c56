/*
 * Lets the player lock slots of their own inventory (class_1661) in any class_465 screen and
 * blocks actions that would move locked items. State lives in the LockSlotManager singleton, keyed
 * by the slot index from method_34266. Clicks and keys toggle locks on the hovered own slot. The
 * slot-click hook cancels clicks on locked slots, cursor merges with a locked slot's stack, and
 * action field_7791 aimed at a locked index. The hotbar key hook refuses swaps involving locked
 * slots, and slot drawing adds the overlay. Every hook unwraps slots with anoma$resolveSlot first
 * and ignores slots whose inventory is not the player's.
 */
package com.vallalor.mixin;

import com.vallalor.lockslot.LockSlotManager;

import java.lang.reflect.Field;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class HandledScreenLockSlotMixin extends class_437
{
    
    @Shadow 
    @Nullable 
    protected class_1735 field_2787;
    
    @Shadow 
    @Final 
    protected class_1703 field_2797;
    
    /**
     * The body is a placeholder; at runtime calls reach the target class's own method_64240.
     */
    @Shadow 
    @Nullable 
    private class_1735 method_64240(double mouseX, double mouseY) 
    {
        return null;
    }
    
    protected HandledScreenLockSlotMixin()
    {
        // Needed only so this class can extend class_437 and compile.
        super(class_2561.method_43473());
    }
    
    @Inject(method = "method_25402(Lnet/minecraft/class_11909;Z)Z", at = @At("HEAD"), cancellable = true)
    private void anoma$mouseClicked(class_11909 click, boolean doubled, CallbackInfoReturnable<Boolean> cir)
    {
        LockSlotManager manager = LockSlotManager.getInstance();
        class_310 client = class_310.method_1551();
        int button = click.method_74245();
        
        // When locking is disabled or no player exists, every hook here leaves vanilla alone.
        if (!manager.isEnabled() || client.field_1724 == null)
        {
            return;
        }
        
        if (!LockSlotManager.isLockMouseButton(button))
        {
            return;
        }
        
        // Uses the slot under the click position. Slots from other inventories, such as a chest,
        // never toggle.
        class_1735 resolvedSlot = anoma$resolveSlot(this.method_64240(click.comp_4798(), click.comp_4799()));
        if (resolvedSlot == null || resolvedSlot.field_7871 != client.field_1724.method_31548())
        {
            return;
        }
        
        // The click is consumed only when toggleSlot reports a change. Otherwise vanilla processes
        // it normally.
        if (manager.toggleSlot(client.field_1724.method_31548(), resolvedSlot.method_34266()))
        {
            cir.setReturnValue(true);
        }
    }
    
    /**
     * Runs for every slot click. The checks below go in order, and the first that applies decides.
     */
    @Inject(method = "method_2383(Lnet/minecraft/class_1735;IILnet/minecraft/class_1713;)V", at = @At("HEAD"), cancellable = true)
    private void anoma$onMouseClick(class_1735 slot, int slotId, int button, class_1713 actionType, CallbackInfo ci)
    {
        LockSlotManager manager = LockSlotManager.getInstance();
        class_310 client = class_310.method_1551();
        
        if (!manager.isEnabled() || client.field_1724 == null)
        {
            return;
        }
        
        if (slot == null)
        {
            return;
        }
        
        class_1661 inventory = client.field_1724.method_31548();
        class_1735 resolvedSlot = anoma$resolveSlot(slot);
        if (resolvedSlot == null)
        {
            return;
        }
        
        // The lock button on an own slot always returns here. Vanilla still runs if the toggle
        // reports no change.
        if (resolvedSlot.field_7871 == inventory && LockSlotManager.isLockMouseButton(button))
        {
            if (manager.toggleSlot(inventory, resolvedSlot.method_34266()))
            {
                ci.cancel();
            }
            return;
        }
        
        // Any other click on a locked own slot is cancelled outright.
        if (resolvedSlot.field_7871 == inventory && manager.isLocked(resolvedSlot.method_34266()))
        {
            ci.cancel();
            return;
        }
        
        // For action field_7793 with a non-empty cursor, the click is cancelled if any locked own
        // slot holds a stack equal by method_31577. The clicked slot itself can be unlocked.
        if (actionType == class_1713.field_7793)
        {
            class_1799 cursorStack = this.field_2797.method_34255();
            if (!cursorStack.method_7960())
            {
                for (class_1735 handlerSlot : this.field_2797.field_7761)
                {
                    class_1735 resolvedHandlerSlot = anoma$resolveSlot(handlerSlot);
                    if (resolvedHandlerSlot != null && resolvedHandlerSlot.field_7871 == inventory && 
                        manager.isLocked(resolvedHandlerSlot.method_34266()) && 
                        class_1799.method_31577(cursorStack, resolvedHandlerSlot.method_7677()))
                    {
                        ci.cancel();
                        return;
                    }
                }
            }
        }
        
        // The button is used as a hotbar index here. For example, button 2 with index 2 locked
        // cancels the click.
        if (actionType == class_1713.field_7791 && button >= 0 && button <= 8)
        {
            if (manager.isLocked(button))
            {
                ci.cancel();
            }
        }
    }
    
    @Inject(method = "method_25404(Lnet/minecraft/class_11908;)Z", at = @At("HEAD"), cancellable = true)
    private void anoma$keyPressed(class_11908 keyInput, CallbackInfoReturnable<Boolean> cir)
    {
        LockSlotManager manager = LockSlotManager.getInstance();
        class_310 client = class_310.method_1551();
        
        if (!manager.isEnabled() || client.field_1724 == null)
        {
            return;
        }
        
        int keyCode = keyInput.comp_4795();
        // Only a hovered own slot matters. Without one, key presses go to vanilla unchanged.
        class_1735 resolvedSlot = anoma$resolveSlot(this.field_2787);
        if (resolvedSlot == null || resolvedSlot.field_7871 != client.field_1724.method_31548())
        {
            return;
        }
        
        // Returning true consumes the lock key only when the toggle takes effect.
        if (LockSlotManager.isLockKey(keyCode))
        {
            if (manager.toggleSlot(client.field_1724.method_31548(), resolvedSlot.method_34266()))
            {
                cir.setReturnValue(true);
            }
            return;
        }
        
        // Keys LockSlotManager marks as protected are swallowed over a locked slot, so vanilla
        // never receives them.
        if (manager.isLocked(resolvedSlot.method_34266()) && LockSlotManager.isProtectedSlotKey(keyCode))
        {
            cir.setReturnValue(true);
        }
    }
    
    @Inject(method = "method_2384(Lnet/minecraft/class_11908;)Z", at = @At("HEAD"), cancellable = true)
    private void anoma$handleHotbarKeyPressed(class_11908 keyInput, CallbackInfoReturnable<Boolean> cir)
    {
        LockSlotManager manager = LockSlotManager.getInstance();
        class_310 client = class_310.method_1551();
        if (!manager.isEnabled() || client == null || client.field_1724 == null || client.field_1690 == null)
        {
            return;
        }

        class_1735 resolvedSlot = anoma$resolveSlot(this.field_2787);
        // A locked hovered slot makes the hotbar key handler report false without running vanilla.
        if (resolvedSlot != null && resolvedSlot.field_7871 == client.field_1724.method_31548()
            && manager.isLocked(resolvedSlot.method_34266()))
        {
            cir.setReturnValue(false);
            return;
        }

        // Each of the nine hotbar bindings in field_1852 is tested against a copy of the key with
        // its third value set to 0, dropping the modifiers that keyPressed reads as comp_4797. A
        // match on binding 3 with index 3 locked, for example, is refused.
        for (int hotbarIndex = 0; hotbarIndex < 9; hotbarIndex++)
        {
            if (client.field_1690.field_1852[hotbarIndex].method_1417(new class_11908(keyInput.comp_4795(), keyInput.comp_4796(), 0))
                && manager.isLocked(hotbarIndex))
            {
                cir.setReturnValue(false);
                return;
            }
        }
    }
    
    @Inject(method = "method_2385(Lnet/minecraft/class_332;Lnet/minecraft/class_1735;II)V", at = @At("HEAD"))
    private void anoma$drawSlotLockOverlay(class_332 context, class_1735 slot, int mouseX, int mouseY, CallbackInfo ci)
    {
        LockSlotManager manager = LockSlotManager.getInstance();
        class_310 client = class_310.method_1551();
        // Unlike the other hooks, this one also returns on a null slot.
        if (!manager.isEnabled() || client.field_1724 == null || slot == null)
        {
            return;
        }
        
        class_1735 resolvedSlot = anoma$resolveSlot(slot);
        if (resolvedSlot == null || resolvedSlot.field_7871 != client.field_1724.method_31548())
        {
            return;
        }
        
        int index = resolvedSlot.method_34266();
        if (!manager.isLocked(index))
        {
            return;
        }
        
        class_1799 stack = resolvedSlot.method_7677();
        // A locked own slot found empty is unlocked while drawing, so locks end once the item
        // leaves.
        if (stack == null || stack.method_7960())
        {
            manager.unlockSlot(index);
            return;
        }
        
        // Draws at the coordinates of the slot passed in, not the unwrapped one, so the overlay
        // lands where the screen draws that slot.
        anoma$drawLockOverlay(context, slot.field_7873, slot.field_7872, manager.getOverlayColor());
    }

    /**
     * Null returns null. A class whose name contains "Creative" and ends in "Slot" is unwrapped
     * through its declared field "slot". If that field is missing, inaccessible or not a
     * class_1735, the slot itself is returned. getDeclaredField looks only at that exact class,
     * not its superclasses.
     */
    private static class_1735 anoma$resolveSlot(class_1735 slot)
    {
        if (slot == null)
        {
            return null;
        }

        String className = slot.getClass().getName();
        if (className.contains("Creative") && className.endsWith("Slot"))
        {
            try
            {
                Field field = slot.getClass().getDeclaredField("slot");
                field.setAccessible(true);
                Object value = field.get(slot);
                return value instanceof class_1735 resolved ? resolved : slot;
            }
            catch (ReflectiveOperationException ignored)
            {
                return slot;
            }
        }

        return slot;
    }
    
    private static void anoma$drawLockOverlay(class_332 context, int x, int y, int color)
    {
        int alpha = (color >>> 24) & 0xFF;
        // The fill alpha is 28% of the color's alpha, clamped to 16..96. Alpha 255 gives 71, alpha
        // 200 gives 56, and alpha 0 gives 16. The RGB part is unchanged.
        int fillAlpha = Math.max(16, Math.min(96, Math.round(alpha * 0.28f)));
        int fillColor = (fillAlpha << 24) | (color & 0x00FFFFFF);
        // A 2-pixel inset on the 16-pixel slot gives a box from x+2 to x+14. Its four one-pixel
        // edges are drawn in the full color over the fainter fill.
        int inset = 2;
        int left = x + inset;
        int top = y + inset;
        int right = x + 16 - inset;
        int bottom = y + 16 - inset;
        
        context.method_25294(left, top, right, bottom, fillColor);
        context.method_25294(left, top, right, top + 1, color);
        context.method_25294(left, bottom - 1, right, bottom, color);
        context.method_25294(left, top, left + 1, bottom, color);
        context.method_25294(right - 1, top, right, bottom, color);
    }
}
