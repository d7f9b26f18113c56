/*
 * Shows and hides a menu overlay, draws it each frame and routes keyboard, mouse, scroll,
 * character and file-drop input to it while it is open. Nothing happens until
 * registerEventHandlers has subscribed the handlers to the event buses. The volatile menuOpen
 * flag, the visibility and blur animators in ANIMATIONS, and PANEL_COMPONENT are shared by every
 * path. Opening and closing go through setMenuOpen, which retargets the animators and notifies the
 * panel, the bind popup and INPUT_CONTROLLER. Input goes first to the bind popup and the colour
 * picker, then to the panel, and an event the menu consumes is cancelled. Mouse positions are
 * converted from window to framebuffer coordinates and then through the inverse of the drawing
 * scale, so hits line up with what was drawn.
 */
package com.vallalor.menu;

import com.vallalor.event.Events;
import com.vallalor.event.input.CharTypedEvent;
import com.vallalor.event.input.CursorLockEvent;
import com.vallalor.event.input.KeyInputEvent;
import com.vallalor.event.input.MouseButtonEvent;
import com.vallalor.event.input.MouseScrollEvent;
import com.vallalor.event.input.MouseUpdateEvent;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.menu.bind.BindPopupController;
import com.vallalor.menu.settings.ColorPickerPopupManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.bind.BindingMode;
import com.vallalor.module.client.HudScreenVisibility;
import com.vallalor.module.client.MenuSettingsModule;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.ui.draggable.DraggableManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_315;

import org.lwjgl.glfw.GLFW;

/**
 * Central coordinator for the custom Vallalor menu overlay. Handles visibility state, rendering, and input routing.
 */
@Environment(EnvType.CLIENT)
public final class MenuManager {

        /**
         * PRESERVE_VIEW makes a close call PANEL_COMPONENT.handleMenuHidden and RESET_VIEW makes
         * it call handleMenuClosed. Closing by toggling the binding or releasing a hold binding
         * preserves the view, while Escape and the public setMenuOpen reset it.
         */
        @Environment(EnvType.CLIENT)
        private static enum CloseBehavior {PRESERVE_VIEW, RESET_VIEW}

        private static final MenuInputController INPUT_CONTROLLER = new MenuInputController();
        private static final PanelComponent PANEL_COMPONENT = new PanelComponent();
        private static final MenuAnimations ANIMATIONS = MenuAnimations.getInstance();

        private static final float MAX_BLUR_STRENGTH = 25f;
        /**
         * Below this visibility the overlay is not drawn, and below this blur factor no blur is
         * prepared.
         */
        private static final float MIN_RENDER_ALPHA = 0.001f;
        /**
         * This is the scale multiplier at zero visibility. It rises linearly to 1 as the menu
         * opens, so a visibility of 0.5 gives 0.86 + 0.14 * 0.5 = 0.93.
         */
        private static final float ANIMATION_MIN_SCALE_RATIO = 0.86f;
        /**
         * A scale within this distance of 1 is treated as exactly 1, so render skips pushScale and
         * applyInverseScale returns the coordinates unchanged.
         */
        private static final float SCALE_EPSILON = 0.0001f;

    private static final Object EVENT_REGISTRATION_LOCK = new Object();
    private static volatile boolean menuOpen = false;
    /**
     * Being volatile lets the unsynchronized first check in registerEventHandlers see a write made
     * under the lock by another thread.
     */
    private static volatile boolean eventsRegistered = false;

    private MenuManager() {
    }

    public static boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Returns true when the menu overlay should render, either because it is open or still animating closed.
     */
    public static boolean shouldRender() {
        // After closing, menuOpen is already false, but drawing continues until the visibility
        // animator settles so the fade-out can play.
        return menuOpen || !ANIMATIONS.menuVisibilityAnimator().isSettled();
    }

