/*
 * Collects the local player's status effects each frame into rows of name and time left, and hands
 * them to CompactHudCardRenderer as one draggable card. onEnable drops any earlier subscription
 * and then subscribes handleRenderEvent to render events at priority 1000; onDisable drops it
 * again. renderSubscription is the only state these methods share. Names get a Roman numeral from
 * the amplifier, and tick counts become minutes and seconds.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.ui.draggable.DraggableManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1293;
import net.minecraft.class_310;

/**
 * Lists the player's active status effects in a draggable card; while it is on, InGameHudPotionBarMixin hides the
 * vanilla effect icons.
 */
@Environment(EnvType.CLIENT)
public final class EffectsModule extends com.vallalor.module.Module {
    private static final String DRAG_HANDLE_ID = "module.effects";
    /**
     * Indexed by amplifier; index 0 ("I") is never read because formatName returns the bare name
     * for amplifier 0.
     */
    private static final String[] ROMAN_LEVELS = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));

    private AutoCloseable renderSubscription;

    public EffectsModule() {
        super(
                "Effects",
                "anomatweaks:icons/module/effects",
                "Shows your active effects with their level and time left in place of the vanilla icons.",
                ModuleCategory.CLIENT,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        // Closing first means a repeated enable never leaves two subscriptions drawing the same
        // card.
        unsubscribe();
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 1000);
    }

    @Override
    protected void onDisable() {
        unsubscribe();
    }

    private void handleRenderEvent(RenderEvent event) {
        class_310 client = event.client();
        // With no player or with the HUD hidden, nothing is drawn at all, not even the edit-mode
        // placeholder.
        if (client.field_1724 == null || HudScreenVisibility.shouldHide(client)) {
            return;
        }
        List<CompactHudCardRenderer.Entry> entries = new ArrayList<>();
        for (class_1293 effect : client.field_1724.method_6026()) {
            // Only effects that pass method_5592 become rows, in the order the player's effect
            // collection yields them.
            if (effect.method_5592()) {
                entries.add(new CompactHudCardRenderer.Entry(formatName(effect), formatDuration(effect)));
            }
        }
        // In HUD edit mode an empty list still shows a row, so the card can be placed.
        if (entries.isEmpty() && DraggableManager.getInstance().isHudEditMode()) {
            // Sample row so the card has a size to drag while no effect is active.
            entries.add(new CompactHudCardRenderer.Entry("Speed II", "1:30"));
        }
        // The entry array is rebuilt every frame, so the card's row count always follows the
        // current effects.
        CompactHudCardRenderer.render(event, DRAG_HANDLE_ID, 12.0F, 160.0F, background.getValue(),
                entries.toArray(CompactHudCardRenderer.Entry[]::new));
    }

    static String formatName(class_1293 effect) {
        String name = effect.method_5579().comp_349().method_5560().getString();
        int amplifier = effect.method_5578();
        // Amplifier 0 is level I, which is shown by the name alone.
        if (amplifier <= 0) {
            return name;
        }
        // Amplifier 1 gives "II" and 9 gives "X"; from 10 the table runs out, so amplifier 10
        // shows the plain number 11.
        return name + " " + (amplifier < ROMAN_LEVELS.length ? ROMAN_LEVELS[amplifier] : String.valueOf(amplifier + 1));
    }

    /** Minutes and seconds left at 20 ticks a second; infinite effects show "∞". */
    static String formatDuration(class_1293 effect) {
        if (effect.method_48559()) {
            return "\u221E";
        }
        // Negative tick counts clamp to zero, and integer division rounds down: 1830 ticks give 91
        // seconds, shown as "1:31", and 19 ticks show "0:00".
        int seconds = Math.max(0, effect.method_5584()) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void unsubscribe() {
        if (renderSubscription == null) {
            return;
        }
        try {
            // A failing close is swallowed, and the field is cleared anyway, so the next enable
            // always subscribes afresh.
            renderSubscription.close();
        } catch (Exception ignored) {
        }
        renderSubscription = null;
    }
}
