/*
 * Lets a HUD element's color setting be edited in a picker popup drawn while a class_408 screen is
 * open. openForHoveredHud reads the cursor and scales it to framebuffer coordinates. It asks
 * DraggableManager which component lies under the cursor, maps that component id to a module and
 * ColorSetting, then builds and opens a ColorPickerWidget held in activeWidget. The click, scroll
 * and escape handlers forward to that widget, and the render subscription draws it each frame or
 * closes it once the current screen is no longer a class_408. cleanupIfSettled drops the widget
 * once it stops blocking interactions.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.menu.settings.ColorPickerWidget;
import com.vallalor.menu.settings.PopupOpenContext;
import com.vallalor.menu.settings.SettingValueAccessor;
import com.vallalor.module.Modules;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.Setting;
import com.vallalor.ui.draggable.DraggableManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.lwjgl.glfw.GLFW;

/**
 * Shared chat-overlay color picker state for HUD widgets targeted from the chat screen.
 */
@Environment(EnvType.CLIENT)
public final class HudColorPickerController {
    /**
     * This popup context's callback ignores all its arguments; the controller opens and positions
     * the widget directly.
     */
    private static final PopupOpenContext NO_OP_POPUP_CONTEXT = (module, setting, anchorX, anchorY, initialValue) -> {
    };

    private static final HudColorPickerController INSTANCE = new HudColorPickerController();

    /**
     * Null when no picker is open; every public handler checks this first and returns without
     * consuming input.
     */
    private ColorPickerWidget activeWidget;

    private HudColorPickerController() {
        // The singleton registers for render events, with priority -1_000_000, when the class
        // initialises and builds INSTANCE.
        Events.RENDER.subscribe(this::handleRender, -1_000_000);
    }

    public static HudColorPickerController getInstance() {
        return INSTANCE;
    }

    public boolean isBlockingInteractions() {
        return activeWidget != null && activeWidget.isBlockingInteractions();
    }

    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        if (activeWidget == null) {
            return false;
        }

        // The position is read from the window cursor and scaled to framebuffer coordinates. When
        // the client or window is unavailable the values are NaN and the click is left unconsumed.
        double framebufferX = currentFramebufferX();
        double framebufferY = currentFramebufferY();
        if (!Double.isFinite(framebufferX) || !Double.isFinite(framebufferY)) {
            return false;
        }

