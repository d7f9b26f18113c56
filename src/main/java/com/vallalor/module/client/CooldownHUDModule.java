/*
 * Draws a HUD card listing each item cooldown still running, with its seconds left. Enabling
 * subscribes handleRenderEvent to RENDER, and disabling drops that subscription. Each frame the
 * handler reads the player's cooldown entries through an accessor and turns each running entry
 * into a display name and a time. It then passes them to CompactHudCardRenderer together with the
 * drag handle id and the background switch. In HUD edit mode with nothing on cooldown, a sample
 * row keeps the card visible.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.mixin.ItemCooldownManagerAccessor;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.ui.draggable.DraggableManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1796;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Lists the items on cooldown (ender pearls, chorus fruit, shields and the like) with the seconds left.
 */
@Environment(EnvType.CLIENT)
public final class CooldownHUDModule extends com.vallalor.module.Module {
    /**
     * This id is passed to CompactHudCardRenderer for every frame of this card; changing it makes
     * the card a different draggable.
     */
    private static final String DRAG_HANDLE_ID = "module.cooldown_hud";

    /**
     * Read on every frame, so switching it takes effect on the next render.
     */
    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));

    private AutoCloseable renderSubscription;

    public CooldownHUDModule() {
        super(
                "Cooldown HUD",
                "anomatweaks:icons/module/effects",
                "Shows the items on cooldown and the seconds left.",
                ModuleCategory.CLIENT,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        // Any earlier subscription is closed first, so a repeated enable never leaves two handlers
        // drawing the card.
        unsubscribe();
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 1000);
    }

    @Override
    protected void onDisable() {
        unsubscribe();
    }

    private void handleRenderEvent(RenderEvent event) {
        class_310 client = event.client();
        if (client.field_1724 == null || HudScreenVisibility.shouldHide(client)) {
            return;
        }
        ItemCooldownManagerAccessor cooldowns = (ItemCooldownManagerAccessor) client.field_1724.method_7357();
        // The current tick plus the frame's partial tick, so the countdown moves between ticks.
        // Entries hold their end on this same tick clock.
        float now = cooldowns.anoma$getTick() + client.method_61966().method_60637(false);
        List<CompactHudCardRenderer.Entry> entries = new ArrayList<>();
        for (Map.Entry<class_2960, Object> cooldown : cooldowns.anoma$getEntries().entrySet()) {
            // Only entries of the expected record type whose end still lies ahead are listed;
            // expired entries still in the map are skipped.
            if (cooldown.getValue() instanceof class_1796.class_1797 entry && entry.comp_3084() > now) {
                // Seconds left are the ticks left divided by 20, printed with one decimal and a
                // dot in any locale. For example, an end of 140 at now 124.5 gives 15.5 / 20 =
                // 0.775, shown as 0.8s.
                entries.add(new CompactHudCardRenderer.Entry(displayName(cooldown.getKey()),
                        String.format(Locale.US, "%.1fs", (entry.comp_3084() - now) / 20.0F)));
            }
        }
        // The sample row appears only in edit mode and only when the list is empty, so the card
        // can be placed even when nothing is cooling down.
        if (entries.isEmpty() && DraggableManager.getInstance().isHudEditMode()) {
            entries.add(new CompactHudCardRenderer.Entry("Ender Pearl", "0.8s"));
        }
        CompactHudCardRenderer.render(event, DRAG_HANDLE_ID, 12.0F, 220.0F, background.getValue(),
                entries.toArray(CompactHudCardRenderer.Entry[]::new));
    }

    /** "minecraft:ender_pearl" reads "Ender Pearl". */
    private static String displayName(class_2960 group) {
        StringBuilder name = new StringBuilder();
        // Splits on underscores and slashes and capitalises the first letter of each piece. Empty
        // pieces from doubled separators are skipped, so "a__b" gives "A B".
        for (String word : group.method_12832().split("[_/]")) {
            if (!word.isEmpty()) {
                name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return name.toString();
    }

    private void unsubscribe() {
        if (renderSubscription == null) {
            return;
        }
        // A failure to close is ignored and the field is cleared anyway, so a later enable always
        // starts without a subscription.
        try {
            renderSubscription.close();
        } catch (Exception ignored) {
        }
        renderSubscription = null;
    }
}
