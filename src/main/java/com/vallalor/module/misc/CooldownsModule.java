/*
 * On each render event, the module builds its text with getModuleListSuffix and draws it as a
 * compact HUD pill unless the HUD is hidden for the current screen. The suffix walks hotbar slots
 * 0 to 8 and then slot 40. For each stack it asks the player's cooldown tracker for the remaining
 * fraction and keys entries by cooldown group, so items that share a cooldown appear once. The
 * pill renderer returns a layout whose position is stored back into panelX and panelY.
 */
package com.vallalor.module.misc;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.client.CompactHudPillRenderer;
import com.vallalor.module.client.HudScreenVisibility;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_1796;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class CooldownsModule extends com.vallalor.module.Module {
    /**
     * Inventory index visited after the hotbar.
     */
    private static final int OFFHAND_SLOT = 40;

    private EventBus.EventSubscription renderSubscription;
    private float panelX = 12.0f;
    private float panelY = 208.0f;

    public CooldownsModule() {
        super("Cooldowns", "anomatweaks:icons/module/effects",
                "Shows how much of each item cooldown is left for the items in your hotbar and offhand.",
                ModuleCategory.MISC, new KeyBinding(-1));
    }

    @Override
    protected void onEnable() {
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 0);
    }

    @Override
    protected void onDisable() {
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
    }

    private void handleRenderEvent(RenderEvent event) {
        String value = getModuleListSuffix();
        if (value == null || HudScreenVisibility.shouldHide(event.client())) {
            return;
        }
        CompactHudPillRenderer.Layout layout = CompactHudPillRenderer.render(event, "module.cooldowns_hud", panelX, panelY, true, "Cooldown", value);
        // Keeping the position the renderer reports means the next frame starts from it.
        panelX = layout.x();
        panelY = layout.y();
    }

    /** Each cooling item group once, as "name NN%" of the cooldown left; null when nothing cools down. */
    @Override
    public String getModuleListSuffix() {
        class_746 player = class_310.method_1551() == null ? null : class_310.method_1551().field_1724;
        if (!isEnabled() || player == null) {
            return null;
        }
        class_1796 cooldowns = player.method_7357();
        class_1661 inventory = player.method_31548();
        Map<class_2960, String> active = new LinkedHashMap<>();
        // The slot sequence is 0, 1, …, 8, then 40, and then 41 ends the loop: nine hotbar slots
        // plus the offhand.
        for (int slot = 0; slot <= OFFHAND_SLOT; slot = slot == 8 ? OFFHAND_SLOT : slot + 1) {
            class_1799 stack = inventory.method_5438(slot);
            // An empty stack counts as no cooldown and is never asked for a group.
            float progress = stack.method_7960() ? 0.0f : cooldowns.method_7905(stack, 0.0f);
            if (progress > 0.0f) {
                // putIfAbsent keeps the first slot's entry for each group, so two stacks with one
                // cooldown show once, under the first stack's name.
                active.putIfAbsent(cooldowns.method_62836(stack),
                        stack.method_7964().getString() + " " + (int) Math.ceil(progress * 100.0f) + "%");
            }
        }
        // Null makes handleRenderEvent skip drawing the pill.
        return active.isEmpty() ? null : String.join(", ", active.values());
    }
}