        boolean consumed = activeWidget.handleOverlayClick(framebufferX, framebufferY, button);
        cleanupIfSettled();
        return consumed;
    }

    public boolean handleMouseScroll(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (activeWidget == null) {
            return false;
        }

        double framebufferX = currentFramebufferX();
        double framebufferY = currentFramebufferY();
        if (!Double.isFinite(framebufferX) || !Double.isFinite(framebufferY)) {
            return false;
        }

        boolean consumed = activeWidget.handleOverlayScroll(framebufferX, framebufferY, horizontalAmount, verticalAmount);
        cleanupIfSettled();
        return consumed;
    }

    public boolean handleEscape() {
        // A blocking widget is asked to close and the key counts as consumed. Its reference is not
        // cleared here but by a later cleanupIfSettled, such as the next render, once it no longer
        // blocks.
        if (activeWidget != null && activeWidget.isBlockingInteractions()) {
            activeWidget.closeOverlay();
            return true;
        }

        cleanupIfSettled();
        return false;
    }

    public boolean openForHoveredHud(double mouseX, double mouseY) {
        double framebufferX = currentFramebufferX();
        double framebufferY = currentFramebufferY();
        if (!Double.isFinite(framebufferX) || !Double.isFinite(framebufferY)) {
            return false;
        }

        DraggableManager draggableManager = DraggableManager.getInstance();
        String hoveredComponentId = draggableManager.findHoveredComponentIdAtFramebuffer((float) framebufferX, (float) framebufferY);
        if (hoveredComponentId == null) {
            return false;
        }

        // Returns without opening when no component is under the cursor or its id has no color
        // target.
        HudColorTarget target = resolveTarget(hoveredComponentId, (float) framebufferX, (float) framebufferY);
        if (target == null) {
            return false;
        }

        ColorPickerWidget widget = new ColorPickerWidget(
            target.module(),
            NO_OP_POPUP_CONTEXT,
            target.setting(),
            SettingValueAccessor.forSetting(target.setting()),
            target.label()
        );
        // The widget is made visible, updated, laid out at the origin with popup scale 1, then
        // opened at the cursor's framebuffer position. It becomes activeWidget only after openAt.
        widget.updateVisibility(true);
        widget.updateState();
        widget.layout(0.0f, 0.0f, 0.0f);
        widget.setPopupLayoutScale(1.0f);
        widget.openAt(framebufferX, framebufferY);
        activeWidget = widget;
        return true;
    }

    public void closeForChatClose() {
        if (activeWidget == null) {
            return;
        }

        activeWidget.closeOverlay();
        cleanupIfSettled();
    }

    private void handleRender(RenderEvent event) {
        if (activeWidget == null) {
            return;
        }

        class_310 client = event.client();
        // Leaving the class_408 screen closes the picker instead of drawing it, so the picker does
        // not carry over to other screens.
        if (!(client.field_1755 instanceof class_408)) {
            activeWidget.closeOverlay();
            cleanupIfSettled();
            return;
        }

        // Hover state is refreshed from the live cursor before drawing, so the popup follows the
        // current pointer position each frame.
        updatePointer();
        activeWidget.renderPopupContents(event.renderer(), 1.0f, 1.0f);
        cleanupIfSettled();
    }

    private void updatePointer() {
        if (activeWidget == null) {
            return;
        }

        double framebufferX = currentFramebufferX();
        double framebufferY = currentFramebufferY();
        if (!Double.isFinite(framebufferX) || !Double.isFinite(framebufferY)) {
            return;
        }

        activeWidget.updateHoverState(framebufferX, framebufferY);
    }

    private void cleanupIfSettled() {
        if (activeWidget != null && !activeWidget.isBlockingInteractions()) {
            activeWidget = null;
        }
    }

    private static HudColorTarget resolveTarget(String hoveredComponentId, float framebufferX, float framebufferY) {
        if (hoveredComponentId == null) {
            return null;
        }

        // The watermark, FPS and CPS ids let their modules choose the setting from the cursor
        // position through resolveChatPickerSetting. The other listed ids use the module's setting
        // named "Color", and unknown ids give null.
        return switch (hoveredComponentId) {
            case "module.watermark" -> watermarkTarget(framebufferX, framebufferY);
            case "module.fps_hud" -> statsHudTarget(framebufferX, framebufferY);
            case "module.cps_hud" -> metricsHudTarget(framebufferX, framebufferY);
            case "module.ping_hud" -> target(PingHUDModule.class);
            case "module.bps_hud" -> target(BpsHUDModule.class);
            case "module.tps_hud" -> target(TpsHUDModule.class);
            case "module.reach_hud" -> target(ReachHUDModule.class);
            case "module.combo_hud" -> target(ComboHUDModule.class);
            case "module.server_hud" -> target(ServerHUDModule.class);
            case "module.target_health_hud" -> target(TargetHealthHUDModule.class);
            case "module.coordinates_hud" -> target(CoordinatesHUDModule.class);
            default -> null;
        };
    }

    /**
     * Returns null when the module is not registered or its "Color" setting is missing or not a
     * ColorSetting. The picker label is the setting's own name.
     */
    private static <T extends com.vallalor.module.Module> HudColorTarget target(Class<T> moduleClass) {
        T module = Modules.get(moduleClass);
        if (module == null) {
            return null;
        }

        Setting<?> setting = module.getSetting("Color");
        if (!(setting instanceof ColorSetting)) {
            return null;
        }

        ColorSetting colorSetting = (ColorSetting) setting;
        return new HudColorTarget(module, colorSetting, colorSetting.getName());
    }

    private static HudColorTarget statsHudTarget(float framebufferX, float framebufferY) {
        FPSHUDModule module = Modules.get(FPSHUDModule.class);
        if (module == null) {
            return null;
        }

        ColorSetting setting = module.resolveChatPickerSetting(framebufferX, framebufferY);
        if (setting == null) {
            return null;
        }

        return new HudColorTarget(module, setting, setting.getName());
    }

    private static HudColorTarget metricsHudTarget(float framebufferX, float framebufferY) {
        CpsHUDModule module = Modules.get(CpsHUDModule.class);
        if (module == null) {
            return null;
        }

        ColorSetting setting = module.resolveChatPickerSetting(framebufferX, framebufferY);
        if (setting == null) {
            return null;
        }

        return new HudColorTarget(module, setting, setting.getName());
    }

    private static HudColorTarget watermarkTarget(float framebufferX, float framebufferY) {
        WatermarkModule module = Modules.get(WatermarkModule.class);
        if (module == null) {
            return null;
        }

        ColorSetting setting = module.resolveChatPickerSetting(framebufferX, framebufferY);
        if (setting == null) {
            return null;
        }

        return new HudColorTarget(module, setting, setting.getName());
    }

    /**
     * X and Y are read in separate GLFW queries. Each returns NaN when the client or its window is
     * absent, so callers can bail out with Double.isFinite.
     */
    private static double currentFramebufferX() {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_22683() == null) {
            return Double.NaN;
        }

        class_1041 window = client.method_22683();
        double[] xPos = new double[1];
        double[] yPos = new double[1];
        GLFW.glfwGetCursorPos(window.method_4490(), xPos, yPos);
        return scaleCoordinate(xPos[0], window.method_4480(), window.method_4489());
    }

    private static double currentFramebufferY() {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_22683() == null) {
            return Double.NaN;
        }

        class_1041 window = client.method_22683();
        double[] xPos = new double[1];
        double[] yPos = new double[1];
        GLFW.glfwGetCursorPos(window.method_4490(), xPos, yPos);
        return scaleCoordinate(yPos[0], window.method_4507(), window.method_4506());
    }

    /**
     * Rescales from a source size to a target size: with source 1280 and target 2560, a cursor at
     * 100 becomes 200. Non-finite input becomes NaN, and a non-positive size returns the value
     * unscaled rather than dividing by zero.
     */
    private static double scaleCoordinate(double value, int source, int target) {
        if (!Double.isFinite(value)) {
            return Double.NaN;
        }
        if (source <= 0 || target <= 0) {
            return value;
        }
        return value * (double) target / source;
    }

    /**
     * Bundles the module, setting and label passed to the ColorPickerWidget constructor.
     */
    @Environment(EnvType.CLIENT)
    private record HudColorTarget(
            com.vallalor.module.Module module,
            ColorSetting setting,
            String label
    ) {
    }
}
