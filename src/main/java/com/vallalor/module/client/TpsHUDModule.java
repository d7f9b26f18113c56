/*
 * Draws a compact HUD pill labelled "TPS:" showing the tick rate from MetricsHudTracker, rounded
 * to one decimal. Enabling subscribes a render handler at priority 0, and disabling closes that
 * subscription. Each frame the handler passes a module-level gate, a present player and
 * HudScreenVisibility before rendering. It then keeps the position the pill renderer returns, so a
 * dragged pill stays put. The module is hidden from the module list and click GUI and reports
 * itself unavailable for interaction.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.utils.Color;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class TpsHUDModule extends com.vallalor.module.Module {
    private static final String DRAG_HANDLE_ID = "module.tps_hud";
    private final ColorSetting color = addSetting(new ColorSetting("Color", ColorSetting.ColorValue.fromRgba(Color.getRGB(0xF7FAFC, 0.96f))));
    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));

    private AutoCloseable renderSubscription;
    private float panelX = 12.0f;
    private float panelY = 238.0f;

    public TpsHUDModule() {
        super(
            "TPS HUD",
            "anomatweaks:icons/module/target_hud",
            "Shows the current server tick rate reported to the client.",
            ModuleCategory.CLIENT,
            new KeyBinding(GLFW.GLFW_KEY_UNKNOWN)
        );
        // Runs during construction, so the tracker's setup has been requested before any frame
        // asks it for a TPS value.
        MetricsHudTracker.ensureInitialized();
    }

    @Override
    public boolean isVisibleInModuleList() {
        return false;
    }

    @Override
    public boolean isVisibleInClickGui() {
        return false;
    }

    @Override
    public boolean isAvailableForInteraction() {
        return false;
    }

    @Override
    protected void onEnable() {
        // Closing any earlier subscription first means repeated enables leave a single handler
        // registered.
        unsubscribe();
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 0);
    }

    @Override
    protected void onDisable() {
        unsubscribe();
    }

    private void handleRenderEvent(RenderEvent event) {
        if (isLegacyModuleDisabled()) {
            return;
        }

        Objects.requireNonNull(event, "event");
        class_310 client = class_310.method_1551();
        // Nothing is drawn for a frame while client.field_1724 is null.
        if (client.field_1724 == null) {
            return;
        }
        if (HudScreenVisibility.shouldHide(client)) {
            return;
        }

        CompactHudPillRenderer.Layout layout = CompactHudPillRenderer.render(
            event,
            DRAG_HANDLE_ID,
            panelX,
            panelY,
            background.getValue(),
            "TPS:",
            MetricsHudTracker.formatOneDecimal(MetricsHudTracker.getTps(client)),
            resolveAccentColor(),
            0.0f
        );
        // The layout returned by the pill renderer may carry a dragged position; storing it makes
        // the next frame start from there.
        panelX = layout.x();
        panelY = layout.y();
    }

    private int resolveAccentColor() {
        ColorSetting.ColorValue value = color.getValue();
        // A null value falls back to the setting's default, so a cleared colour still resolves to
        // a usable RGBA int.
        if (value == null) {
            value = color.getDefaultValue();
        }
        return value.toRgba();
    }

    private boolean isLegacyModuleDisabled() {
        return true;
    }

    private void unsubscribe() {
        if (renderSubscription == null) {
            return;
        }

        // Close failures are swallowed and the field is still cleared, so disabling completes and
        // a later enable can subscribe afresh.
        try {
            renderSubscription.close();
        } catch (Exception ignored) {
        }
        renderSubscription = null;
    }

}
