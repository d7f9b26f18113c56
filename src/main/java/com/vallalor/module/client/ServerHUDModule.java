/*
 * A module for a server-label pill that is kept out of the module list and the click GUI and
 * reports itself unavailable for interaction. Its constructor initialises MetricsHudTracker, and
 * enabling subscribes handleRenderEvent to Events.RENDER. Once past its gate and the field_1724
 * and visibility checks, the handler delegates all layout and drawing to CompactHudPillRenderer,
 * using the label from MetricsHudTracker.getServerLabel. The position the renderer returns is kept
 * in panelX/panelY.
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

@Environment(EnvType.CLIENT)
public final class ServerHUDModule extends com.vallalor.module.Module {
    private static final String DRAG_HANDLE_ID = "module.server_hud";

    private final ColorSetting color = addSetting(new ColorSetting(
        "Color",
        ColorSetting.ColorValue.fromRgba(Color.getRGB(0xF7FAFC, 0.96f))
    ));
    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));

    private AutoCloseable renderSubscription;
    private float panelX = 12.0f;
    private float panelY = 276.0f;

    public ServerHUDModule() {
        super(
            "Server HUD",
            "anomatweaks:icons/module/target_hud",
            "Shows the current server address or singleplayer.",
            ModuleCategory.CLIENT,
            new KeyBinding(-1)
        );
        // Runs at construction, whether or not the module is ever enabled.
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
        unsubscribe();
        // Unlike the other HUD modules here, this handler is registered with priority value 0.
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
        if (client.field_1724 == null) {
            return;
        }
        if (HudScreenVisibility.shouldHide(client)) {
            return;
        }

        // CompactHudPillRenderer takes the current position and returns a layout; writing its x
        // and y back lets a dragged position carry over to the next frame.
        CompactHudPillRenderer.Layout layout = CompactHudPillRenderer.render(
            event,
            DRAG_HANDLE_ID,
            panelX,
            panelY,
            background.getValue(),
            "",
            MetricsHudTracker.getServerLabel(client),
            resolveAccentColor(),
            0.0f
        );
        panelX = layout.x();
        panelY = layout.y();
    }

    /**
     * Falls back to the setting's default when no value is set.
     */
    private int resolveAccentColor() {
        ColorSetting.ColorValue value = color.getValue();
        if (value == null) {
            value = color.getDefaultValue();
        }
        return value.toRgba();
    }

    /**
     * Close errors are ignored and the handle is always cleared, so enable and disable can repeat.
     */
    private void unsubscribe() {
        if (renderSubscription == null) {
            return;
        }
        try {
            renderSubscription.close();
        } catch (Exception ignored) {
        }
        renderSubscription = null;
    }

    // Rendering of this module is switched off; the handler always returns early.
    private boolean isLegacyModuleDisabled() {
        return true;
    }
}