    /**
     * Goes through resolveCurrentScale, the same path render and the mouse mapping use, so callers
     * get the scale that is actually drawn.
     */
    public static float getCurrentLayoutScale() {
        MenuSettingsModule animationModule = MenuSettingsModule.getInstanceIfAvailable();
        float visibilityProgress = clamp01(ANIMATIONS.menuVisibilityAnimator().getValue());
        return resolveCurrentScale(visibilityProgress, animationModule);
    }

    /**
     * HUD edit mode forces full opacity. Otherwise the HUD fades in as the menu fades out, scaled
     * by the screen alpha: a menu visibility of 0.25 and a screen alpha of 0.8 give 0.75 * 0.8 =
     * 0.6.
     */
    public static float getHudVisibilityAlpha() {
        if (DraggableManager.getInstance().isHudEditMode()) {
            return 1f;
        }
        float menuAlpha = 1f - clamp01(ANIMATIONS.menuVisibilityAnimator().getValue());
        float screenAlpha = HudScreenVisibility.getHudVisibilityAlpha(class_310.method_1551());
        return clamp01(menuAlpha * screenAlpha);
    }

    public static void registerEventHandlers() {
        if (eventsRegistered) {
            return;
        }
        // Double-checked locking ensures that concurrent callers subscribe the handlers only once.
        synchronized (EVENT_REGISTRATION_LOCK) {
            if (eventsRegistered) {
                return;
            }

            // All seven subscriptions use the same priority value.
            Events.RENDER.subscribe(MenuManager::handleRenderEvent, 1000000);
            Events.KEY_INPUT.subscribe(MenuManager::handleKeyInputEvent, 1000000);
            Events.CHAR_TYPED.subscribe(MenuManager::handleCharTypedEvent, 1000000);
            Events.MOUSE_BUTTON.subscribe(MenuManager::handleMouseButtonEvent, 1000000);
            Events.MOUSE_SCROLL.subscribe(MenuManager::handleMouseScrollEvent, 1000000);
            Events.CURSOR_LOCK.subscribe(MenuManager::handleCursorLockEvent, 1000000);
            Events.MOUSE_UPDATE.subscribe(MenuManager::handleMouseUpdateEvent, 1000000);
            eventsRegistered = true;
        }
    }

