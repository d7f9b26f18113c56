/*
 * Defines the contract for one settings row and the helpers its implementations share. The panel
 * calls the abstract methods every frame, while the default methods give a row with no popup,
 * keyboard focus, scrolling or file drop a no-op that returns false. WidgetSupport holds the
 * shared row look, spring animators eased by smooth step, text trimming and mouse polling.
 * Presence turns a visibility flag into an animated height and a faded, clipped render, and Rect
 * gives hit tests that treat a row that was never laid out as empty.
 */
package com.vallalor.menu.settings;

import com.vallalor.menu.GlassTheme;
import com.vallalor.module.Module;
import com.vallalor.module.setting.Setting;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.Easings;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * One row of a module's settings view. The panel drives it every frame in layout coordinates: visibility, state,
 * layout, hover, then render inside the settings clip and renderOverlay above it. Only presses of buttons 0-2 arrive;
 * dragging is followed by polling the mouse button.
 */
@Environment(EnvType.CLIENT)
public interface SettingWidget {

    /**
     * Points the row's animators at their targets for this frame; in SliderWidget that is the
     * hover and fill animators.
     */
    void updateState();

    /**
     * Builds the rectangles that hit tests and drawing use, so a row keeps Rect.EMPTY and takes no
     * hits until it is first laid out.
     */
    void layout(float panelX, float top, float panelWidth);

    /**
     * Height with the setting fully shown; getCurrentHeight may animate below it.
     */
    float getHeight();

    /**
     * alphaMultiplier and expansionProgress both scale opacity; SliderWidget multiplies them after
     * clamping expansionProgress to 0..1.
     */
    void render(Renderer2D renderer, float alphaMultiplier, float expansionProgress, float scrollOffset);

    /**
     * Runs every frame with the mouse position, so SliderWidget also follows an ongoing drag here.
     */
    void updateHoverState(double mouseX, double mouseY);

    /**
     * Returns true when this row took the press.
     */
    boolean handleMouseClick(double mouseX, double mouseY, int button);

    /** The edited setting, or null for widgets that edit none. */
    Setting<?> getSetting();

    /**
     * Receives whether the setting is shown now; rows that never hide keep this no-op.
     */
    default void updateVisibility(boolean visible) {
    }

    /** The animated height the panel stacks widgets by. */
    default float getCurrentHeight() {
        return getHeight();
    }

    /**
     * A second pass drawn after the clipped render, for popups that reach past the row.
     */
    default void renderOverlay(Renderer2D renderer, float alphaMultiplier, float expansionProgress) {
    }

    /** True while a popup of this widget takes every click and scroll first. */
    default boolean isBlockingInteractions() {
        return false;
    }

    default boolean handleOverlayClick(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean handleOverlayScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    default boolean handleMouseScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    default boolean isKeyboardCaptured() {
        return false;
    }

    default boolean handleKeyInput(int key, int scancode, int action, int modifiers) {
        return false;
    }

    default boolean handleCharTyped(int codePoint, int modifiers) {
        return false;
    }

    /** Closes popups and drops focus at once. */
    default void collapse() {
    }

    /**
     * Receives the paths of files dropped at the given point; false means the row did not use
     * them.
     */
    default boolean handleFileDrop(double mouseX, double mouseY, List<Path> paths) {
        return false;
    }
}

/** What the setting widgets share: row look, animators, hit rectangles, visibility collapse and button polling. */
@Environment(EnvType.CLIENT)
final class WidgetSupport {
    /**
     * Corner radius and inner inset of row cards, then the text sizes for names and values.
     */
    static final float ROW_RADIUS = 18.0F;
    static final float ROW_PADDING = 18.0F;
    static final float LABEL_SIZE = 17.0F;
    static final float VALUE_SIZE = 15.5F;
    static final int TEXT_PRIMARY = GlassTheme.TEXT_PRIMARY;
    static final int TEXT_SECONDARY = GlassTheme.TEXT_SECONDARY;
    static final int TEXT_MUTED = GlassTheme.TEXT_MUTED;
    static final int POPUP_FILL = Color.getRGB(0x181412, 0.96);
    static final int POPUP_BORDER = Color.getRGB(0xFFF6E9, 0.28);
    static final int INVALID = 0xFFE06C5F;
    /**
     * HOVER_SPRING drives hover and the slider fill; OPEN_SPRING drives Presence opening and
     * collapsing.
     */
    static final SpringConfig HOVER_SPRING = SpringConfig.of(1.7F, 0.74F);
    static final SpringConfig OPEN_SPRING = SpringConfig.of(2.0F, 0.78F);

    private WidgetSupport() {
    }

    static SpringFloatAnimator animator(SpringConfig config, float initialValue) {
        // A spring bounded to 0..1 with smooth-step easing set as its output transform.
        SpringFloatAnimator animator = new SpringFloatAnimator(AnimationSystem.getInstance(), config, initialValue, 0.0F, 1.0F, 0.0005F, 0.0005F);
        animator.setOutputTransform(Easings.SMOOTH_STEP);
        return animator;
    }

    static float clamp01(float value) {
        // Examples: -0.2 gives 0, 1.3 gives 1, 0.4 stays 0.4.
        return value <= 0.0F ? 0.0F : Math.min(value, 1.0F);
    }

    /** Polls a mouse button of the game window, as drags have no release event. */
    static boolean isMouseButtonDown(int button) {
        class_310 client = class_310.method_1551();
        // Without a client or window no button can be read, so it reports up, which ends any drag
        // that polls it.
        if (client == null || client.method_22683() == null) {
            return false;
        }
        return GLFW.glfwGetMouseButton(client.method_22683().method_4490(), button) == GLFW.GLFW_PRESS;
    }

