package com.vallalor.module.paint;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.util.GammaManager;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

/**
 * Fullbright module for providing better visibility in the game.
 * 
 * <p>This module either raises the gamma or applies a night vision effect, allowing players
 * to see in dark areas without relying on light sources.</p>
 */
@Environment(EnvType.CLIENT)
public final class FullbrightModule extends com.vallalor.module.Module {
    
    /**
     * Only these two strings are handled by onTick; any other value leaves gamma and effects as
     * they are.
     */
    private final ComboSetting mode = addSetting(new ComboSetting(
        "Mode",
        List.of("Brightness", "Potion"),
        "Brightness"
    ));
    
    /**
     * Range 1.0 to 20.0 in steps of 0.1, default 15.0. The value is passed directly to
     * GammaManager.setGamma in Brightness mode.
     */
    private final SliderSetting brightness = addSetting(new SliderSetting(
        "Brightness",
        1.0,
        20.0,
        15.0,
        0.1
    ));
    
    /** Original gamma value, stored on the first enable */
    private double originalGamma = 1.0;
    
    /** Track if we've stored the original gamma */
    private boolean originalGammaStored = false;
    
    private EventBus.EventSubscription tickSubscription;
    
    public FullbrightModule() {
        super("Fullbright", "anomatweaks:icons/module/fullbright",
            "Makes the world fully bright for better visibility.", ModuleCategory.PAINT, new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }
    
    
    @Override
    protected void onEnable() {
        class_310 mc = class_310.method_1551();
        // The gamma is captured only once per instance, so a second enable does not record the
        // boosted gamma as the original. While mc.field_1690 is null, the 1.0 default is kept.
        if (mc.field_1690 != null && !originalGammaStored) {
            originalGamma = GammaManager.getOriginalGamma();
            originalGammaStored = true;
        }
        
        // Both modes are reapplied on every tick, so changes to the mode or slider take effect
        // while the module is enabled.
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
    }
    
    @Override
    protected void onDisable() {
        class_310 mc = class_310.method_1551();
        // Restores the captured gamma, or 1.0 if none was ever captured.
        GammaManager.restoreOriginalGamma(originalGamma);
        
        // Remove night vision potion
        if (mc.field_1724 != null) {
            mc.field_1724.method_6016(class_1294.field_5925);
        }
        
        // Unsubscribe from events
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
    }
    
    private void onTick(ClientTickEvent event) {
        class_310 mc = class_310.method_1551();
        // Nothing is applied until mc.field_1724 exists, and gamma is not touched meanwhile.
        if (mc.field_1724 == null) return;
        
        String selectedMode = mode.getValue();
        
        switch (selectedMode) {
            // Integer.MAX_VALUE as the duration, reapplied every tick, keeps the effect from
            // lapsing. Resetting gamma here drops any boost left from Brightness mode.
            case "Potion" -> {
                // Apply night vision potion effect
                mc.field_1724.method_6092(new class_1293(
                    class_1294.field_5925,
                    Integer.MAX_VALUE, // Infinite duration
                    0, // Level 0 (normal night vision)
                    true, // Ambient
                    false // Hide particles
                ));
                
                // Keep gamma at its original value
                GammaManager.setGamma(originalGamma);
            }
            
            // Removes the effect that Potion mode may have added, so switching modes does not
            // leave both active.
            case "Brightness" -> {
                // Remove night vision potion if present
                if (mc.field_1724.method_6059(class_1294.field_5925)) {
                    mc.field_1724.method_6016(class_1294.field_5925);
                }
                
                // Apply gamma/brightness boost
                GammaManager.setGamma(brightness.getValue());
            }
            
        }
    }
    
}