    /**
     * Repeat actions are ignored and events from another window are rejected. Any key other than
     * an Escape press goes on to the menu binding check.
     */
    private static boolean handleKeyEvent(long windowHandle, int key, int action) {
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_RELEASE) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_22683() == null || client.method_22683().method_4490() != windowHandle) {
            return false;
        }

        if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS && menuOpen) {
            setMenuOpen(false, CloseBehavior.RESET_VIEW);
            return true;
        }

        return handleMenuBindingEvent(windowHandle, key, action);
    }

    /**
     * inputCode is a key code or a mouse button code, because the mouse button handler calls this
     * too. Without a module or binding, right shift in toggle mode is used.
     */
    private static boolean handleMenuBindingEvent(long windowHandle, int inputCode, int action) {
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_RELEASE) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_22683() == null || client.method_22683().method_4490() != windowHandle) {
            return false;
        }

        MenuSettingsModule module = MenuSettingsModule.getInstanceIfAvailable();
        KeyBinding binding = module == null ? null : module.getKeyBinding();
        int menuKey = binding == null ? GLFW.GLFW_KEY_RIGHT_SHIFT : binding.getKeyCode();

        // -1 marks an unbound key
        if (menuKey == -1) {
            return false;
        }
        // Both press and release of the bound code return true, so in toggle mode the release is
        // cancelled as well.
        if (inputCode != menuKey) {
            return false;
        }

        BindingMode mode = binding == null ? BindingMode.TOGGLE : binding.getMode();
        if (action == GLFW.GLFW_PRESS) {
            if (mode == BindingMode.HOLD) {
                setMenuOpen(true);
            } else {
                // When open, this closes and keeps the view. When closed, it opens, and RESET_VIEW
                // has no effect because closeBehavior is read only when closing.
                setMenuOpen(!menuOpen, menuOpen ? CloseBehavior.PRESERVE_VIEW : CloseBehavior.RESET_VIEW);
            }
        } else if (mode == BindingMode.HOLD) {
            // A hold binding closes on release and keeps the current view.
            setMenuOpen(false, CloseBehavior.PRESERVE_VIEW);
        }

        return true;
    }

    /**
     * The popups get the first chance at the click, the bind popup before the colour picker. The
     * panel's return value is ignored, so a left, right or middle click is always consumed while
     * the menu is open, and other buttons pass through.
     */
    private static boolean handleMouseClick(double mouseX, double mouseY, int button) {
        if (!menuOpen) {
            return false;
        }

        double[] adjustedCoordinates = mapToLayoutCoordinates(mouseX, mouseY);

        if (BindPopupController.getInstance().handleMouseClick(adjustedCoordinates[0], adjustedCoordinates[1], button)) {
            return true;
        }

        if (ColorPickerPopupManager.getInstance().handleMouseClick(adjustedCoordinates[0], adjustedCoordinates[1], button)) {
            return true;
        }

        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT
                || button == GLFW.GLFW_MOUSE_BUTTON_RIGHT
                || button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            PANEL_COMPONENT.handleMouseClick(adjustedCoordinates[0], adjustedCoordinates[1], button);
            return true;
        }

        return false;
    }

    /**
     * The popups see the scroll before the zero-delta check, so they receive even tiny deltas.
     */
    private static boolean handleMouseScroll(long windowHandle, double cursorX, double cursorY, double horizontal, double vertical) {
        if (!menuOpen) {
            return false;
        }

        double[] adjustedCoordinates = mapToLayoutCoordinates(cursorX, cursorY);

        if (BindPopupController.getInstance().handleMouseScroll(adjustedCoordinates[0], adjustedCoordinates[1], horizontal, vertical)) {
            return true;
        }

        if (ColorPickerPopupManager.getInstance().handleMouseScroll(adjustedCoordinates[0], adjustedCoordinates[1], horizontal, vertical)) {
            return true;
        }

        // A scroll of effectively zero is still consumed, so it never reaches the game while the
        // menu is open.
        if (Math.abs(horizontal) <= 0.0001 && Math.abs(vertical) <= 0.0001) {
            return true;
        }

        class_310 client = class_310.method_1551();
        // Without a window the scroll is swallowed. A scroll from a different window is passed
        // back with false instead.
        if (client == null || client.method_22683() == null) {
            return true;
        }
        if (client.method_22683().method_4490() != windowHandle) {
            return false;
        }

        DraggableManager draggableManager = DraggableManager.getInstance();
        // HUD edit scrolling receives the raw window coordinates, not the layout-mapped ones.
        if (draggableManager.handleHudEditScroll(windowHandle, cursorX, cursorY, vertical)) {
            return true;
        }

        PANEL_COMPONENT.handleMouseScroll(adjustedCoordinates[0], adjustedCoordinates[1], horizontal, vertical);
        return true;
    }

    /** Files dropped on the window at a cursor position (window coordinates) while the menu is open. */
    public static boolean handleFileDrop(double cursorX, double cursorY, List<Path> paths) {
        if (!menuOpen) {
            return false;
        }

        double[] adjustedCoordinates = mapToLayoutCoordinates(cursorX, cursorY);
        return PANEL_COMPONENT.handleFileDrop(adjustedCoordinates[0], adjustedCoordinates[1], paths);
    }

    /**
     * Drawing order is panel, colour picker, then bind popup, so later popups appear on top,
     * matching the order in which input is offered to them.
     */
    public static void render(Renderer2D renderer, FontObject font, int viewportWidth, int viewportHeight) {
        if (!shouldRender()) {
            return;
        }
        if (viewportWidth <= 0 || viewportHeight <= 0) {
            return;
        }

        float visibilityProgress = clamp01(ANIMATIONS.menuVisibilityAnimator().getValue());
        // Once the menu is closed and faded to near zero, drawing stops even if the animator has
        // not fully settled.
        if (!menuOpen && visibilityProgress <= MIN_RENDER_ALPHA) {
            return;
        }

        MenuSettingsModule animationModule = MenuSettingsModule.getInstanceIfAvailable();
        boolean fadeEnabled = animationModule == null || animationModule.isOpeningAnimationEnabled(MenuSettingsModule.AnimationTrack.FADE);
        boolean blurEnabled = animationModule == null || animationModule.isMenuBlurEnabled();
        float renderAlpha = fadeEnabled ? visibilityProgress : 1f;
        // With fade disabled renderAlpha is 1, so this return only applies to a fade that is
        // nearly invisible.
        if (renderAlpha <= MIN_RENDER_ALPHA && fadeEnabled) {
            return;
        }

        // Blur off gives 0. Blur on without fade gives full blur at once. Otherwise the factor
        // follows the blur animator.
        float blurFactor = blurEnabled
                ? (fadeEnabled ? clamp01(ANIMATIONS.menuBlurAnimator().getValue()) : 1f)
                : 0f;

        float effectiveScale = resolveCurrentScale(visibilityProgress, animationModule);

        // The null checks come after the early returns, so a null renderer or font only throws on
        // a frame that would actually draw.
        Objects.requireNonNull(renderer, "renderer");
        Objects.requireNonNull(font, "font");

        // glfwGetCursorPos writes into these one-element arrays. Without a window the cursor stays
        // at 0,0.
        double[] cursorX = new double[1];
        double[] cursorY = new double[1];
            class_310 client = class_310.method_1551();
            if (client != null && client.method_22683() != null) {
                long windowHandle = client.method_22683().method_4490();
                GLFW.glfwGetCursorPos(windowHandle, cursorX, cursorY);
                // Window coordinates are rescaled to framebuffer pixels, the space the viewport
                // size is measured in.
                cursorX[0] = toFramebufferCoordinate(cursorX[0], client.method_22683().method_4480(), viewportWidth);
                cursorY[0] = toFramebufferCoordinate(cursorY[0], client.method_22683().method_4507(), viewportHeight);
            }

        if (blurFactor > MIN_RENDER_ALPHA) {
            renderer.prepareBlur(MAX_BLUR_STRENGTH * blurFactor);
        }

        // Each push has a matching pop in a finally block. popTransform runs only when pushScale
        // ran, so an exception while drawing cannot leave the renderer's stack unbalanced.
        renderer.pushAlpha(renderAlpha);
        try {
            boolean appliedScale = false;
            if (Math.abs(effectiveScale - 1f) > SCALE_EPSILON) {
                renderer.pushScale(effectiveScale, viewportWidth * 0.5f, viewportHeight * 0.5f);
                appliedScale = true;
            }
            try {
                double[] layoutCoordinates = applyInverseScale(cursorX[0], cursorY[0], effectiveScale, viewportWidth, viewportHeight);
                BindPopupController.getInstance().updateCursor(layoutCoordinates[0], layoutCoordinates[1]);
                PANEL_COMPONENT.render(renderer, font, viewportWidth, viewportHeight, visibilityProgress, menuOpen, blurFactor, effectiveScale, layoutCoordinates[0], layoutCoordinates[1]);
                ColorPickerPopupManager.getInstance().render(renderer);
                BindPopupController.getInstance().render(renderer, font, viewportWidth, viewportHeight, blurFactor);
            } finally {
                if (appliedScale) {
                    renderer.popTransform();
                }
            }
        } finally {
            // This runs on every drawn frame, including frames where prepareBlur was skipped.
            renderer.invalidateScreenBlur();
            renderer.popAlpha();
        }
    }

    private static void handleRenderEvent(RenderEvent event) {
        render(event.renderer(), event.defaultFont(), event.viewportWidth(), event.viewportHeight());
    }

    private static void handleKeyInputEvent(KeyInputEvent event) {
        // A key the bind popup takes is cancelled. The seven key mappings are also cleared so keys
        // held before the capture do not stay pressed.
        if (BindPopupController.getInstance().handleKeyEvent(event.key(), event.scancode(), event.action(), event.modifiers())) {
            class_310 client = class_310.method_1551();
            releaseMovementKeys(client);
            event.cancel();
            return;
        }

        if (menuOpen && event.key() == GLFW.GLFW_KEY_ESCAPE && event.action() == GLFW.GLFW_PRESS) {
            // The panel may consume Escape itself. Only if it declines does the next check close
            // the menu with a reset view.
            if (PANEL_COMPONENT.handleEscape()) {
                releaseMovementKeys(class_310.method_1551());
                event.cancel();
                return;
            }
        }

        if (menuOpen && event.key() == GLFW.GLFW_KEY_ESCAPE && event.action() == GLFW.GLFW_PRESS) {
            setMenuOpen(false, CloseBehavior.RESET_VIEW);
            event.cancel();
            return;
        }

        if (menuOpen) {
            boolean consumed = PANEL_COMPONENT.handleKeyInput(event.key(), event.scancode(), event.action(), event.modifiers());
            // While the panel captures the keyboard, even keys it did not consume are cancelled,
            // so typing never reaches the other bindings.
            if (consumed || PANEL_COMPONENT.isKeyboardCaptured()) {
                releaseMovementKeys(class_310.method_1551());
                event.cancel();
                return;
            }
        }

        // This check also runs while the menu is closed, which is how the menu binding opens it.
        if (handleKeyEvent(event.window(), event.key(), event.action())) {
            event.cancel();
            return;
        }

        // Even an unconsumed key is cancelled while the menu is open if it matches
        // options.field_1890 or options.field_1845.
        if (menuOpen && shouldBlockChatOpen(event.key(), event.scancode(), event.action())) {
            event.cancel();
        }
    }

    private static void handleCharTypedEvent(CharTypedEvent event) {
        if (!menuOpen) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Characters from a window other than the one returned by method_22683 are left alone.
        if (client == null || client.method_22683() == null || client.method_22683().method_4490() != event.window()) {
            return;
        }

        if (PANEL_COMPONENT.handleCharTyped(event.codePoint(), event.modifiers())) {
            event.cancel();
        }
    }

    private static void handleMouseButtonEvent(MouseButtonEvent event) {
        // The binding check comes first so a mouse button can be bound to the menu. Apart from
        // that, only presses are routed to clicks.
        if (handleMenuBindingEvent(event.window(), event.button(), event.action())) {
            event.cancel();
            return;
        }

        if (!event.isPress()) {
            return;
        }

        if (handleMouseClick(event.cursorX(), event.cursorY(), event.button())) {
            event.cancel();
        }
    }

    private static void handleMouseScrollEvent(MouseScrollEvent event) {
        if (handleMouseScroll(event.window(), event.cursorX(), event.cursorY(), event.horizontal(), event.vertical())) {
            event.cancel();
        }
    }

    /**
     * While the menu is open, cursor-lock requests are cancelled so the cursor stays free over the
     * overlay.
     */
    private static void handleCursorLockEvent(CursorLockEvent event) {
        if (menuOpen) {
            event.cancel();
        }
    }

    /**
     * The bind popup gets the update first. While the menu is open, every remaining mouse update
     * is cancelled.
     */
    private static void handleMouseUpdateEvent(MouseUpdateEvent event) {
        if (BindPopupController.getInstance().handleMouseUpdateEvent(event)) {
            event.cancel();
            return;
        }

        if (menuOpen) {
            event.cancel();
        }
    }

    private static boolean shouldBlockChatOpen(int key, int scancode, int action) {
        if (!menuOpen || action != GLFW.GLFW_PRESS) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return false;
        }

        class_315 options = client.field_1690;
        // The modifiers are passed as 0 whatever was held, so the match ignores modifier state.
        class_11908 input = new class_11908(key, scancode, 0);
        return options != null && (options.field_1890.method_1417(input) || options.field_1845.method_1417(input));
    }

    /**
     * Closing through this public entry always resets the panel view.
     */
    public static void setMenuOpen(boolean open) {
        setMenuOpen(open, CloseBehavior.RESET_VIEW);
    }

    private static void setMenuOpen(boolean open, CloseBehavior closeBehavior) {
        // Setting the current state again does nothing, so animations and the input controller are
        // not restarted.
        if (menuOpen == open) {
            return;
        }
        menuOpen = open;
        float target = open ? 1f : 0f;
        MenuSettingsModule animationModule = MenuSettingsModule.getInstanceIfAvailable();
        boolean allAnimationsDisabled = areAllOpeningAnimationsDisabled(animationModule);
        boolean fadeEnabled = animationModule == null || animationModule.isOpeningAnimationEnabled(MenuSettingsModule.AnimationTrack.FADE);
        // With every track disabled, both animators jump straight to the target. With fade alone
        // disabled, visibility still animates and drives the scale, while blur jumps.
        if (allAnimationsDisabled) {
            ANIMATIONS.menuVisibilityAnimator().snapTo(target);
            ANIMATIONS.menuBlurAnimator().snapTo(target);
        } else {
            ANIMATIONS.menuVisibilityAnimator().setTarget(target);
            if (fadeEnabled) {
                ANIMATIONS.menuBlurAnimator().setTarget(target);
            } else {
                ANIMATIONS.menuBlurAnimator().snapTo(target);
            }
        }
        if (open) {
            ANIMATIONS.handleMenuOpened();
            PANEL_COMPONENT.handleMenuOpened();
        } else {
            ANIMATIONS.handleMenuClosed();
            if (closeBehavior == CloseBehavior.PRESERVE_VIEW) {
                PANEL_COMPONENT.handleMenuHidden();
            } else {
                PANEL_COMPONENT.handleMenuClosed();
            }
            // Any open bind popup is dismissed without its own animation when the menu closes.
            BindPopupController.getInstance().closeImmediately();
        }

        class_310 client = class_310.method_1551();
        if (open) {
            // The seven key mappings are cleared before INPUT_CONTROLLER takes over, so keys held
            // at the moment of opening do not stay pressed.
            releaseMovementKeys(client);
            INPUT_CONTROLLER.handleMenuOpening(client);
        } else {
            INPUT_CONTROLLER.handleMenuClosing(client);
        }
    }

    /**
     * A missing module returns false, which matches the other null defaults in this class that
     * treat animations as enabled.
     */
    private static boolean areAllOpeningAnimationsDisabled(MenuSettingsModule animationModule) {
        if (animationModule == null) {
            return false;
        }

        for (MenuSettingsModule.AnimationTrack track : MenuSettingsModule.AnimationTrack.values()) {
            if (animationModule.isOpeningAnimationEnabled(track)) {
                return false;
            }
        }

        return true;
    }

    public static void ensureCursorVisible() {
        if (menuOpen) {
            INPUT_CONTROLLER.ensureCursorVisible(class_310.method_1551());
        }
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    private static float clamp01(float value) {
        if (value <= 0f) {
            return 0f;
        }
        if (value >= 1f) {
            return 1f;
        }
        return value;
    }

    private static void releaseMovementKeys(class_310 client) {
        if (client == null || client.field_1690 == null) {
            return;
        }
        // method_23481(false) is called on seven key mappings of field_1690, and handlers call
        // this before cancelling input the menu takes.
        client.field_1690.field_1894.method_23481(false);
        client.field_1690.field_1881.method_23481(false);
        client.field_1690.field_1913.method_23481(false);
        client.field_1690.field_1849.method_23481(false);
        client.field_1690.field_1903.method_23481(false);
        client.field_1690.field_1867.method_23481(false);
        client.field_1690.field_1832.method_23481(false);
    }

    /**
     * Without a window or with an empty framebuffer, the raw coordinates are returned. Example:
     * window width 1280 and framebuffer width 2560 turn x = 100 into 200 before the inverse scale
     * is applied.
     */
    private static double[] mapToLayoutCoordinates(double mouseX, double mouseY) {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_22683() == null) {
            return new double[]{mouseX, mouseY};
        }

        int viewportWidth = client.method_22683().method_4489();
        int viewportHeight = client.method_22683().method_4506();
        if (viewportWidth <= 0 || viewportHeight <= 0) {
            return new double[]{mouseX, mouseY};
        }

        mouseX = toFramebufferCoordinate(mouseX, client.method_22683().method_4480(), viewportWidth);
        mouseY = toFramebufferCoordinate(mouseY, client.method_22683().method_4507(), viewportHeight);

        float visibilityProgress = clamp01(ANIMATIONS.menuVisibilityAnimator().getValue());
        MenuSettingsModule animationModule = MenuSettingsModule.getInstanceIfAvailable();
        float effectiveScale = resolveCurrentScale(visibilityProgress, animationModule);
        return applyInverseScale(mouseX, mouseY, effectiveScale, viewportWidth, viewportHeight);
    }

    /**
     * This undoes a scale about the viewport centre. With centre 960 and scale 0.5, mouse x 1200
     * maps to 960 + 240 / 0.5 = 1440, and drawing 1440 at 0.5 lands back at 1200.
     */
    private static double[] applyInverseScale(double mouseX, double mouseY, float scale, int viewportWidth, int viewportHeight) {
        if (Math.abs(scale - 1f) <= SCALE_EPSILON) {
            return new double[]{mouseX, mouseY};
        }
        double centerX = viewportWidth * 0.5;
        double centerY = viewportHeight * 0.5;
        double adjustedX = centerX + (mouseX - centerX) / scale;
        double adjustedY = centerY + (mouseY - centerY) / scale;
        return new double[]{adjustedX, adjustedY};
    }

    /**
     * Non-finite coordinates and non-positive sizes pass through unchanged, so a bad size never
     * causes a division by zero.
     */
    private static double toFramebufferCoordinate(double cursorCoordinate, int windowDimension, int framebufferDimension) {
        if (!Double.isFinite(cursorCoordinate)) {
            return cursorCoordinate;
        }
        if (windowDimension <= 0 || framebufferDimension <= 0) {
            return cursorCoordinate;
        }
        return cursorCoordinate * ((double) framebufferDimension / (double) windowDimension);
    }

    /**
     * The configured scale is smoothed by animateMenuScale, and forceSnap is true whenever the
     * menu is closed. When the scale track is enabled, it is then multiplied by the opening
     * multiplier: a configured 1.0 at visibility 0.5 gives 0.93.
     */
    private static float resolveCurrentScale(float visibilityProgress, MenuSettingsModule animationModule) {
        float configuredScale = resolveConfiguredScale(animationModule);
        boolean forceSnap = !menuOpen;
        float smoothedScale = ANIMATIONS.animateMenuScale(configuredScale, forceSnap);
        if (!isScaleAnimationEnabled(animationModule)) {
            return smoothedScale;
        }
        return smoothedScale * computeAnimatedScaleMultiplier(visibilityProgress);
    }

    private static float resolveConfiguredScale(MenuSettingsModule animationModule) {
        if (animationModule == null) {
            return 1f;
        }
        // Without a module the configured scale is 1.
        return (float) animationModule.getMenuScaleValue();
    }

    private static boolean isScaleAnimationEnabled(MenuSettingsModule animationModule) {
        return animationModule == null || animationModule.isOpeningAnimationEnabled(MenuSettingsModule.AnimationTrack.SCALE);
    }

    /**
     * This interpolates linearly from 0.86 to 1, so a visibility of 0.25 gives 0.86 + 0.14 * 0.25
     * = 0.895. Values at or beyond the ends are pinned to those ends.
     */
    private static float computeAnimatedScaleMultiplier(float visibilityProgress) {
        if (visibilityProgress <= 0f) {
            return ANIMATION_MIN_SCALE_RATIO;
        }
        if (visibilityProgress >= 1f) {
            return 1f;
        }
        return ANIMATION_MIN_SCALE_RATIO + (1f - ANIMATION_MIN_SCALE_RATIO) * visibilityProgress;
    }
}