    /** The row card with its name on the left. */
    static void drawRow(Renderer2D renderer, Rect bounds, String label, float hover, float alpha) {
        // hover from 0 to 1 blends fill, outline and label from rest to hover colors; alpha then
        // scales each.
        renderer.rect(bounds.x(), bounds.y(), bounds.width(), bounds.height(), ROW_RADIUS,
                Color.modulateAlpha(Color.lerp(GlassTheme.SURFACE, GlassTheme.SURFACE_HOVER, hover), alpha));
        renderer.rectOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), ROW_RADIUS,
                Color.modulateAlpha(Color.lerp(GlassTheme.OUTLINE, GlassTheme.OUTLINE_HOVER, hover), alpha), 1.0F);
        if (label != null) {
            // Drawn 34 below the row top, the same offset SliderWidget uses for its value text.
            renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.x() + ROW_PADDING, bounds.y() + 34.0F, LABEL_SIZE, label,
                    Color.modulateAlpha(Color.lerp(TEXT_SECONDARY, TEXT_PRIMARY, hover), alpha), "l");
        }
    }

    /**
     * Shadow, fill, then border, so the border lies on top of the fill.
     */
    static void drawPopupFrame(Renderer2D renderer, Rect bounds, float radius, float alpha) {
        renderer.shadow(bounds.x(), bounds.y(), bounds.width(), bounds.height(), radius, 6.0F, 1.0F, Color.modulateAlpha(0x32000000, alpha));
        renderer.rect(bounds.x(), bounds.y(), bounds.width(), bounds.height(), radius, Color.modulateAlpha(POPUP_FILL, alpha));
        renderer.rectOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), radius, Color.modulateAlpha(POPUP_BORDER, alpha), 1.0F);
    }

    static String fitText(Renderer2D renderer, FontObject font, String text, float size, float maxWidth) {
        // Null or empty text gives an empty string; text that already fits is returned whole.
        if (text == null || text.isEmpty() || renderer.measureText(font, text, size).width <= maxWidth) {
            return text == null ? "" : text;
        }
        // Drops one trailing character per try and appends an ellipsis: if "Bright..." is the
        // widest that fits, "Brightness" goes through "Brightnes...", "Brightne...", "Brightn..."
        // before returning it.
        for (int length = text.length() - 1; length > 0; length--) {
            String candidate = text.substring(0, length) + "...";
            if (renderer.measureText(font, candidate, size).width <= maxWidth) {
                return candidate;
            }
        }
        // Not even one character with the ellipsis fits, so the ellipsis alone is returned, even
        // if it overflows too.
        return "...";
    }

    static void openBindPopup(PopupOpenContext context, Module module, Setting<?> setting, double x, double y, Object initialValue) {
        // A missing context, module or setting opens nothing.
        if (context != null && module != null && setting != null) {
            context.open(module, setting, x, y, initialValue);
        }
    }

    /** Collapses a widget to zero height while its setting is hidden; hits are ignored while hidden. */
    @Environment(EnvType.CLIENT)
    static final class Presence {
        private final SpringFloatAnimator progress = animator(OPEN_SPRING, 1.0F);
        private boolean visible = true;
        private boolean initialized;

        void update(boolean visible) {
            this.visible = visible;
            // The first update snaps instead of animating, so a row hidden from the start is 0
            // high on its first frame rather than visibly collapsing.
            if (!initialized) {
                initialized = true;
                progress.snapTo(visible ? 1.0F : 0.0F);
            } else {
                progress.setTarget(visible ? 1.0F : 0.0F);
            }
        }

        boolean visible() {
            return visible;
        }

        float progress() {
            return clamp01(progress.getValue());
        }

        float height(float fullHeight) {
            // For example an 80-high row at progress 0.25 takes 20.
            return fullHeight * progress();
        }

        /** Runs body faded and clipped to the animated height while the widget opens or collapses. */
        void render(Renderer2D renderer, Rect bounds, float alpha, Runnable body) {
            float shown = progress();
            // Near fully open, only the alpha is pushed and no clip is set.
            if (shown >= 0.999F) {
                renderer.pushAlpha(alpha);
                try {
                    body.run();
                } finally {
                    renderer.popAlpha();
                }
                return;
            }
            // Fade and clip both scale with progress: an 80-high row at 0.5 draws at half alpha
            // inside its top 40 pixels.
            renderer.pushAlpha(alpha * shown);
            renderer.pushClipRect(Math.round(bounds.x()), Math.round(bounds.y()), Math.round(bounds.width()), Math.round(bounds.height() * shown));
            try {
                body.run();
            } finally {
                // Popped in reverse order inside finally, so the renderer's alpha and clip stacks
                // stay balanced if body throws.
                renderer.popClipRect();
                renderer.popAlpha();
            }
        }
    }

    @Environment(EnvType.CLIENT)
    record Rect(float x, float y, float width, float height) {
        static final Rect EMPTY = new Rect(0.0F, 0.0F, 0.0F, 0.0F);

        boolean contains(double px, double py) {
            // A zero-size rectangle, such as EMPTY before layout, never contains a point; the
            // edges count as inside.
            return width > 0.0F && height > 0.0F && px >= x && px <= x + width && py >= y && py <= y + height;
        }

        float right() {
            return x + width;
        }

        float bottom() {
            return y + height;
        }

        float centerX() {
            return x + width * 0.5F;
        }

        float centerY() {
            return y + height * 0.5F;
        }
    }
}
