/*
 * Draws the client menu panel and routes its mouse, scroll, key, text and file-drop input. Root
 * tabs sit above a rounded shell. The Modules tab shows category tabs, a search field and a
 * scrolling grid of module cards, plus a per-module settings page that slides over the grid. The
 * Waypoints, Friends and Macros tabs hand drawing and input to their workspace components. Each
 * frame, render recomputes every hit box and stores it in fields, and the input handlers test the
 * pointer against those boxes, so clicks always use the last frame's geometry. Spring animators
 * hold hover, scroll and view transitions, and HUD edit mode replaces the panel with a
 * three-button dock.
 */
package com.vallalor.menu;

import com.vallalor.menu.bind.BindPopupController;
import com.vallalor.menu.settings.BooleanWidget;
import com.vallalor.menu.settings.CapeImportWidget;
import com.vallalor.menu.settings.CapePreviewWidget;
import com.vallalor.menu.settings.ColorPickerPopupManager;
import com.vallalor.menu.settings.ColorPickerWidget;
import com.vallalor.menu.settings.ComboWidget;
import com.vallalor.menu.settings.CrosshairGridWidget;
import com.vallalor.menu.settings.InputWidget;
import com.vallalor.menu.settings.PopupOpenContext;
import com.vallalor.menu.settings.SelectableWidget;
import com.vallalor.menu.settings.SequenceWidget;
import com.vallalor.menu.settings.SettingValueAccessor;
import com.vallalor.menu.settings.SettingWidget;
import com.vallalor.menu.settings.SliderWidget;
import com.vallalor.module.Module;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.client.CapeModule;
import com.vallalor.module.client.MenuSettingsModule;
import com.vallalor.module.paint.CrosshairModule;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.CrosshairGridSetting;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SelectableSetting;
import com.vallalor.module.setting.SequenceSetting;
import com.vallalor.module.setting.Setting;
import com.vallalor.module.setting.SettingType;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.Easings;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.draggable.DraggableManager;
import com.vallalor.util.LocalizedUiText;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class PanelComponent {
    /**
     * Shell sizing. The margins keep the shell away from the viewport edges, and the visual
     * padding is also removed on each side when resolveShellFrame works out the largest layout
     * size that fits. The min and max values bound the final shell rectangle. The blur inset
     * shrinks the blurred region, and its radius by the same amount, so the blur stays inside the
     * rounded outline.
     */
    private static final float VIEW_MARGIN_X = 34.0F;
    private static final float VIEW_MARGIN_Y = 36.0F;
    private static final float SHELL_VISUAL_PADDING = 12.0F;
    private static final float SHELL_MAX_WIDTH = 1220.0F;
    private static final float SHELL_MIN_WIDTH = 790.0F;
    private static final float SHELL_MAX_HEIGHT = 870.0F;
    private static final float SHELL_MIN_HEIGHT = 610.0F;
    private static final float SHELL_RADIUS = 34.0F;
    private static final float SHELL_BLUR_INSET = 0.9F;
    private static final float SHELL_PADDING = 26.0F;
    private static final float SHELL_INNER_PADDING = 22.0F;

    /**
     * Root tab bar sizing. With the four RootTab values and 4 px of inner padding on each side,
     * the natural bar width is 4 * 206 + 3 * 10 + 8 = 862 px. computeRootTabsBounds narrows it to
     * the shell width when the shell is smaller.
     */
    private static final float ROOT_CONTAINER_HEIGHT = 64.0F;
    private static final float ROOT_TAB_GAP = 10.0F;
    private static final float ROOT_TAB_RADIUS = 25.0F;
    private static final float ROOT_TAB_BLUR_INSET = 0.8F;
    private static final float ROOT_TAB_TEXT_SIZE = 18.5F;
    private static final float ROOT_TAB_WIDTH = 206.0F;

    /**
     * Each category tab starts at its text width plus 18 px of padding per side, with a 78 px
     * floor. When the row is too tight, tabs shrink toward 12 px padding per side and a 72 px
     * floor, and the gaps shrink from 10 px down to 6 px.
     */
    private static final float CATEGORY_ROW_HEIGHT = 46.0F;
    private static final float CATEGORY_TAB_GAP = 10.0F;
    private static final float CATEGORY_TAB_MIN_GAP = 6.0F;
    private static final float CATEGORY_TAB_RADIUS = 20.0F;
    private static final float CATEGORY_TEXT_SIZE = 16.5F;
    private static final float CATEGORY_H_PADDING = 18.0F;
    private static final float CATEGORY_H_PADDING_MIN = 12.0F;
    private static final float CATEGORY_SETTINGS_BUTTON_SIZE = 46.0F;
    private static final float CATEGORY_SETTINGS_BUTTON_GAP = 10.0F;
    private static final float CATEGORY_SETTINGS_ICON_SIZE = 22.0F;
    /**
     * Each icon is kept both as an int code point, which feeds the
     * FontRegistry.centeredBaselineOffset lookups, and as a one-character string drawn with
     * FontRegistry.ICONS.
     */
    private static final int CATEGORY_SETTINGS_ICON_CODEPOINT = 0xE8B8;
    private static final String CATEGORY_SETTINGS_ICON = Character.toString((char) CATEGORY_SETTINGS_ICON_CODEPOINT);
    private static final int HUD_LAYOUT_ICON_CODEPOINT = 0xE89F;
    private static final String HUD_LAYOUT_ICON = Character.toString((char) HUD_LAYOUT_ICON_CODEPOINT);
    private static final int HUD_EDITOR_CLOSE_ICON_CODEPOINT = 0xE5CD;
    private static final String HUD_EDITOR_CLOSE_ICON = Character.toString((char) HUD_EDITOR_CLOSE_ICON_CODEPOINT);
    /**
     * Dock geometry: three 42 px buttons, 7 px gaps and 6 px padding give a dock 6 * 2 + 42 * 3 +
     * 7 * 2 = 152 px wide and 42 + 12 = 54 px tall. It is pinned 18 px from the top and right
     * edges.
     */
    private static final float HUD_EDITOR_DOCK_MARGIN = 18.0F;
    private static final float HUD_EDITOR_DOCK_PADDING = 6.0F;
    private static final float HUD_EDITOR_DOCK_GAP = 7.0F;
    private static final float HUD_EDITOR_BUTTON_SIZE = 42.0F;
    private static final float HUD_EDITOR_DOCK_RADIUS = 22.0F;

    private static final float SEARCH_HEIGHT = 54.0F;
    private static final float SEARCH_RADIUS = 22.0F;
    private static final float SEARCH_TEXT_SIZE = 18.5F;
    private static final float SEARCH_H_PADDING = 18.0F;

    /**
     * Card width is not fixed; it follows from the column count. The two CARD_MIN_WIDTH values are
     * thresholds on grid content width that resolveGridColumns uses to pick three, two or one
     * column.
     */
    private static final float GRID_TOP_GAP = 24.0F;
    private static final float GRID_CONTENT_PADDING = 8.0F;
    private static final float GRID_GAP = 20.0F;
    private static final float CATEGORY_TRANSITION_OFFSET = 28.0F;
    private static final float CARD_HEIGHT = 92.0F;
    private static final float CARD_RADIUS = 21.0F;
    private static final float CARD_TEXT_SIZE = 19.5F;
    private static final float CARD_SUBTEXT_SIZE = 13.0F;
    private static final float CARD_MIN_WIDTH_FOR_THREE = 860.0F;
    private static final float CARD_MIN_WIDTH_FOR_TWO = 580.0F;

    /**
     * The settings page reserves a 138 px header for its buttons, title and description. Widgets
     * sit in one column, at most 640 px wide, centered in the padded viewport.
     */
    private static final float SETTINGS_HEADER_HEIGHT = 138.0F;
    private static final float SETTINGS_BUTTON_HEIGHT = 42.0F;
    private static final float SETTINGS_BUTTON_RADIUS = 18.0F;
    private static final float SETTINGS_HEADER_TEXT_SIZE = 31.0F;
    private static final float SETTINGS_DESCRIPTION_SIZE = 15.5F;
    private static final float SETTINGS_COLUMN_MAX_WIDTH = 640.0F;
    private static final float SETTINGS_CONTENT_SIDE_PADDING = 14.0F;
    private static final float SETTINGS_CONTENT_TOP_PADDING = 6.0F;
    private static final float SETTINGS_CONTENT_BOTTOM_PADDING = 28.0F;
    private static final float SETTINGS_WIDGET_GAP = 10.0F;
    /**
     * Pixels moved per unit of wheel delta. A positive vertical delta lowers the scroll target, so
     * one wheel step up moves the grid target 92 px toward the top.
     */
    private static final float SETTINGS_SCROLL_STEP = 72.0F;
    private static final float GRID_SCROLL_STEP = 92.0F;

    private static final float EMPTY_TEXT_SIZE = 16.0F;
    private static final float EMPTY_SUBTEXT_SIZE = 14.0F;
    private static final float TRANSITION_OFFSET = 42.0F;
    private static final float ROOT_TAB_TRANSITION_OFFSET = 34.0F;
    /**
     * MIN_ALPHA is the cutoff below which a fading layer is skipped and a widget height counts as
     * zero. DELTA_EPSILON is the cutoff below which a wheel delta counts as no movement.
     */
    private static final float MIN_ALPHA = 0.001F;
    private static final double DELTA_EPSILON = 1.0E-4D;

    /**
     * Each translucent color has a SOLID_ counterpart. The current* helpers choose between them on
     * every call, so a style change in MenuSettingsModule shows on the next frame.
     */
    private static final int SHELL_COLOR = Color.getRGB(0x1D1917, 0.48);
    private static final int SHELL_BORDER = Color.getRGB(0xFFF6E9, 0.13);
    private static final int SHELL_INNER_SHADE = Color.getRGB(0x000000, 0.08);
    private static final int ROOT_TABS_COLOR = Color.getRGB(0x1D1917, 0.40);
    private static final int SOLID_SHELL_COLOR = Color.getRGB(0x181412, 0.96);
    private static final int SOLID_SHELL_BORDER = Color.getRGB(0xFFF6E9, 0.24);
    private static final int SOLID_SHELL_INNER_SHADE = Color.getRGB(0x000000, 0.04);
    private static final int SOLID_ROOT_TABS_COLOR = Color.getRGB(0x181412, 0.92);

    private static final int TAB_IDLE = Color.getRGB(0xFFFFFF, 0.06);
    private static final int TAB_HOVER = Color.getRGB(0xFFFFFF, 0.10);
    private static final int TAB_ACTIVE = Color.getRGB(0xFFFFFF, 0.14);
    private static final int TAB_ACTIVE_BORDER = Color.getRGB(0xFFF6E9, 0.20);

    private static final int SOLID_TAB_IDLE = Color.getRGB(0xFFFFFF, 0.08);
    private static final int SOLID_TAB_HOVER = Color.getRGB(0xFFFFFF, 0.13);
    private static final int SOLID_TAB_ACTIVE = Color.getRGB(0xFFFFFF, 0.18);
    private static final int SOLID_TAB_ACTIVE_BORDER = Color.getRGB(0xFFF6E9, 0.28);
    /**
     * Text colors are fixed ARGB ints used as lerp endpoints. Unlike the fills, they do not change
     * with the solid style.
     */
    private static final int TEXT_PRIMARY = -658707;
    private static final int TEXT_SECONDARY = -2897473;
    private static final int TEXT_MUTED = -5003364;
    private static final int TEXT_FAINT = -7437963;
    private static final int CARD_IDLE = Color.getRGB(0xFFFFFF, 0.05);
    private static final int CARD_HOVER = Color.getRGB(0xFFFFFF, 0.075);
    private static final int CARD_ACTIVE = Color.getRGB(0xFFFFFF, 0.11);
    private static final int CARD_BORDER = Color.getRGB(0xFFF6E9, 0.09);
    private static final int CARD_ACTIVE_BORDER = Color.getRGB(0xFFF6E9, 0.24);

    private static final int SEARCH_FILL = Color.getRGB(0xFFFFFF, 0.05);
    private static final int SEARCH_BORDER = Color.getRGB(0xFFF6E9, 0.10);

    private static final int BUTTON_IDLE = Color.getRGB(0xFFFFFF, 0.06);
    private static final int BUTTON_HOVER = Color.getRGB(0xFFFFFF, 0.10);
    private static final int BUTTON_ACTIVE = Color.getRGB(0xFFFFFF, 0.14);
    private static final int BUTTON_BORDER = Color.getRGB(0xFFF6E9, 0.12);
    private static final int BUTTON_BORDER_ACTIVE = Color.getRGB(0xFFF6E9, 0.24);
    private static final int SOLID_CARD_IDLE = Color.getRGB(0xFFFFFF, 0.08);
    private static final int SOLID_CARD_HOVER = Color.getRGB(0xFFFFFF, 0.12);
    private static final int SOLID_CARD_ACTIVE = Color.getRGB(0xFFFFFF, 0.16);
    private static final int SOLID_CARD_BORDER = Color.getRGB(0xFFF6E9, 0.16);
    private static final int SOLID_CARD_ACTIVE_BORDER = Color.getRGB(0xFFF6E9, 0.28);
    private static final int SOLID_SEARCH_FILL = Color.getRGB(0xFFFFFF, 0.09);
    private static final int SOLID_SEARCH_BORDER = Color.getRGB(0xFFF6E9, 0.18);
    private static final int SOLID_BUTTON_IDLE = Color.getRGB(0xFFFFFF, 0.09);
    private static final int SOLID_BUTTON_HOVER = Color.getRGB(0xFFFFFF, 0.13);
    private static final int SOLID_BUTTON_ACTIVE = Color.getRGB(0xFFFFFF, 0.18);
    private static final int SOLID_BUTTON_BORDER = Color.getRGB(0xFFF6E9, 0.18);
    private static final int SOLID_BUTTON_BORDER_ACTIVE = Color.getRGB(0xFFF6E9, 0.30);

    /**
     * Each config is shared by every animator of its kind, so changing one retunes all hover,
     * toggle, view or scroll motion at once.
     */
    private static final SpringConfig HOVER_SPRING = SpringConfig.of(1.7F, 0.74F);
    private static final SpringConfig ACTIVE_SPRING = SpringConfig.of(1.8F, 0.72F);
    private static final SpringConfig VIEW_SPRING = SpringConfig.of(1.9F, 0.74F);
    private static final SpringConfig SCROLL_SPRING = SpringConfig.of(1.85F, 0.76F);

    /**
     * While this popup controller reports it is blocking, every click and scroll is consumed
     * before reaching the panel.
     */
    private final BindPopupController bindPopupController = BindPopupController.getInstance();
    /**
     * The three workspaces own the drawing and input of the Macros, Waypoints and Friends tabs.
     * They also receive onMenuClosed when the menu closes or when their tab is left.
     */
    private final MacroWorkspaceComponent macroWorkspace = new MacroWorkspaceComponent();
    private final WaypointWorkspaceComponent waypointWorkspace = new WaypointWorkspaceComponent();
    private final FriendsWorkspaceComponent friendsWorkspace = new FriendsWorkspaceComponent();
    /**
     * Created on a card's first draw and kept, so a card's hover and enabled animations continue
     * across frames, searches and category switches.
     */
    private final Map<Module, ModuleCardState> moduleCardStates = new HashMap<>();
    /**
     * Built lazily by createSettingsState and kept after the page closes. handleMenuClosed only
     * collapses the states, so reopening a module reuses its widgets instead of rebuilding them.
     */
    private final Map<Module, ModuleSettingsViewState> settingsStates = new HashMap<>();
    /**
     * Hover animators are made on demand by key. Header buttons are keyed by strings such as
     * "back" or "hud-layout", so two buttons given the same key would share one animation.
     */
    private final Map<RootTab, SpringFloatAnimator> rootTabHoverAnimators = new HashMap<>();
    private final Map<ModuleCategory, SpringFloatAnimator> categoryTabHoverAnimators = new HashMap<>();
    private final Map<String, SpringFloatAnimator> headerButtonHoverAnimators = new HashMap<>();
    private final SearchFieldState moduleSearchField = new SearchFieldState();
    /**
     * Value 0 shows the grid and 1 shows the settings page. renderModulesShell cross-fades and
     * slides the two views using this animator's eased value.
     */
    private final SpringFloatAnimator settingsAnimator = new SpringFloatAnimator(AnimationSystem.getInstance(), VIEW_SPRING, 0.0F, 0.0F, 1.0F, 0.0005F, 0.0005F);
    /**
     * Follows moduleGridScroll, which holds the scroll target. renderModuleGrid sets this
     * animator's target each frame and reads the eased value to position the cards.
     */
    private final SpringFloatAnimator moduleGridScrollAnimator = new SpringFloatAnimator(AnimationSystem.getInstance(), SCROLL_SPRING, 0.0F, 0.0F, 100000.0F, 0.01F, 0.01F);
    /**
     * Both transition animators rest at 1. A tab switch snaps one to 0 and springs it back to 1,
     * and the renderers draw both old and new views only while it is below 0.999.
     */
    private final SpringFloatAnimator categoryTransitionAnimator = new SpringFloatAnimator(AnimationSystem.getInstance(), VIEW_SPRING, 1.0F, 0.0F, 1.0F, 0.0005F, 0.0005F);
    private final SpringFloatAnimator rootTabTransitionAnimator = new SpringFloatAnimator(AnimationSystem.getInstance(), VIEW_SPRING, 1.0F, 0.0F, 1.0F, 0.0005F, 0.0005F);
    /**
     * NaN means the icon baseline offset has not been measured yet. The accessor methods fill the
     * value in on first use and then reuse it.
     */
    private float menuSettingsIconBaselineOffset = Float.NaN;
    private float hudLayoutIconBaselineOffset = Float.NaN;
    private float hudEditorCloseIconBaselineOffset = Float.NaN;
    /**
     * Rebuilt during each render and read by handleMouseClick. A click is therefore tested against
     * the tabs and cards as they were last drawn.
     */
    private final List<TabLayout<RootTab>> rootTabLayouts = new ArrayList<>();
    private final List<TabLayout<ModuleCategory>> categoryTabLayouts = new ArrayList<>();
    private final List<ModuleCardLayout> moduleCardLayouts = new ArrayList<>();
    private RootTab activeRootTab = RootTab.MODULES;
    private RootTab previousRootTab;
    private ModuleViewMode moduleViewMode = ModuleViewMode.GRID;
    private ModuleCategory activeCategory = ModuleCategory.ALL;
    private Module selectedModule;
    /**
     * Hit boxes written during render. They stay EMPTY until their part has been drawn once, and
     * they keep their last values while that part is not drawn. Because of this, the input
     * handlers check the view mode before trusting them.
     */
    private BoundingBox rootTabsBounds = BoundingBox.EMPTY;
    private BoundingBox shellBounds = BoundingBox.EMPTY;
    private BoundingBox searchBounds = BoundingBox.EMPTY;
    private BoundingBox modulesViewportBounds = BoundingBox.EMPTY;
    private BoundingBox settingsViewportBounds = BoundingBox.EMPTY;
    private BoundingBox hudLayoutButtonBounds = BoundingBox.EMPTY;
    private BoundingBox menuSettingsButtonBounds = BoundingBox.EMPTY;
    private BoundingBox hudEditorDockBounds = BoundingBox.EMPTY;
    private BoundingBox hudEditorDoneBounds = BoundingBox.EMPTY;
    private BoundingBox hudEditorSettingsBounds = BoundingBox.EMPTY;
    private BoundingBox hudEditorCloseBounds = BoundingBox.EMPTY;
    private BoundingBox settingsBackBounds = BoundingBox.EMPTY;
    private BoundingBox settingsToggleBounds = BoundingBox.EMPTY;
    private BoundingBox settingsBindBounds = BoundingBox.EMPTY;
    /**
     * The scroll target in pixels. The scroll handler and the clamping in renderModuleGrid change
     * it, and moduleGridScrollAnimator eases toward it.
     */
    private float moduleGridScroll = 0.0F;
    /**
     * A snapshot of the outgoing category's module list and scroll position, taken when a category
     * tab is clicked. The outgoing half of the category transition draws from it.
     */
    private List<Module> previousCategoryModules = List.of();
    private float previousCategoryScroll = 0.0F;
    /**
     * Set to +1 when the new tab's enum ordinal is higher and -1 otherwise. The sign decides which
     * way the old and new views slide.
     */
    private int categoryTransitionDirection = 1;
    private int rootTabTransitionDirection = 1;
    /**
     * Saved by render for use between frames: sizing bind popups, placing the HUD dock and mapping
     * pointer coordinates. The scale is floored at 0.0001.
     */
    private int lastViewportWidth = 0;
    private int lastViewportHeight = 0;
    private float lastEffectiveScale = 1.0F;

    /**
     * All three view animators use smooth-step output so fades and slides ease at both ends. Hover
     * animators get the same treatment in createHoverAnimator.
     */
    public PanelComponent() {
        settingsAnimator.setOutputTransform(Easings.SMOOTH_STEP);
        categoryTransitionAnimator.setOutputTransform(Easings.SMOOTH_STEP);
        rootTabTransitionAnimator.setOutputTransform(Easings.SMOOTH_STEP);
    }

    public void handleMenuOpened() {
    }

    /**
     * Hiding only leaves HUD edit mode. The selected module, search text, scroll position and
     * active tab are kept, unlike in handleMenuClosed.
     */
    public void handleMenuHidden() {
        DraggableManager.getInstance().setHudEditMode(false);
    }

    /**
     * Full reset on close: leave HUD edit mode, unfocus search, drop the settings page at once,
     * and snap scroll and both transitions to rest. The search text and active root tab are left
     * as they are.
     */
    public void handleMenuClosed() {
        DraggableManager.getInstance().setHudEditMode(false);
        moduleSearchField.blur();
        closeSettingsImmediately();
        moduleGridScroll = 0.0F;
        moduleGridScrollAnimator.snapTo(0.0F);
        previousCategoryModules = List.of();
        previousCategoryScroll = 0.0F;
        categoryTransitionAnimator.snapTo(1.0F);
        previousRootTab = null;
        rootTabTransitionAnimator.snapTo(1.0F);
        macroWorkspace.onMenuClosed();
        waypointWorkspace.onMenuClosed();
        friendsWorkspace.onMenuClosed();
        for (ModuleSettingsViewState state : settingsStates.values()) {
            state.collapse();
        }
    }

    public void render(
        Renderer2D renderer,
        FontObject font,
        int viewportWidth,
        int viewportHeight,
        float visibilityProgress,
        boolean menuOpen,
        float blurFactor,
        float effectiveScale,
        double mouseX,
        double mouseY
    ) {
        Objects.requireNonNull(renderer, "renderer");
        Objects.requireNonNull(font, "font");
        // A zero or negative viewport draws nothing and leaves every stored bound and size from
        // the previous frame unchanged.
        if (viewportWidth <= 0 || viewportHeight <= 0) {
            return;
        }
        lastViewportWidth = viewportWidth;
        lastViewportHeight = viewportHeight;
        // The floor keeps a zero or negative scale from reaching the pointer mapping in
        // isPointerOverHudEditComponent.
        lastEffectiveScale = Math.max(0.0001F, effectiveScale);

        // In HUD edit mode only the dock is drawn, so the shell bounds and tab layouts keep their
        // last values until edit mode ends.
        if (DraggableManager.getInstance().isHudEditMode()) {
            renderHudLayoutEditorDock(renderer, blurFactor, mouseX, mouseY);
            return;
        }

        // Shell and root tab bounds are resolved before anything else because every later layout
        // step is measured from them.
        ShellFrame frame = resolveShellFrame(viewportWidth, viewportHeight, effectiveScale);
        shellBounds = frame.bounds();
        rootTabsBounds = computeRootTabsBounds(frame);
        buildRootTabLayouts(rootTabsBounds);
        float settingsProgress = clamp01(settingsAnimator.getValue());
        // Drop the selected module only once the settings page has fully faded out: target 0,
        // settled and value at or near 0, with the mode back to GRID. Clearing it any earlier
        // would stop renderModulesShell from drawing the page while it fades. Reopening a page
        // before then switches the mode to SETTINGS, which keeps the selection.
        if (settingsAnimator.getTarget() <= 0.0F && settingsAnimator.isSettled() && settingsProgress <= MIN_ALPHA) {
            if (moduleViewMode == ModuleViewMode.GRID) {
                selectedModule = null;
            }
        }

        // The tab bar is drawn first so the tab content is layered over it.
        renderRootTabs(renderer, blurFactor, mouseX, mouseY);
        renderRootTabContent(renderer, frame, font, blurFactor, effectiveScale, mouseX, mouseY);
    }

    private void renderRootTabContent(
        Renderer2D renderer,
        ShellFrame frame,
        FontObject font,
        float blurFactor,
        float effectiveScale,
        double mouseX,
        double mouseY
    ) {
        float transitionProgress = clamp01(rootTabTransitionAnimator.getValue());
        // With no outgoing tab, or once the transition is at 0.999 or above, the outgoing tab is
        // forgotten and only the active tab is drawn.
        if (previousRootTab == null || transitionProgress >= 0.999F) {
            previousRootTab = null;
            renderRootTabView(renderer, frame, font, blurFactor, effectiveScale, activeRootTab, mouseX, mouseY);
            return;
        }

        // Worked example: at progress 0.25 with direction +1, the old tab draws at alpha 0.75,
        // shifted -34 * 0.25 = -8.5 px. The new tab draws at alpha 0.25, shifted 34 * 0.75 = 25.5
        // px, so it slides in from the right.
        float previousAlpha = 1.0F - transitionProgress;
        float currentAlpha = transitionProgress;
        float previousOffset = -ROOT_TAB_TRANSITION_OFFSET * transitionProgress * rootTabTransitionDirection;
        float currentOffset = ROOT_TAB_TRANSITION_OFFSET * (1.0F - transitionProgress) * rootTabTransitionDirection;

        if (previousAlpha > MIN_ALPHA) {
            // Alpha and translation are pushed as a pair and popped in the finally block, so an
            // exception while drawing cannot leave the renderer stack unbalanced.
            renderer.pushAlpha(previousAlpha);
            renderer.pushTranslation(previousOffset, 0.0F);
            try {
                renderRootTabView(renderer, frame, font, blurFactor, effectiveScale, previousRootTab, mouseX, mouseY);
            } finally {
                renderer.popTransform();
                renderer.popAlpha();
            }
        }
        if (currentAlpha > MIN_ALPHA) {
            renderer.pushAlpha(currentAlpha);
            renderer.pushTranslation(currentOffset, 0.0F);
            try {
                renderRootTabView(renderer, frame, font, blurFactor, effectiveScale, activeRootTab, mouseX, mouseY);
            } finally {
                renderer.popTransform();
                renderer.popAlpha();
            }
        }
    }

    private void renderRootTabView(
        Renderer2D renderer,
        ShellFrame frame,
        FontObject font,
        float blurFactor,
        float effectiveScale,
        RootTab tab,
        double mouseX,
        double mouseY
    ) {
        if (tab == RootTab.MODULES) {
            renderModulesShell(renderer, frame, blurFactor, effectiveScale, mouseX, mouseY);
            return;
        }
        renderWorkspaceShell(renderer, frame, font, blurFactor, tab, mouseX, mouseY);
    }

    private void renderWorkspaceShell(
        Renderer2D renderer,
        ShellFrame frame,
        FontObject font,
        float blurFactor,
        RootTab tab,
        double mouseX,
        double mouseY
    ) {
        // Unlike the Modules tab, no shell background is drawn here. Each workspace receives the
        // whole shell rectangle, copied into MacroWorkspaceComponent.BoundingFrame, the frame type
        // all three render methods take.
        MacroWorkspaceComponent.BoundingFrame workspaceFrame = new MacroWorkspaceComponent.BoundingFrame(
            frame.bounds().x(),
            frame.bounds().y(),
            frame.bounds().width(),
            frame.bounds().height()
        );
        if (tab == RootTab.MACROS) {
            macroWorkspace.render(renderer, font, workspaceFrame, blurFactor, mouseX, mouseY);
            return;
        }
        if (tab == RootTab.WAYPOINTS) {
            waypointWorkspace.render(renderer, font, workspaceFrame, blurFactor, mouseX, mouseY);
            return;
        }
        if (tab == RootTab.FRIENDS) {
            friendsWorkspace.render(renderer, font, workspaceFrame, blurFactor, mouseX, mouseY);
        }
    }

    private void renderModulesShell(Renderer2D renderer, ShellFrame frame, float blurFactor, float effectiveScale, double mouseX, double mouseY) {
        BoundingBox shell = frame.bounds();
        // Blur is skipped when its factor is close to zero or when the solid style is on, because
        // the solid palette is nearly opaque.
        if (blurFactor > MIN_ALPHA && !isSolidClickGuiStyle()) {
            BoundingBox blurBounds = insetBounds(shell, SHELL_BLUR_INSET);
            renderer.prepareBlurRegion(blurBounds.x(), blurBounds.y(), blurBounds.width(), blurBounds.height(), 25.0F * blurFactor);
            renderer.blurRegion(blurBounds.x(), blurBounds.y(), blurBounds.width(), blurBounds.height(), Math.max(0.0F, SHELL_RADIUS - SHELL_BLUR_INSET), blurFactor);
        }

        int shellColor = currentShellColor();
        int shellInnerShade = currentShellInnerShade();
        int shellBorder = currentShellBorder();

        // Draw order matters: shadow, then fill, then an inner shade inset by 1.5 px, then the
        // outline last so it stays crisp over both layers.
        renderer.shadow(shell.x(), shell.y(), shell.width(), shell.height(), SHELL_RADIUS, 7.0F, 1.0F, 0x24000000);
        renderer.rect(shell.x(), shell.y(), shell.width(), shell.height(), SHELL_RADIUS, shellColor);
        renderer.rect(shell.x() + 1.5F, shell.y() + 1.5F, shell.width() - 3.0F, shell.height() - 3.0F, SHELL_RADIUS - 1.5F, shellInnerShade);
        renderer.rectOutline(shell.x(), shell.y(), shell.width(), shell.height(), SHELL_RADIUS, shellBorder, 1.0F);
        // The grid and the settings page share the settingsAnimator value. At 0.5, the grid draws
        // at half alpha shifted 21 px left while the page draws at half alpha shifted 21 px right,
        // so each slides out of the other's way.
        float settingsProgress = clamp01(settingsAnimator.getValue());
        float gridProgress = 1.0F - settingsProgress;
        if (gridProgress > MIN_ALPHA) {
            renderer.pushAlpha(gridProgress);
            renderer.pushTranslation(-settingsProgress * TRANSITION_OFFSET, 0.0F);
            try {
                renderModulesGrid(renderer, shell, mouseX, mouseY);
            } finally {
                renderer.popTransform();
                renderer.popAlpha();
            }
        }

        // The page is drawn only while a module is selected. render keeps the selection until the
        // page has fully faded, so the fade-out still has something to draw.
        if (selectedModule == null && settingsProgress <= MIN_ALPHA) {
            return;
        }

        if (selectedModule == null) {
            return;
        }

        renderer.pushAlpha(settingsProgress);
        renderer.pushTranslation((1.0F - settingsProgress) * TRANSITION_OFFSET, 0.0F);
        try {
            renderModuleSettings(renderer, shell, effectiveScale, mouseX, mouseY);
        } finally {
            renderer.popTransform();
            renderer.popAlpha();
        }
    }

    /**
     * Lays out the header row from the right edge inward: the menu settings button, then the HUD
     * layout button, then the category tabs in what width remains. The search field and module
     * viewport stack below. All of these bounds are stored for click handling before anything is
     * drawn.
     */
    private void renderModulesGrid(Renderer2D renderer, BoundingBox shell, double mouseX, double mouseY) {
        float categoryY = shell.y() + SHELL_PADDING;
        categoryTabLayouts.clear();
        float categoryCursorX = shell.x() + SHELL_PADDING;
        float categoryAvailableWidth = shell.width() - SHELL_PADDING * 2.0F;
        float buttonsRight = shell.right() - SHELL_PADDING;
        menuSettingsButtonBounds = new BoundingBox(
            buttonsRight - CATEGORY_SETTINGS_BUTTON_SIZE,
            categoryY,
            CATEGORY_SETTINGS_BUTTON_SIZE,
            CATEGORY_SETTINGS_BUTTON_SIZE
        );
        hudLayoutButtonBounds = new BoundingBox(
            menuSettingsButtonBounds.x() - CATEGORY_SETTINGS_BUTTON_GAP - CATEGORY_SETTINGS_BUTTON_SIZE,
            categoryY,
            CATEGORY_SETTINGS_BUTTON_SIZE,
            CATEGORY_SETTINGS_BUTTON_SIZE
        );
        List<ModuleCategory> categories = List.of(ModuleCategory.values());
        float headerButtonsWidth = CATEGORY_SETTINGS_BUTTON_SIZE * 2.0F + CATEGORY_SETTINGS_BUTTON_GAP;
        // Space left for tabs is the padded shell width minus two 46 px buttons, their 10 px gap
        // and one more 10 px gap. For a 1220 px shell this is 1168 - 102 - 10 = 1056 px.
        float categoryTabsWidth = Math.max(0.0F, categoryAvailableWidth - headerButtonsWidth - CATEGORY_SETTINGS_BUTTON_GAP);
        List<Float> widths = resolveCategoryTabWidths(renderer, categoryTabsWidth, categories);
        float categoryGap = resolveCategoryTabGap(renderer, categoryTabsWidth, categories, widths);
        for (int index = 0; index < categories.size(); index++) {
            ModuleCategory category = categories.get(index);
            String label = category.getDisplayName();
            float width = widths.get(index);
            categoryTabLayouts.add(new TabLayout<>(category, label, new BoundingBox(categoryCursorX, categoryY, width, CATEGORY_ROW_HEIGHT)));
            categoryCursorX += width + categoryGap;
        }

        float searchY = categoryY + CATEGORY_ROW_HEIGHT + 16.0F;
        searchBounds = new BoundingBox(shell.x() + SHELL_PADDING, searchY, shell.width() - SHELL_PADDING * 2.0F, SEARCH_HEIGHT);
        // The viewport runs from 24 px below the search field down to 26 px above the shell
        // bottom, so its height is whatever the header rows leave.
        modulesViewportBounds = new BoundingBox(
            shell.x() + SHELL_PADDING,
            searchY + SEARCH_HEIGHT + GRID_TOP_GAP,
            shell.width() - SHELL_PADDING * 2.0F,
            shell.height() - (searchY + SEARCH_HEIGHT + GRID_TOP_GAP - shell.y()) - SHELL_PADDING
        );

        renderCategoryTabs(renderer, mouseX, mouseY);
        renderHudLayoutButton(renderer, mouseX, mouseY);
        renderMenuSettingsButton(renderer, mouseX, mouseY);
        renderSearchField(renderer, mouseX, mouseY);
        renderModuleGrid(renderer, mouseX, mouseY);
    }

    /**
     * Tabs keep their natural text-based widths when these fit together with the gaps. Otherwise
     * every tab is scaled by the same factor but kept at least as wide as its compact text width.
     * Example: five tabs with 64 px labels start at 100 px each (500 total). In 520 px the gap
     * falls to 6 and the target sum is 520 - 24 = 496, so the scale is 0.992 and each tab gets
     * max(88, 99.2) = 99.2 px.
     */
    private List<Float> resolveCategoryTabWidths(Renderer2D renderer, float availableWidth, List<ModuleCategory> categories) {
        List<Float> widths = new ArrayList<>(categories.size());
        float naturalTotal = 0.0F;
        for (ModuleCategory category : categories) {
            float width = Math.max(78.0F, renderer.measureText(FontRegistry.INTER_MEDIUM, category.getDisplayName(), CATEGORY_TEXT_SIZE).width + CATEGORY_H_PADDING * 2.0F);
            widths.add(width);
            naturalTotal += width;
        }
        // The gap is found from the natural widths here, and renderModulesGrid finds it again from
        // the final widths. In the five-tab example the second pass gives (520 - 496) / 4 = 6 px.
        float gap = resolveCategoryTabGap(renderer, availableWidth, categories, widths);
        float targetWidthSum = Math.max(0.0F, availableWidth - gap * Math.max(0, categories.size() - 1));
        if (naturalTotal <= targetWidthSum || naturalTotal <= 0.0F) {
            return widths;
        }
        float scale = targetWidthSum / naturalTotal;
        List<Float> compactWidths = new ArrayList<>(categories.size());
        for (int index = 0; index < widths.size(); index++) {
            String label = categories.get(index).getDisplayName();
            float minWidth = Math.max(72.0F, renderer.measureText(FontRegistry.INTER_MEDIUM, label, CATEGORY_TEXT_SIZE).width + CATEGORY_H_PADDING_MIN * 2.0F);
            compactWidths.add(Math.max(minWidth, widths.get(index) * scale));
        }
        return compactWidths;
    }

    /**
     * The full 10 px gap is used whenever tabs and gaps fit. Otherwise the leftover room is spread
     * evenly over the gaps and clamped to 6–10 px, so the gap never goes below 6 even when the
     * widths leave less room. A single tab simply gets the default.
     */
    private float resolveCategoryTabGap(Renderer2D renderer, float availableWidth, List<ModuleCategory> categories, List<Float> widths) {
        if (categories.size() <= 1) {
            return CATEGORY_TAB_GAP;
        }
        float totalWidth = 0.0F;
        for (float width : widths) {
            totalWidth += width;
        }
        float naturalTotal = totalWidth + CATEGORY_TAB_GAP * (categories.size() - 1);
        if (naturalTotal <= availableWidth) {
            return CATEGORY_TAB_GAP;
        }

        float gapRoom = availableWidth - totalWidth;
        float fittedGap = gapRoom / (categories.size() - 1);
        return clamp(fittedGap, CATEGORY_TAB_MIN_GAP, CATEGORY_TAB_GAP);
    }

    private void renderCategoryTabs(Renderer2D renderer, double mouseX, double mouseY) {
        for (TabLayout<ModuleCategory> layout : categoryTabLayouts) {
            boolean active = layout.value() == activeCategory;
            boolean hovered = layout.bounds().contains(mouseX, mouseY);
            // Each category tab has its own hover animator, so hovering one tab does not disturb
            // the others.
            renderPill(renderer, layout.bounds(), layout.label(), CATEGORY_TEXT_SIZE, active, resolveHoverProgress(categoryTabHover(layout.value()), hovered), CATEGORY_TAB_RADIUS);
        }
    }

    private void renderMenuSettingsButton(Renderer2D renderer, double mouseX, double mouseY) {
        // The gear button is drawn active only while the settings page is showing the
        // MenuSettingsModule.
        boolean active = moduleViewMode == ModuleViewMode.SETTINGS && selectedModule instanceof MenuSettingsModule;
        boolean hovered = menuSettingsButtonBounds.contains(mouseX, mouseY);
        renderHeaderIconButton(renderer, menuSettingsButtonBounds, "menu-settings", CATEGORY_SETTINGS_ICON, menuSettingsIconBaselineOffset(), active, hovered);
    }

    /**
     * Lays out and draws the three-button dock shown in HUD edit mode. The Done button is always
     * drawn active. The button bounds are stored for handleHudEditorDockClick.
     */
    private void renderHudLayoutEditorDock(Renderer2D renderer, float blurFactor, double mouseX, double mouseY) {
        float dockWidth = HUD_EDITOR_DOCK_PADDING * 2.0F + HUD_EDITOR_BUTTON_SIZE * 3.0F + HUD_EDITOR_DOCK_GAP * 2.0F;
        float dockHeight = HUD_EDITOR_BUTTON_SIZE + HUD_EDITOR_DOCK_PADDING * 2.0F;
        // The dock sits 18 px from the right edge, but never closer than 18 px to the left edge.
        // On a 1920 px wide viewport x = 1920 - 18 - 152 = 1750.
        float x = Math.max(HUD_EDITOR_DOCK_MARGIN, lastViewportWidth - HUD_EDITOR_DOCK_MARGIN - dockWidth);
        float y = HUD_EDITOR_DOCK_MARGIN;
        hudEditorDockBounds = new BoundingBox(x, y, dockWidth, dockHeight);

        float cursorX = x + HUD_EDITOR_DOCK_PADDING;
        float buttonY = y + HUD_EDITOR_DOCK_PADDING;
        hudEditorDoneBounds = new BoundingBox(cursorX, buttonY, HUD_EDITOR_BUTTON_SIZE, HUD_EDITOR_BUTTON_SIZE);
        cursorX += HUD_EDITOR_BUTTON_SIZE + HUD_EDITOR_DOCK_GAP;
        hudEditorSettingsBounds = new BoundingBox(cursorX, buttonY, HUD_EDITOR_BUTTON_SIZE, HUD_EDITOR_BUTTON_SIZE);
        cursorX += HUD_EDITOR_BUTTON_SIZE + HUD_EDITOR_DOCK_GAP;
        hudEditorCloseBounds = new BoundingBox(cursorX, buttonY, HUD_EDITOR_BUTTON_SIZE, HUD_EDITOR_BUTTON_SIZE);

        if (blurFactor > MIN_ALPHA && !isSolidClickGuiStyle()) {
            BoundingBox blurBounds = insetBounds(hudEditorDockBounds, ROOT_TAB_BLUR_INSET);
            renderer.prepareBlurRegion(blurBounds.x(), blurBounds.y(), blurBounds.width(), blurBounds.height(), 14.0F * blurFactor);
            renderer.blurRegion(blurBounds.x(), blurBounds.y(), blurBounds.width(), blurBounds.height(), Math.max(0.0F, HUD_EDITOR_DOCK_RADIUS - ROOT_TAB_BLUR_INSET), blurFactor);
        }

        renderer.shadow(x, y, dockWidth, dockHeight, HUD_EDITOR_DOCK_RADIUS, 5.0F, 1.0F, 0x26000000);
        renderer.rect(x, y, dockWidth, dockHeight, HUD_EDITOR_DOCK_RADIUS, currentRootTabsColor());
        renderer.rectOutline(x, y, dockWidth, dockHeight, HUD_EDITOR_DOCK_RADIUS, currentShellBorder(), 1.0F);

        renderHeaderIconButton(renderer, hudEditorDoneBounds, "hud-editor-done", HUD_LAYOUT_ICON, hudLayoutIconBaselineOffset(), true, hudEditorDoneBounds.contains(mouseX, mouseY));
        renderHeaderIconButton(renderer, hudEditorSettingsBounds, "hud-editor-settings", CATEGORY_SETTINGS_ICON, menuSettingsIconBaselineOffset(), false, hudEditorSettingsBounds.contains(mouseX, mouseY));
        renderHeaderIconButton(renderer, hudEditorCloseBounds, "hud-editor-close", HUD_EDITOR_CLOSE_ICON, hudEditorCloseIconBaselineOffset(), false, hudEditorCloseBounds.contains(mouseX, mouseY));
    }

    private void renderHudLayoutButton(Renderer2D renderer, double mouseX, double mouseY) {
        boolean active = DraggableManager.getInstance().isHudEditMode();
        boolean hovered = hudLayoutButtonBounds.contains(mouseX, mouseY);
        renderHeaderIconButton(renderer, hudLayoutButtonBounds, "hud-layout", HUD_LAYOUT_ICON, hudLayoutIconBaselineOffset(), active, hovered);
    }

    /**
     * Fill, border and icon color blend from idle toward hover by the hover progress. The active
     * state switches fully to the active colors, because the lerp factor is exactly 0 or 1. Border
     * and icon use the larger of the scaled hover value and the active flag.
     */
    private void renderHeaderIconButton(
        Renderer2D renderer,
        BoundingBox bounds,
        String stateKey,
        String icon,
        float baselineOffset,
        boolean active,
        boolean hovered
    ) {
        float hoverProgress = resolveHoverProgress(headerButtonHover(stateKey), hovered);
        int fill = Color.lerp(currentTabIdle(), currentTabHover(), hoverProgress);
        fill = Color.lerp(fill, currentTabActive(), active ? 1.0F : 0.0F);
        int border = Color.lerp(currentButtonBorder(), currentTabActiveBorder(), Math.max(hoverProgress * 0.45F, active ? 1.0F : 0.0F));
        int iconColor = Color.lerp(TEXT_SECONDARY, TEXT_PRIMARY, Math.max(hoverProgress * 0.8F, active ? 1.0F : 0.0F));
        renderer.rect(bounds.x(), bounds.y(), bounds.width(), bounds.height(), CATEGORY_TAB_RADIUS, fill);
        renderer.rectOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), CATEGORY_TAB_RADIUS, border, active ? 1.1F : 1.0F);
        // The icon is centered horizontally, and the measured baseline offset from the accessors
        // below centers it vertically on the button.
        renderer.text(FontRegistry.ICONS, bounds.x() + bounds.width() * 0.5F, bounds.centerY() + baselineOffset, CATEGORY_SETTINGS_ICON_SIZE, icon, iconColor, "c");
    }

    /**
     * Measured once per panel and cached. The NaN sentinel separates "not measured yet" from any
     * real offset, including 0.
     */
    private float menuSettingsIconBaselineOffset() {
        if (Float.isNaN(menuSettingsIconBaselineOffset)) {
            menuSettingsIconBaselineOffset = FontRegistry.centeredBaselineOffset(FontRegistry.ICONS, CATEGORY_SETTINGS_ICON_CODEPOINT, CATEGORY_SETTINGS_ICON_SIZE);
        }
        return menuSettingsIconBaselineOffset;
    }

    private float hudLayoutIconBaselineOffset() {
        if (Float.isNaN(hudLayoutIconBaselineOffset)) {
            hudLayoutIconBaselineOffset = FontRegistry.centeredBaselineOffset(FontRegistry.ICONS, HUD_LAYOUT_ICON_CODEPOINT, CATEGORY_SETTINGS_ICON_SIZE);
        }
        return hudLayoutIconBaselineOffset;
    }

    private float hudEditorCloseIconBaselineOffset() {
        if (Float.isNaN(hudEditorCloseIconBaselineOffset)) {
            hudEditorCloseIconBaselineOffset = FontRegistry.centeredBaselineOffset(FontRegistry.ICONS, HUD_EDITOR_CLOSE_ICON_CODEPOINT, CATEGORY_SETTINGS_ICON_SIZE);
        }
        return hudEditorCloseIconBaselineOffset;
    }

    private void renderSearchField(Renderer2D renderer, double mouseX, double mouseY) {
        // The hover flag is refreshed every frame from the stored bounds. A focused field is
        // forced to full highlight whatever the hover animation shows.
        moduleSearchField.updateHover(searchBounds.contains(mouseX, mouseY));
        float hoverProgress = moduleSearchField.hoverProgress();
        if (moduleSearchField.isFocused()) {
            hoverProgress = 1.0F;
        }
        int fill = Color.lerp(currentSearchFill(), currentTabHover(), hoverProgress);
        int outline = Color.lerp(currentSearchBorder(), currentButtonBorderActive(), hoverProgress);
        renderer.rect(searchBounds.x(), searchBounds.y(), searchBounds.width(), searchBounds.height(), SEARCH_RADIUS, fill);
        renderer.rectOutline(searchBounds.x(), searchBounds.y(), searchBounds.width(), searchBounds.height(), SEARCH_RADIUS, outline, 1.0F);

        String text = moduleSearchField.getText();
        // The placeholder and the fainter color pair apply only while the text is blank and the
        // field is unfocused. Once focused, a blank field draws an empty string in the normal
        // colors.
        String visibleText = text.isBlank() && !moduleSearchField.isFocused() ? "Search..." : text;
        int baseTextColor = text.isBlank() && !moduleSearchField.isFocused() ? TEXT_FAINT : TEXT_SECONDARY;
        int activeTextColor = text.isBlank() && !moduleSearchField.isFocused() ? TEXT_MUTED : TEXT_PRIMARY;
        int color = Color.lerp(baseTextColor, activeTextColor, hoverProgress);
        renderer.text(FontRegistry.INTER_MEDIUM, searchBounds.x() + SEARCH_H_PADDING, searchBounds.centerY() + 6.0F, SEARCH_TEXT_SIZE, visibleText, color, "l");
    }

    /**
     * Clamps the scroll target to the current content height, then draws either the current
     * category alone or a cross-fade between the previous and current grids. Only the current grid
     * records card layouts, so clicks during a transition can only hit the new cards.
     */
    private void renderModuleGrid(Renderer2D renderer, double mouseX, double mouseY) {
        List<Module> visibleModules = collectVisibleModules();
        BoundingBox contentBounds = gridContentBounds();
        float contentHeight = computeGridContentHeight(visibleModules, resolveGridColumns(contentBounds.width()));
        float maxScroll = Math.max(0.0F, contentHeight - contentBounds.height());
        float clampedTargetScroll = clamp(moduleGridScroll, 0.0F, maxScroll);
        // The content can shrink between frames, for example when a search narrows the list. With
        // a target of 400 and a new maximum of 100, the target drops to 100 and the animator eases
        // down to it.
        if (Math.abs(clampedTargetScroll - moduleGridScroll) > 0.001F) {
            moduleGridScroll = clampedTargetScroll;
        }
        moduleGridScrollAnimator.setTarget(clampedTargetScroll);
        float animatedGridScroll = clamp(moduleGridScrollAnimator.getValue(), 0.0F, maxScroll);
        float transitionProgress = clamp01(categoryTransitionAnimator.getValue());
        // A previous grid is drawn only while a snapshot exists and the transition is below 0.999.
        // Otherwise the snapshot is released.
        boolean renderPrevious = !previousCategoryModules.isEmpty() && transitionProgress < 0.999F;

        moduleCardLayouts.clear();
        if (!renderPrevious) {
            previousCategoryModules = List.of();
            renderModuleGridContent(renderer, visibleModules, animatedGridScroll, mouseX, mouseY, true);
            return;
        }

        // The outgoing grid is clamped against its own content height, using the scroll position
        // saved when the tab was clicked.
        float previousMaxScroll = Math.max(
            0.0F,
            computeGridContentHeight(previousCategoryModules, resolveGridColumns(contentBounds.width())) - contentBounds.height()
        );
        float clampedPreviousScroll = clamp(previousCategoryScroll, 0.0F, previousMaxScroll);
        float previousAlpha = 1.0F - transitionProgress;
        float currentAlpha = transitionProgress;
        float previousOffset = -CATEGORY_TRANSITION_OFFSET * transitionProgress * categoryTransitionDirection;
        float currentOffset = CATEGORY_TRANSITION_OFFSET * (1.0F - transitionProgress) * categoryTransitionDirection;

        if (previousAlpha > MIN_ALPHA) {
            renderer.pushAlpha(previousAlpha);
            renderer.pushTranslation(previousOffset, 0.0F);
            try {
                renderModuleGridContent(renderer, previousCategoryModules, clampedPreviousScroll, mouseX, mouseY, false);
            } finally {
                renderer.popTransform();
                renderer.popAlpha();
            }
        }
        if (currentAlpha > MIN_ALPHA) {
            renderer.pushAlpha(currentAlpha);
            renderer.pushTranslation(currentOffset, 0.0F);
            try {
                renderModuleGridContent(renderer, visibleModules, animatedGridScroll, mouseX, mouseY, true);
            } finally {
                renderer.popTransform();
                renderer.popAlpha();
            }
        }
    }

    private void renderModuleGridContent(
        Renderer2D renderer,
        List<Module> modules,
        float animatedGridScroll,
        double mouseX,
        double mouseY,
        boolean captureLayouts
    ) {
        BoundingBox contentBounds = gridContentBounds();
        int columns = resolveGridColumns(contentBounds.width());
        // Cards split the content width after the gaps. A 1220 px shell gives a 1152 px content
        // width, 3 columns and (1152 - 40) / 3 ≈ 370.7 px cards. A 790 px shell gives 722 px, 2
        // columns and 351 px cards.
        float cardWidth = (contentBounds.width() - GRID_GAP * (columns - 1)) / columns;
        renderer.pushRoundedClipRect(modulesViewportBounds.x(), modulesViewportBounds.y(), modulesViewportBounds.width(), modulesViewportBounds.height(), 24.0F, 24.0F, 24.0F, 24.0F);
        try {
            // Row r starts r * (92 + 20) px below the content top, moved up by the current
            // animated scroll.
            float startY = contentBounds.y() - animatedGridScroll;
            for (int index = 0; index < modules.size(); index++) {
                Module module = modules.get(index);
                int column = index % columns;
                int row = index / columns;
                float x = contentBounds.x() + column * (cardWidth + GRID_GAP);
                float y = startY + row * (CARD_HEIGHT + GRID_GAP);
                BoundingBox bounds = new BoundingBox(x, y, cardWidth, CARD_HEIGHT);
                // Layouts are recorded even for cards that are culled below, so the click
                // handler's viewport check is what keeps clipped cards from reacting.
                if (captureLayouts) {
                    moduleCardLayouts.add(new ModuleCardLayout(module, bounds));
                }
                // Cards more than 4 px outside the viewport are skipped. The rounded clip hides
                // the edges of cards that partly overlap it.
                if (bounds.bottom() < modulesViewportBounds.y() - 4.0F || bounds.y() > modulesViewportBounds.bottom() + 4.0F) {
                    continue;
                }
                renderModuleCard(renderer, module, bounds, mouseX, mouseY);
            }

            // The empty-state message is drawn inside the clip and under the same alpha and offset
            // as a grid, so it fades with the category transition.
            if (modules.isEmpty()) {
                float centerX = modulesViewportBounds.x() + modulesViewportBounds.width() * 0.5F;
                float centerY = modulesViewportBounds.y() + modulesViewportBounds.height() * 0.5F;
                renderer.text(FontRegistry.INTER_SEMIBOLD, centerX, centerY - 4.0F, EMPTY_TEXT_SIZE, "No modules found", TEXT_PRIMARY, "c");
                renderer.text(FontRegistry.INTER_MEDIUM, centerX, centerY + 18.0F, EMPTY_SUBTEXT_SIZE, "Try another category or search query", TEXT_FAINT, "c");
            }
        } finally {
            renderer.popClipRect();
        }
    }

    private void renderModuleCard(Renderer2D renderer, Module module, BoundingBox bounds, double mouseX, double mouseY) {
        // The card state is created from the module's enabled state at first draw. After that,
        // update retargets both animators every frame from the live enabled flag and the hover
        // test.
        ModuleCardState state = moduleCardStates.computeIfAbsent(module, ignored -> new ModuleCardState(module.isEnabled()));
        boolean hovered = bounds.contains(mouseX, mouseY);
        state.update(module.isEnabled(), hovered);
        float hover = state.hover();
        float active = state.active();
        // Fill blends toward hover at 85% strength, then toward the active color by the enabled
        // animation. The outline thickens once the active value passes 0.4.
        int fill = Color.lerp(currentCardIdle(), currentCardHover(), hover * 0.85F);
        fill = Color.lerp(fill, currentCardActive(), active);
        int border = Color.lerp(currentCardBorder(), currentButtonBorder(), hover * 0.65F);
        border = Color.lerp(border, currentCardActiveBorder(), active);
        int title = Color.lerp(TEXT_SECONDARY, TEXT_PRIMARY, Math.max(hover * 0.55F, active));

        renderer.shadow(bounds.x(), bounds.y(), bounds.width(), bounds.height(), CARD_RADIUS, 4.0F, 1.0F, 0x18000000);
        renderer.rect(bounds.x(), bounds.y(), bounds.width(), bounds.height(), CARD_RADIUS, fill);
        renderer.rectOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), CARD_RADIUS, border, active > 0.4F ? 1.15F : 1.0F);
        renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.x() + bounds.width() * 0.5F, bounds.y() + bounds.height() * 0.5F + 7.0F, CARD_TEXT_SIZE, module.getName(), title, "c");
    }

    /**
     * Builds or reuses the module's settings state, lays out the header buttons and text, then
     * updates, lays out, hover-tests and draws the widgets in that order. Visibility and heights
     * must be current before layout, and hover testing needs the new positions.
     */
    private void renderModuleSettings(Renderer2D renderer, BoundingBox shell, float effectiveScale, double mouseX, double mouseY) {
        if (selectedModule == null) {
            return;
        }
        ModuleSettingsViewState state = settingsStates.computeIfAbsent(selectedModule, this::createSettingsState);
        boolean menuSettingsModule = selectedModule instanceof MenuSettingsModule;
        float top = shell.y() + SHELL_PADDING;
        // Header buttons: Back at the left, Bind right-aligned, Toggle 12 px to the left of Bind.
        // For the MenuSettingsModule the toggle box is left EMPTY and the toggle button is not
        // drawn.
        settingsBackBounds = new BoundingBox(shell.x() + SHELL_PADDING, top, 92.0F, SETTINGS_BUTTON_HEIGHT);
        settingsBindBounds = new BoundingBox(shell.right() - SHELL_PADDING - 98.0F, top, 98.0F, SETTINGS_BUTTON_HEIGHT);
        settingsToggleBounds = menuSettingsModule
            ? BoundingBox.EMPTY
            : new BoundingBox(settingsBindBounds.x() - 12.0F - 122.0F, top, 122.0F, SETTINGS_BUTTON_HEIGHT);

        renderButton(renderer, settingsBackBounds, "Back", "back", settingsBackBounds.contains(mouseX, mouseY), false);
        renderButton(renderer, settingsBindBounds, "Bind", "bind", settingsBindBounds.contains(mouseX, mouseY), false);
        if (!menuSettingsModule) {
            renderButton(renderer, settingsToggleBounds, selectedModule.isEnabled() ? "Enabled" : "Disabled", "toggle", settingsToggleBounds.contains(mouseX, mouseY), selectedModule.isEnabled());
        }

        renderer.text(FontRegistry.INTER_SEMIBOLD, shell.x() + SHELL_PADDING, top + 72.0F, SETTINGS_HEADER_TEXT_SIZE, selectedModule.getName(), TEXT_PRIMARY, "l");
        // A missing description is drawn as an empty string.
        String description = LocalizedUiText.resolveModuleTooltipDescription(selectedModule);
        renderer.text(FontRegistry.INTER_MEDIUM, shell.x() + SHELL_PADDING, top + 96.0F, SETTINGS_DESCRIPTION_SIZE, description == null ? "" : description, TEXT_MUTED, "l");

        settingsViewportBounds = new BoundingBox(
            shell.x() + SHELL_INNER_PADDING,
            shell.y() + SETTINGS_HEADER_HEIGHT + 12.0F,
            shell.width() - SHELL_INNER_PADDING * 2.0F,
            shell.height() - SETTINGS_HEADER_HEIGHT - SHELL_INNER_PADDING
        );
        BoundingBox settingsContentBounds = insetBounds(settingsViewportBounds, SETTINGS_CONTENT_SIDE_PADDING);
        // The column is the padded content width minus 14 px more per side, capped at 640 and
        // never negative, and is then centered horizontally.
        float columnWidth = Math.min(SETTINGS_COLUMN_MAX_WIDTH, Math.max(0.0F, settingsContentBounds.width() - SETTINGS_CONTENT_SIDE_PADDING * 2.0F));
        float columnX = settingsContentBounds.x() + (settingsContentBounds.width() - columnWidth) * 0.5F;
        state.update(effectiveScale);
        state.layout(columnX, settingsContentBounds.y(), columnWidth, settingsContentBounds.height());
        state.updateHoverStates(mouseX, mouseY, settingsContentBounds);

        renderer.pushRoundedClipRect(settingsViewportBounds.x(), settingsViewportBounds.y(), settingsViewportBounds.width(), settingsViewportBounds.height(), 26.0F, 26.0F, 26.0F, 26.0F);
        try {
            state.render(renderer);
        } finally {
            renderer.popClipRect();
        }
        // Overlays are drawn after the clip is popped, so popups that reach past the settings
        // viewport are not cut off.
        state.renderOverlays(renderer);

        // The empty-state text appears when every widget's current height is at or below
        // MIN_ALPHA, including while the last visible widgets are collapsing.
        if (!state.hasVisibleWidgets()) {
            float centerX = settingsViewportBounds.x() + settingsViewportBounds.width() * 0.5F;
            float centerY = settingsViewportBounds.y() + settingsViewportBounds.height() * 0.5F;
            renderer.text(FontRegistry.INTER_SEMIBOLD, centerX, centerY - 6.0F, EMPTY_TEXT_SIZE, "No custom settings", TEXT_PRIMARY, "c");
            renderer.text(FontRegistry.INTER_MEDIUM, centerX, centerY + 18.0F, EMPTY_SUBTEXT_SIZE, "Use the header actions to toggle or bind this module", TEXT_FAINT, "c");
        }
    }

    private void renderRootTabs(Renderer2D renderer, float blurFactor, double mouseX, double mouseY) {
        // The root bar uses renderer.blur rather than the prepare-then-blurRegion pair used for
        // the shell and dock. It is skipped under the same near-zero factor and solid-style
        // conditions.
        if (blurFactor > MIN_ALPHA && !isSolidClickGuiStyle()) {
            BoundingBox blurBounds = insetBounds(rootTabsBounds, ROOT_TAB_BLUR_INSET);
            renderer.blur(blurBounds.x(), blurBounds.y(), blurBounds.width(), blurBounds.height(), Math.max(0.0F, ROOT_TAB_RADIUS - ROOT_TAB_BLUR_INSET), blurFactor);
        }

        int rootTabsColor = currentRootTabsColor();
        int shellBorder = currentShellBorder();
        renderer.shadow(rootTabsBounds.x(), rootTabsBounds.y(), rootTabsBounds.width(), rootTabsBounds.height(), ROOT_TAB_RADIUS, 5.0F, 1.0F, 0x28000000);
        renderer.rect(rootTabsBounds.x(), rootTabsBounds.y(), rootTabsBounds.width(), rootTabsBounds.height(), ROOT_TAB_RADIUS, rootTabsColor);
        renderer.rectOutline(rootTabsBounds.x(), rootTabsBounds.y(), rootTabsBounds.width(), rootTabsBounds.height(), ROOT_TAB_RADIUS, shellBorder, 1.0F);

        for (TabLayout<RootTab> layout : rootTabLayouts) {
            boolean active = layout.value() == activeRootTab;
            boolean hovered = layout.bounds().contains(mouseX, mouseY);
            // Pills inside the bar use a radius 4 px smaller than the bar, matching the 4 px inset
            // that buildRootTabLayouts gives each tab.
            renderPill(renderer, layout.bounds(), layout.label(), ROOT_TAB_TEXT_SIZE, active, resolveHoverProgress(rootTabHover(layout.value()), hovered), ROOT_TAB_RADIUS - 4.0F);
        }
    }

    /**
     * The per-key hover animators are created on first request and then reused. The three helpers
     * differ only in which map and key type they use.
     */
    private SpringFloatAnimator rootTabHover(RootTab tab) {
        return rootTabHoverAnimators.computeIfAbsent(tab, ignored -> createHoverAnimator());
    }

    private SpringFloatAnimator categoryTabHover(ModuleCategory category) {
        return categoryTabHoverAnimators.computeIfAbsent(category, ignored -> createHoverAnimator());
    }

    private SpringFloatAnimator headerButtonHover(String key) {
        return headerButtonHoverAnimators.computeIfAbsent(key, ignored -> createHoverAnimator());
    }

    /**
     * Sets the animator's target from the current hover test and returns its clamped eased value.
     * A single call both drives the animation and reads it.
     */
    private float resolveHoverProgress(SpringFloatAnimator animator, boolean hovered) {
        animator.setTarget(hovered ? 1.0F : 0.0F);
        return clamp01(animator.getValue());
    }

    private static SpringFloatAnimator createHoverAnimator() {
        SpringFloatAnimator animator = new SpringFloatAnimator(AnimationSystem.getInstance(), HOVER_SPRING, 0.0F, 0.0F, 1.0F, 0.0005F, 0.0005F);
        animator.setOutputTransform(Easings.SMOOTH_STEP);
        return animator;
    }

    /**
     * Same blending rules as renderHeaderIconButton, but with a text label and a caller-supplied
     * radius so root and category tabs can share it.
     */
    private void renderPill(Renderer2D renderer, BoundingBox bounds, String label, float textSize, boolean active, float hoverProgress, float radius) {
        int fill = Color.lerp(currentTabIdle(), currentTabHover(), hoverProgress);
        fill = Color.lerp(fill, currentTabActive(), active ? 1.0F : 0.0F);
        int border = Color.lerp(currentButtonBorder(), currentTabActiveBorder(), Math.max(hoverProgress * 0.45F, active ? 1.0F : 0.0F));
        int text = Color.lerp(TEXT_SECONDARY, TEXT_PRIMARY, Math.max(hoverProgress * 0.8F, active ? 1.0F : 0.0F));
        renderer.rect(bounds.x(), bounds.y(), bounds.width(), bounds.height(), radius, fill);
        renderer.rectOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), radius, border, active ? 1.1F : 1.0F);
        renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.x() + bounds.width() * 0.5F, bounds.centerY() + 6.0F, textSize, label, text, "c");
    }

    /**
     * Button colors come from the BUTTON palette instead of the TAB palette, and the outline width
     * stays 1 px when active.
     */
    private void renderButton(Renderer2D renderer, BoundingBox bounds, String label, String stateKey, boolean hovered, boolean active) {
        float hoverProgress = resolveHoverProgress(headerButtonHover(stateKey), hovered);
        int fill = Color.lerp(currentButtonIdle(), currentButtonHover(), hoverProgress);
        fill = Color.lerp(fill, currentButtonActive(), active ? 1.0F : 0.0F);
        int border = Color.lerp(currentButtonBorder(), currentButtonBorderActive(), Math.max(hoverProgress * 0.45F, active ? 1.0F : 0.0F));
        renderer.rect(bounds.x(), bounds.y(), bounds.width(), bounds.height(), SETTINGS_BUTTON_RADIUS, fill);
        renderer.rectOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), SETTINGS_BUTTON_RADIUS, border, 1.0F);
        renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.x() + bounds.width() * 0.5F, bounds.centerY() + 6.0F, 15.0F, label, Color.lerp(TEXT_SECONDARY, TEXT_PRIMARY, Math.max(hoverProgress * 0.8F, active ? 1.0F : 0.0F)), "c");
    }

    /**
     * Input is routed in order: only left, right and middle buttons are handled, an open bind
     * popup swallows everything, HUD edit mode sends clicks to the dock, left clicks try the root
     * tabs, and then the active workspace or module view handles the click. A true result means
     * the click was consumed.
     */
    public boolean handleMouseClick(double mouseX, double mouseY, int button) {
        boolean left = button == 0;
        boolean right = button == 1;
        boolean middle = button == 2;
        if (!left && !right && !middle) {
            return false;
        }

        if (bindPopupController.isBlockingInteractions()) {
            return true;
        }
        if (DraggableManager.getInstance().isHudEditMode()) {
            return handleHudEditorDockClick(mouseX, mouseY, left);
        }

        if (left && handleRootTabClick(mouseX, mouseY)) {
            return true;
        }
        if (activeRootTab == RootTab.MACROS) {
            return macroWorkspace.handleMouseClick(mouseX, mouseY, button);
        }
        if (activeRootTab == RootTab.WAYPOINTS) {
            return waypointWorkspace.handleMouseClick(mouseX, mouseY, button);
        }
        if (activeRootTab == RootTab.FRIENDS) {
            return friendsWorkspace.handleMouseClick(mouseX, mouseY, button);
        }

        if (moduleViewMode == ModuleViewMode.SETTINGS && selectedModule != null) {
            ModuleSettingsViewState state = settingsStates.computeIfAbsent(selectedModule, this::createSettingsState);
            // A widget with an open overlay receives the click first, before the header buttons,
            // so a popup over the Back button cannot close the page underneath it.
            if (state.isBlockingInteractions()) {
                return state.handleMouseClick(mouseX, mouseY, button, settingsViewportBounds);
            }
            if (left && settingsBackBounds.contains(mouseX, mouseY)) {
                closeSettingsView();
                return true;
            }
            if (!(selectedModule instanceof MenuSettingsModule) && left && settingsToggleBounds.contains(mouseX, mouseY)) {
                selectedModule.toggle();
                return true;
            }
            // Bind opens on left or middle click, matching the middle-click bind shortcut on grid
            // cards.
            if ((left || middle) && settingsBindBounds.contains(mouseX, mouseY)) {
                bindPopupController.openForModule(selectedModule, mouseX, mouseY, Math.max(1, lastViewportWidth), Math.max(1, lastViewportHeight));
                return true;
            }
            return state.handleMouseClick(mouseX, mouseY, button, settingsViewportBounds);
        }

        if (left) {
            boolean focusedSearch = searchBounds.contains(mouseX, mouseY);
            // A left click anywhere sets search focus to whether it landed in the field, so
            // clicking elsewhere unfocuses it.
            moduleSearchField.setFocused(focusedSearch);
            if (focusedSearch) {
                return true;
            }

            if (hudLayoutButtonBounds.contains(mouseX, mouseY)) {
                moduleSearchField.blur();
                closeSettingsImmediately();
                DraggableManager.getInstance().toggleHudEditMode();
                return true;
            }

            if (menuSettingsButtonBounds.contains(mouseX, mouseY)) {
                MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
                if (menuSettings != null) {
                    moduleSearchField.blur();
                    DraggableManager.getInstance().setHudEditMode(false);
                    openSettingsFor(menuSettings);
                    return true;
                }
            }

            // Clicking the active category is consumed with no change. Switching snapshots the
            // current list and scroll for the outgoing view, picks the slide direction from enum
            // ordinal order, resets scroll to the top and restarts the transition from 0.
            for (TabLayout<ModuleCategory> layout : categoryTabLayouts) {
                if (layout.bounds().contains(mouseX, mouseY)) {
                    if (layout.value() != activeCategory) {
                        previousCategoryModules = List.copyOf(collectVisibleModules());
                        previousCategoryScroll = moduleGridScrollAnimator.getValue();
                        categoryTransitionDirection = layout.value().ordinal() > activeCategory.ordinal() ? 1 : -1;
                        activeCategory = layout.value();
                        moduleGridScroll = 0.0F;
                        moduleGridScrollAnimator.snapTo(0.0F);
                        categoryTransitionAnimator.snapTo(0.0F);
                        categoryTransitionAnimator.setTarget(1.0F);
                    }
                    return true;
                }
            }

            if (isPointerOverHudEditComponent(mouseX, mouseY)) {
                moduleSearchField.blur();
                return true;
            }
        }

        // Card layouts extend past the viewport for rows scrolled out of view, so a hit must also
        // be inside the viewport. Middle click opens the bind popup, left click toggles the module
        // and right click opens its settings.
        boolean insideModulesViewport = modulesViewportBounds.contains(mouseX, mouseY);
        for (ModuleCardLayout layout : moduleCardLayouts) {
            if (insideModulesViewport && layout.bounds().contains(mouseX, mouseY)) {
                if (middle) {
                    bindPopupController.openForModule(layout.module(), mouseX, mouseY, Math.max(1, lastViewportWidth), Math.max(1, lastViewportHeight));
                    return true;
                }
                if (left) {
                    layout.module().toggle();
                    return true;
                }
                if (right) {
                    openSettingsFor(layout.module());
                    return true;
                }
            }
        }

        // A left click that reached nothing unfocuses the search field and returns false, letting
        // the caller handle the click.
        if (left) {
            moduleSearchField.blur();
        }
        return false;
    }

    public boolean handleMouseScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        // Wheel events with both deltas at or below DELTA_EPSILON are ignored entirely.
        if (Math.abs(horizontal) <= DELTA_EPSILON && Math.abs(vertical) <= DELTA_EPSILON) {
            return false;
        }
        if (DraggableManager.getInstance().isHudEditMode()) {
            return false;
        }
        if (bindPopupController.isBlockingInteractions()) {
            return true;
        }
        if (activeRootTab == RootTab.MACROS) {
            return macroWorkspace.handleMouseScroll(mouseX, mouseY, horizontal, vertical);
        }
        if (activeRootTab == RootTab.WAYPOINTS) {
            return waypointWorkspace.handleMouseScroll(mouseX, mouseY, horizontal, vertical);
        }
        if (activeRootTab == RootTab.FRIENDS) {
            return friendsWorkspace.handleMouseScroll(mouseX, mouseY, horizontal, vertical);
        }
        if (moduleViewMode == ModuleViewMode.SETTINGS && selectedModule != null) {
            ModuleSettingsViewState state = settingsStates.computeIfAbsent(selectedModule, this::createSettingsState);
            return state.handleMouseScroll(mouseX, mouseY, horizontal, vertical, settingsViewportBounds);
        }
        // Only vertical wheel movement over the grid scrolls it. The limit is recomputed from the
        // current filtered list, as renderModuleGrid does.
        if (modulesViewportBounds.contains(mouseX, mouseY) && Math.abs(vertical) > DELTA_EPSILON) {
            BoundingBox contentBounds = gridContentBounds();
            float rowsHeight = computeGridContentHeight(collectVisibleModules(), resolveGridColumns(contentBounds.width()));
            float maxScroll = Math.max(0.0F, rowsHeight - contentBounds.height());
            // Example: target 0 with a -1 wheel delta gives min(92, maxScroll). With only 60 px of
            // overflow, the target becomes 60.
            float next = clamp(moduleGridScroll - (float) vertical * GRID_SCROLL_STEP, 0.0F, maxScroll);
            // A move of half a pixel or less, such as scrolling further at either end, is still
            // reported as handled but changes nothing.
            if (Math.abs(next - moduleGridScroll) <= 0.5F) {
                return true;
            }
            moduleGridScroll = next;
            moduleGridScrollAnimator.setTarget(next);
            return true;
        }
        return false;
    }

    /** Files dropped on the window reach the widgets of the open settings page. */
    public boolean handleFileDrop(double mouseX, double mouseY, List<Path> paths) {
        // Only the Modules tab's open settings page accepts drops. The state then requires the
        // pointer to be inside the settings viewport.
        if (activeRootTab != RootTab.MODULES || moduleViewMode != ModuleViewMode.SETTINGS || selectedModule == null) {
            return false;
        }
        ModuleSettingsViewState state = settingsStates.computeIfAbsent(selectedModule, this::createSettingsState);
        return state.handleFileDrop(mouseX, mouseY, paths, settingsViewportBounds);
    }

    public boolean handleKeyInput(int key, int scancode, int action, int modifiers) {
        if (DraggableManager.getInstance().isHudEditMode()) {
            return false;
        }
        if (activeRootTab == RootTab.MACROS) {
            return macroWorkspace.handleKeyInput(key, scancode, action, modifiers);
        }
        if (activeRootTab == RootTab.WAYPOINTS) {
            return waypointWorkspace.handleKeyInput(key, scancode, action, modifiers);
        }
        if (activeRootTab == RootTab.FRIENDS) {
            return friendsWorkspace.handleKeyInput(key, scancode, action, modifiers);
        }
        // On the settings page a widget that holds the keyboard gets the key first. Backspace
        // closes the page only when no widget holds the keyboard, so deleting text in an input
        // does not also close the page.
        if (moduleViewMode == ModuleViewMode.SETTINGS && selectedModule != null) {
            ModuleSettingsViewState state = settingsStates.computeIfAbsent(selectedModule, this::createSettingsState);
            if (state.handleKeyInput(key, scancode, action, modifiers)) {
                return true;
            }
            if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_BACKSPACE && !state.isKeyboardCaptured()) {
                closeSettingsView();
                return true;
            }
            return false;
        }
        // Otherwise the search field gets the key. It returns false unless it is focused.
        if (moduleSearchField.handleKeyInput(key, modifiers, action)) {
            return true;
        }
        return false;
    }

    /**
     * Typed characters follow the same routing as keys: active workspace, then a settings widget
     * that holds the keyboard, otherwise the search field.
     */
    public boolean handleCharTyped(int codePoint, int modifiers) {
        if (DraggableManager.getInstance().isHudEditMode()) {
            return false;
        }
        if (activeRootTab == RootTab.MACROS) {
            return macroWorkspace.handleCharTyped(codePoint, modifiers);
        }
        if (activeRootTab == RootTab.WAYPOINTS) {
            return waypointWorkspace.handleCharTyped(codePoint, modifiers);
        }
        if (activeRootTab == RootTab.FRIENDS) {
            return friendsWorkspace.handleCharTyped(codePoint, modifiers);
        }
        if (moduleViewMode == ModuleViewMode.SETTINGS && selectedModule != null) {
            ModuleSettingsViewState state = settingsStates.computeIfAbsent(selectedModule, this::createSettingsState);
            return state.handleCharTyped(codePoint, modifiers);
        }
        return moduleSearchField.handleCharTyped(codePoint);
    }

    /**
     * Escape leaves HUD edit mode first. On the Modules tab a second Escape closes the settings
     * page. Any other case returns false for the caller to handle.
     */
    public boolean handleEscape() {
        if (DraggableManager.getInstance().isHudEditMode()) {
            DraggableManager.getInstance().setHudEditMode(false);
            return true;
        }
        if (activeRootTab != RootTab.MODULES) {
            return false;
        }
        if (moduleViewMode == ModuleViewMode.SETTINGS && selectedModule != null) {
            closeSettingsView();
            return true;
        }
        return false;
    }

    /**
     * Mirrors the key routing, so the caller can tell whether keys belong to the panel: the active
     * workspace, then a settings widget, then search focus.
     */
    public boolean isKeyboardCaptured() {
        if (DraggableManager.getInstance().isHudEditMode()) {
            return false;
        }
        if (activeRootTab == RootTab.MACROS) {
            return macroWorkspace.isKeyboardCaptured();
        }
        if (activeRootTab == RootTab.WAYPOINTS) {
            return waypointWorkspace.isKeyboardCaptured();
        }
        if (activeRootTab == RootTab.FRIENDS) {
            return friendsWorkspace.isKeyboardCaptured();
        }
        if (moduleViewMode == ModuleViewMode.SETTINGS && selectedModule != null) {
            ModuleSettingsViewState state = settingsStates.computeIfAbsent(selectedModule, this::createSettingsState);
            return state.isKeyboardCaptured();
        }
        return moduleSearchField.isFocused();
    }

    /**
     * Every click in edit mode is consumed, including right clicks and clicks outside the dock.
     * Done leaves edit mode. Settings leaves edit mode and, when MenuSettingsModule is available,
     * jumps straight to the Modules tab with no tab transition and opens its page. Close closes
     * the menu through MenuManager.
     */
    private boolean handleHudEditorDockClick(double mouseX, double mouseY, boolean left) {
        if (!left) {
            return true;
        }

        DraggableManager draggableManager = DraggableManager.getInstance();
        if (hudEditorDoneBounds.contains(mouseX, mouseY)) {
            draggableManager.setHudEditMode(false);
            return true;
        }

        if (hudEditorSettingsBounds.contains(mouseX, mouseY)) {
            MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
            draggableManager.setHudEditMode(false);
            if (menuSettings != null) {
                activeRootTab = RootTab.MODULES;
                previousRootTab = null;
                rootTabTransitionAnimator.snapTo(1.0F);
                moduleSearchField.blur();
                openSettingsFor(menuSettings);
            }
            return true;
        }

        if (hudEditorCloseBounds.contains(mouseX, mouseY)) {
            MenuManager.setMenuOpen(false);
            return true;
        }

        return true;
    }

    /**
     * Clicking the active tab is consumed with no change. A switch records the outgoing tab and
     * direction and restarts the transition. Leaving Modules drops the settings page at once and
     * exits HUD edit mode. Each workspace that is not the new tab receives onMenuClosed.
     */
    private boolean handleRootTabClick(double mouseX, double mouseY) {
        for (TabLayout<RootTab> layout : rootTabLayouts) {
            if (!layout.bounds().contains(mouseX, mouseY)) {
                continue;
            }
            if (layout.value() == activeRootTab) {
                return true;
            }
            previousRootTab = activeRootTab;
            rootTabTransitionDirection = layout.value().ordinal() > activeRootTab.ordinal() ? 1 : -1;
            activeRootTab = layout.value();
            rootTabTransitionAnimator.snapTo(0.0F);
            rootTabTransitionAnimator.setTarget(1.0F);
            moduleSearchField.blur();
            if (activeRootTab != RootTab.MODULES) {
                closeSettingsImmediately();
                DraggableManager.getInstance().setHudEditMode(false);
            }
            if (activeRootTab != RootTab.MACROS) {
                macroWorkspace.onMenuClosed();
            }
            if (activeRootTab != RootTab.WAYPOINTS) {
                waypointWorkspace.onMenuClosed();
            }
            if (activeRootTab != RootTab.FRIENDS) {
                friendsWorkspace.onMenuClosed();
            }
            return true;
        }
        return false;
    }

    /**
     * Setting the target to 1 and not snapping lets the page slide in from whatever point a
     * previous close animation had reached.
     */
    private void openSettingsFor(Module module) {
        selectedModule = Objects.requireNonNull(module, "module");
        DraggableManager.getInstance().setHudEditMode(false);
        moduleViewMode = ModuleViewMode.SETTINGS;
        settingsAnimator.setTarget(1.0F);
    }

    /**
     * Converts layout coordinates to framebuffer coordinates before asking DraggableManager. A
     * scale other than 1 scales positions about the viewport center. Example: 1920x1080 at scale
     * 1.5 maps (1160, 540) to (960 + 200 * 1.5, 540) = (1260, 540).
     */
    private boolean isPointerOverHudEditComponent(double layoutX, double layoutY) {
        DraggableManager draggableManager = DraggableManager.getInstance();
        if (!draggableManager.isHudEditMode()) {
            return false;
        }

        double framebufferX = layoutX;
        double framebufferY = layoutY;
        if (Math.abs(lastEffectiveScale - 1.0F) > 1.0E-4F) {
            double centerX = Math.max(1, lastViewportWidth) * 0.5D;
            double centerY = Math.max(1, lastViewportHeight) * 0.5D;
            framebufferX = centerX + (layoutX - centerX) * lastEffectiveScale;
            framebufferY = centerY + (layoutY - centerY) * lastEffectiveScale;
        }

        return draggableManager.findHoveredComponentIdAtFramebuffer((float) framebufferX, (float) framebufferY) != null;
    }

    /**
     * Animated close: the mode returns to GRID at once and the module stays selected until render
     * sees the fade finish. Any open color picker popup is closed through ColorPickerPopupManager.
     */
    private void closeSettingsView() {
        moduleViewMode = ModuleViewMode.GRID;
        settingsAnimator.setTarget(0.0F);
        ColorPickerPopupManager.getInstance().closeActive();
    }

    /**
     * Instant close: the selection is cleared and the animator snapped to 0, so no fade-out frame
     * is drawn.
     */
    private void closeSettingsImmediately() {
        moduleViewMode = ModuleViewMode.GRID;
        selectedModule = null;
        settingsAnimator.snapTo(0.0F);
    }

    private ModuleSettingsViewState createSettingsState(Module module) {
        // Widgets open popups through this context. It forwards to the bind popup controller with
        // the last viewport size, floored at 1.
        PopupOpenContext popupContext = this::openSettingPopup;
        return new ModuleSettingsViewState(module, popupContext);
    }

    private void openSettingPopup(Module module, Setting<?> setting, double anchorX, double anchorY, Object initialValue) {
        bindPopupController.openForSetting(module, setting, anchorX, anchorY, Math.max(1, lastViewportWidth), Math.max(1, lastViewportHeight), initialValue);
    }

    /**
     * Builds a fresh list on every call: modules of the active category, or of every category for
     * ALL, that are visible in the click GUI. When a query is present, the trimmed, lowercased
     * query must appear in the lowercased name or description. Example: " Fly " becomes "fly" and
     * matches a description containing "Flying". The result is sorted by name ignoring case.
     */
    private List<Module> collectVisibleModules() {
        String query = moduleSearchField.getText().trim().toLowerCase(Locale.ROOT);
        List<Module> modules = new ArrayList<>();
        Collection<Module> categoryModules = activeCategory == ModuleCategory.ALL
            ? ModuleRegistry.getAll()
            : ModuleRegistry.getByCategory(activeCategory);
        for (Module module : categoryModules) {
            if (!module.isVisibleInClickGui()) {
                continue;
            }
            if (!query.isEmpty()) {
                String name = module.getName().toLowerCase(Locale.ROOT);
                String description = module.getDescription().toLowerCase(Locale.ROOT);
                if (!name.contains(query) && !description.contains(query)) {
                    continue;
                }
            }
            modules.add(module);
        }
        modules.sort(Comparator.comparing(Module::getName, String.CASE_INSENSITIVE_ORDER));
        return modules;
    }

    /**
     * Rows are the ceiling of count over columns, each 92 px, with 20 px between rows. Example: 7
     * modules in 3 columns give 3 rows and 3 * 92 + 2 * 20 = 316 px. An empty list gives 0, and
     * columns are floored at 1.
     */
    private static float computeGridContentHeight(List<Module> modules, int columns) {
        if (modules.isEmpty()) {
            return 0.0F;
        }
        int rows = (int) Math.ceil(modules.size() / (double) Math.max(1, columns));
        return rows * CARD_HEIGHT + Math.max(0, rows - 1) * GRID_GAP;
    }

    /**
     * Without a MenuSettingsModule instance the translucent style is used.
     */
    private boolean isSolidClickGuiStyle() {
        MenuSettingsModule module = MenuSettingsModule.getInstanceIfAvailable();
        return module != null && module.isSolidClickGuiStyle();
    }

    private int currentShellColor() {
        return isSolidClickGuiStyle() ? SOLID_SHELL_COLOR : SHELL_COLOR;
    }

    private int currentShellBorder() {
        return isSolidClickGuiStyle() ? SOLID_SHELL_BORDER : SHELL_BORDER;
    }

    private int currentShellInnerShade() {
        return isSolidClickGuiStyle() ? SOLID_SHELL_INNER_SHADE : SHELL_INNER_SHADE;
    }

    private int currentRootTabsColor() {
        return isSolidClickGuiStyle() ? SOLID_ROOT_TABS_COLOR : ROOT_TABS_COLOR;
    }

    private int currentTabIdle() {
        return isSolidClickGuiStyle() ? SOLID_TAB_IDLE : TAB_IDLE;
    }

    private int currentTabHover() {
        return isSolidClickGuiStyle() ? SOLID_TAB_HOVER : TAB_HOVER;
    }

    private int currentTabActive() {
        return isSolidClickGuiStyle() ? SOLID_TAB_ACTIVE : TAB_ACTIVE;
    }

    private int currentTabActiveBorder() {
        return isSolidClickGuiStyle() ? SOLID_TAB_ACTIVE_BORDER : TAB_ACTIVE_BORDER;
    }

    private int currentCardIdle() {
        return isSolidClickGuiStyle() ? SOLID_CARD_IDLE : CARD_IDLE;
    }

    private int currentCardHover() {
        return isSolidClickGuiStyle() ? SOLID_CARD_HOVER : CARD_HOVER;
    }

    private int currentCardActive() {
        return isSolidClickGuiStyle() ? SOLID_CARD_ACTIVE : CARD_ACTIVE;
    }

    private int currentCardBorder() {
        return isSolidClickGuiStyle() ? SOLID_CARD_BORDER : CARD_BORDER;
    }

    private int currentCardActiveBorder() {
        return isSolidClickGuiStyle() ? SOLID_CARD_ACTIVE_BORDER : CARD_ACTIVE_BORDER;
    }

    private int currentSearchFill() {
        return isSolidClickGuiStyle() ? SOLID_SEARCH_FILL : SEARCH_FILL;
    }

    private int currentSearchBorder() {
        return isSolidClickGuiStyle() ? SOLID_SEARCH_BORDER : SEARCH_BORDER;
    }

    private int currentButtonIdle() {
        return isSolidClickGuiStyle() ? SOLID_BUTTON_IDLE : BUTTON_IDLE;
    }

    private int currentButtonHover() {
        return isSolidClickGuiStyle() ? SOLID_BUTTON_HOVER : BUTTON_HOVER;
    }

    private int currentButtonActive() {
        return isSolidClickGuiStyle() ? SOLID_BUTTON_ACTIVE : BUTTON_ACTIVE;
    }

    private int currentButtonBorder() {
        return isSolidClickGuiStyle() ? SOLID_BUTTON_BORDER : BUTTON_BORDER;
    }

    private int currentButtonBorderActive() {
        return isSolidClickGuiStyle() ? SOLID_BUTTON_BORDER_ACTIVE : BUTTON_BORDER_ACTIVE;
    }

    private BoundingBox gridContentBounds() {
        return insetBounds(modulesViewportBounds, GRID_CONTENT_PADDING);
    }

    /**
     * The inset is capped at half the smaller side, so the result never has a negative size.
     * Example: a 10x4 box inset by 8 uses 2, giving a 6x0 box at (x + 2, y + 2).
     */
    private static BoundingBox insetBounds(BoundingBox bounds, float inset) {
        float safeInset = Math.min(inset, Math.min(bounds.width(), bounds.height()) * 0.5F);
        return new BoundingBox(
            bounds.x() + safeInset,
            bounds.y() + safeInset,
            Math.max(0.0F, bounds.width() - safeInset * 2.0F),
            Math.max(0.0F, bounds.height() - safeInset * 2.0F)
        );
    }

    /**
     * Thresholds apply to grid content width: 860 px or more gives three columns, 580 px or more
     * gives two, anything else gives one.
     */
    private static int resolveGridColumns(float width) {
        if (width >= CARD_MIN_WIDTH_FOR_THREE) {
            return 3;
        }
        if (width >= CARD_MIN_WIDTH_FOR_TWO) {
            return 2;
        }
        return 1;
    }

    /**
     * The shell takes the viewport minus its margins, clamped to the min/max size and to what fits
     * at the given scale. Scales below 1 count as 1. Example: 1920x1080 at scale 1 gives width
     * clamp(1852, 790, 1220) = 1220 and height clamp(922, 610, 870) = 870, at x = 350 and y =
     * max(118, 105 + 16) = 121.
     */
    private static ShellFrame resolveShellFrame(int viewportWidth, int viewportHeight, float effectiveScale) {
        float safeScale = Math.max(1.0F, effectiveScale);
        float maxLayoutWidth = Math.max(0.0F, (viewportWidth - (VIEW_MARGIN_X + SHELL_VISUAL_PADDING) * 2.0F) / safeScale);
        float maxLayoutHeight = Math.max(0.0F, (viewportHeight - (VIEW_MARGIN_Y + SHELL_VISUAL_PADDING) * 2.0F - ROOT_CONTAINER_HEIGHT - 22.0F) / safeScale);
        float width = clamp(viewportWidth - VIEW_MARGIN_X * 2.0F, SHELL_MIN_WIDTH, Math.min(SHELL_MAX_WIDTH, maxLayoutWidth));
        float height = clamp(viewportHeight - VIEW_MARGIN_Y * 2.0F - ROOT_CONTAINER_HEIGHT - 22.0F, SHELL_MIN_HEIGHT, Math.min(SHELL_MAX_HEIGHT, maxLayoutHeight));
        float x = (viewportWidth - width) * 0.5F;
        // The shell top is held at least 118 px down so the root tab bar, placed 82 px above it,
        // stays on screen.
        float shellY = Math.max(ROOT_CONTAINER_HEIGHT + 54.0F, (viewportHeight - height) * 0.5F + 16.0F);
        return new ShellFrame(new BoundingBox(x, shellY, width, height));
    }

    /**
     * The bar is centered on the shell and sits 18 px above it. With the 1920x1080 shell above it
     * is 862 px wide at x = 350 + 610 - 431 = 529 and y = 121 - 64 - 18 = 39.
     */
    private static BoundingBox computeRootTabsBounds(ShellFrame frame) {
        int tabCount = RootTab.values().length;
        float naturalWidth = ROOT_TAB_WIDTH * tabCount + ROOT_TAB_GAP * Math.max(0, tabCount - 1) + 8.0F;
        float totalWidth = Math.min(naturalWidth, frame.bounds().width());
        float x = frame.bounds().x() + frame.bounds().width() * 0.5F - totalWidth * 0.5F;
        float y = frame.bounds().y() - ROOT_CONTAINER_HEIGHT - 18.0F;
        return new BoundingBox(x, y, totalWidth, ROOT_CONTAINER_HEIGHT);
    }

    private void buildRootTabLayouts(BoundingBox container) {
        rootTabLayouts.clear();
        float cursor = container.x() + 4.0F;
        int tabCount = RootTab.values().length;
        // Tabs split the bar width evenly after 4 px padding per side and the gaps: (862 - 8 - 30)
        // / 4 = 206 px for the natural bar.
        float tabWidth = (container.width() - 8.0F - ROOT_TAB_GAP * Math.max(0, tabCount - 1)) / Math.max(1, tabCount);
        for (RootTab tab : RootTab.values()) {
            rootTabLayouts.add(new TabLayout<>(tab, tab.label(), new BoundingBox(cursor, container.y() + 4.0F, tabWidth, container.height() - 8.0F)));
            cursor += tabWidth + ROOT_TAB_GAP;
        }
    }

    /**
     * The lower bound is checked first. When min exceeds max, values below min return min and all
     * others return max.
     */
    private static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    /**
     * Values at or below 0, including negative spring overshoot, give 0; values above 1 give 1.
     */
    private static float clamp01(float value) {
        if (value <= 0.0F) {
            return 0.0F;
        }
        return Math.min(value, 1.0F);
    }

    /**
     * Declaration order sets the tab order in the bar and, through ordinal comparison, the
     * direction the content slides on a switch.
     */
    @Environment(EnvType.CLIENT)
    private enum RootTab {
        MODULES("Modules"),
        WAYPOINTS("Waypoints"),
        FRIENDS("Friends"),
        MACROS("Macros");

        private final String label;

        RootTab(String label) {
            this.label = label;
        }

        private String label() {
            return this.label;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum ModuleViewMode {
        GRID,
        SETTINGS
    }

    /**
     * Search field state: focus, hover, text and a hover animator. The animator's target is 1
     * while the field is focused or hovered and 0 otherwise.
     */
    @Environment(EnvType.CLIENT)
    private static final class SearchFieldState {
        private final SpringFloatAnimator hoverAnimator = new SpringFloatAnimator(AnimationSystem.getInstance(), HOVER_SPRING, 0.0F, 0.0F, 1.0F, 0.0005F, 0.0005F);
        private boolean focused;
        private boolean hovered;
        private String text = "";

        private SearchFieldState() {
            hoverAnimator.setOutputTransform(Easings.SMOOTH_STEP);
        }

        private void setFocused(boolean focused) {
            this.focused = focused;
            updateHoverTarget();
        }

        private void blur() {
            this.focused = false;
            updateHoverTarget();
        }

        private boolean isFocused() {
            return this.focused;
        }

        private void updateHover(boolean hovered) {
            this.hovered = hovered;
            updateHoverTarget();
        }

        private float hoverProgress() {
            return clamp01(hoverAnimator.getValue());
        }

        private String getText() {
            return this.text;
        }

        private void updateHoverTarget() {
            hoverAnimator.setTarget(!focused && !hovered ? 0.0F : 1.0F);
        }

        /**
         * Only presses and repeats while focused are handled. Escape unfocuses the field,
         * Backspace removes one code point, and Ctrl+V appends the string read from the client
         * object. Any other key returns false, and printable input arrives through
         * handleCharTyped.
         */
        private boolean handleKeyInput(int key, int modifiers, int action) {
            if (!focused || (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT)) {
                return false;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                blur();
                return true;
            }
            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                if (!text.isEmpty()) {
                    // offsetByCodePoints steps back one full code point, so a character stored as
                    // a surrogate pair is removed whole.
                    text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
                }
                return true;
            }
            if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_V) {
                class_310 client = class_310.method_1551();
                if (client != null && client.field_1774 != null) {
                    String clipboard = client.field_1774.method_1460();
                    // Only a non-null, non-empty string from method_1460 is appended. The paste is
                    // still reported as handled when nothing is added.
                    if (clipboard != null && !clipboard.isEmpty()) {
                        text = text + clipboard;
                    }
                }
                return true;
            }
            return false;
        }

        private boolean handleCharTyped(int codePoint) {
            // Invalid code points and ISO control characters are rejected, so keys such as
            // Backspace, delivered here as characters, never enter the text.
            if (!focused || !Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint)) {
                return false;
            }
            text = text + new String(Character.toChars(codePoint));
            return true;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ModuleCardState {
        private final SpringFloatAnimator hoverAnimator = new SpringFloatAnimator(AnimationSystem.getInstance(), HOVER_SPRING, 0.0F, 0.0F, 1.0F, 0.0005F, 0.0005F);
        private final SpringFloatAnimator activeAnimator;

        /**
         * The active animator is built from the module's enabled state at creation, so each card's
         * active animation begins from that state.
         */
        private ModuleCardState(boolean enabled) {
            this.activeAnimator = new SpringFloatAnimator(AnimationSystem.getInstance(), ACTIVE_SPRING, enabled ? 1.0F : 0.0F, 0.0F, 1.0F, 0.0005F, 0.0005F);
            hoverAnimator.setOutputTransform(Easings.SMOOTH_STEP);
            activeAnimator.setOutputTransform(Easings.SMOOTH_STEP);
        }

        private void update(boolean enabled, boolean hovered) {
            hoverAnimator.setTarget(hovered ? 1.0F : 0.0F);
            activeAnimator.setTarget(enabled ? 1.0F : 0.0F);
        }

        private float hover() {
            return clamp01(hoverAnimator.getValue());
        }

        private float active() {
            return clamp01(activeAnimator.getValue());
        }
    }

    /**
     * Per-module settings page: its widgets, each widget's animated y position, and a page scroll.
     * An inner class, so it can call the panel's clamp and read its constants.
     */
    @Environment(EnvType.CLIENT)
    private final class ModuleSettingsViewState {
        private final Module module;
        private final List<SettingWidget> widgets;
        private final Map<SettingWidget, WidgetLayoutState> widgetLayoutStates;
        private final SpringFloatAnimator scrollAnimator;
        private float scrollOffset = 0.0F;
        private float contentHeight = 0.0F;
        private BoundingBox contentViewport = BoundingBox.EMPTY;

        private ModuleSettingsViewState(Module module, PopupOpenContext popupContext) {
            this.module = Objects.requireNonNull(module, "module");
            this.widgets = buildWidgets(module, popupContext);
            this.widgetLayoutStates = new HashMap<>();
            this.scrollAnimator = new SpringFloatAnimator(AnimationSystem.getInstance(), SCROLL_SPRING, 0.0F, 0.0F, 100000.0F, 0.01F, 0.01F);
        }

        /**
         * Visibility is re-read from each setting every frame before widget state updates. Color
         * pickers also receive the menu scale for their popup layout.
         */
        private void update(float menuScale) {
            for (SettingWidget widget : widgets) {
                boolean visible = resolveWidgetVisibility(widget);
                widget.updateVisibility(visible);
                widget.updateState();
                if (widget instanceof ColorPickerWidget colorPickerWidget) {
                    colorPickerWidget.setPopupLayoutScale(menuScale);
                }
            }
        }

        /**
         * Height is the top and bottom padding plus every visible widget and its gap, minus the
         * final gap. Example: widgets of 40, 0 and 60 px give 6 + 40 + 10 + 60 + 28 = 144 px.
         */
        private void layout(float columnX, float viewportY, float columnWidth, float viewportHeight) {
            contentViewport = new BoundingBox(columnX, viewportY, columnWidth, viewportHeight);
            float totalHeight = SETTINGS_CONTENT_TOP_PADDING + SETTINGS_CONTENT_BOTTOM_PADDING;
            for (SettingWidget widget : widgets) {
                float h = Math.max(0.0F, widget.getCurrentHeight());
                if (h <= MIN_ALPHA) {
                    continue;
                }
                totalHeight += h + SETTINGS_WIDGET_GAP;
            }
            if (totalHeight > SETTINGS_CONTENT_TOP_PADDING + SETTINGS_CONTENT_BOTTOM_PADDING) {
                totalHeight -= SETTINGS_WIDGET_GAP;
            }
            contentHeight = totalHeight;

            // The scroll target is clamped to the new content height, then handed to the animator,
            // whose eased value offsets the column.
            float maxScroll = Math.max(0.0F, contentHeight - viewportHeight);
            scrollOffset = clamp(scrollOffset, 0.0F, maxScroll);
            scrollAnimator.setTarget(scrollOffset);
            float animatedScrollOffset = clamp(scrollAnimator.getValue(), 0.0F, maxScroll);
            float cursor = viewportY + SETTINGS_CONTENT_TOP_PADDING - animatedScrollOffset;
            // Hidden widgets are still laid out at the current cursor but do not advance it, so
            // they sit at the slot where the next widget starts.
            for (SettingWidget widget : widgets) {
                float h = Math.max(0.0F, widget.getCurrentHeight());
                WidgetLayoutState layoutState = widgetLayoutStates.computeIfAbsent(widget, ignored -> new WidgetLayoutState());
                float animatedY = layoutState.resolve(cursor);
                widget.layout(columnX, animatedY, columnWidth);
                if (h > MIN_ALPHA) {
                    cursor += h + SETTINGS_WIDGET_GAP;
                }
            }
        }

        /**
         * Widgets collapsed to zero height are skipped when drawing the main layer.
         */
        private void render(Renderer2D renderer) {
            for (SettingWidget widget : widgets) {
                if (widget.getCurrentHeight() <= MIN_ALPHA) {
                    continue;
                }
                widget.render(renderer, 1.0F, 1.0F, 0.0F);
            }
        }

        /**
         * Overlays are offered to every widget, including collapsed ones, and are drawn outside
         * the viewport clip.
         */
        private void renderOverlays(Renderer2D renderer) {
            for (SettingWidget widget : widgets) {
                widget.renderOverlay(renderer, 1.0F, 1.0F);
            }
        }

        /**
         * While a widget blocks interaction, only it sees the real pointer. Every other widget,
         * and every widget when the pointer is outside the viewport, is given (-1, -1) in place of
         * the pointer.
         */
        private void updateHoverStates(double mouseX, double mouseY, BoundingBox viewport) {
            SettingWidget blocking = blockingWidget();
            if (blocking != null) {
                blocking.updateHoverState(mouseX, mouseY);
                for (SettingWidget widget : widgets) {
                    if (widget != blocking) {
                        widget.updateHoverState(-1.0D, -1.0D);
                    }
                }
                return;
            }
            boolean inside = viewport.contains(mouseX, mouseY);
            for (SettingWidget widget : widgets) {
                widget.updateHoverState(inside ? mouseX : -1.0D, inside ? mouseY : -1.0D);
            }
        }

        /**
         * A blocking widget gets the click with no viewport check, first as an overlay click and
         * then as a normal click. Otherwise the click must fall inside the viewport, and the first
         * widget that handles it stops the search.
         */
        private boolean handleMouseClick(double mouseX, double mouseY, int button, BoundingBox viewport) {
            SettingWidget blocking = blockingWidget();
            if (blocking != null) {
                if (blocking.handleOverlayClick(mouseX, mouseY, button)) {
                    return true;
                }
                return blocking.handleMouseClick(mouseX, mouseY, button);
            }
            if (!viewport.contains(mouseX, mouseY)) {
                return false;
            }
            for (SettingWidget widget : widgets) {
                if (widget.handleMouseClick(mouseX, mouseY, button)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Widgets such as a blocking overlay get the scroll first. Only an unhandled vertical
         * delta scrolls the page, by 72 px per unit, and the new offset reaches the animator on
         * the next layout.
         */
        private boolean handleMouseScroll(double mouseX, double mouseY, double horizontal, double vertical, BoundingBox viewport) {
            SettingWidget blocking = blockingWidget();
            if (blocking != null) {
                if (blocking.handleOverlayScroll(mouseX, mouseY, horizontal, vertical)) {
                    return true;
                }
                return blocking.handleMouseScroll(mouseX, mouseY, horizontal, vertical);
            }
            if (!viewport.contains(mouseX, mouseY)) {
                return false;
            }
            for (SettingWidget widget : widgets) {
                if (widget.handleMouseScroll(mouseX, mouseY, horizontal, vertical)) {
                    return true;
                }
            }

            if (Math.abs(vertical) <= DELTA_EPSILON) {
                return false;
            }
            float maxScroll = Math.max(0.0F, contentHeight - viewport.height());
            float next = clamp(scrollOffset - (float) vertical * SETTINGS_SCROLL_STEP, 0.0F, maxScroll);
            if (Math.abs(next - scrollOffset) <= 0.5F) {
                return true;
            }
            scrollOffset = next;
            return true;
        }

        /**
         * The drop goes to the first widget that accepts it, and only when the pointer is inside
         * the viewport.
         */
        private boolean handleFileDrop(double mouseX, double mouseY, List<Path> paths, BoundingBox viewport) {
            if (!viewport.contains(mouseX, mouseY)) {
                return false;
            }
            for (SettingWidget widget : widgets) {
                if (widget.handleFileDrop(mouseX, mouseY, paths)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only the first widget that holds the keyboard sees the key, and its result is returned
         * even when false.
         */
        private boolean handleKeyInput(int key, int scancode, int action, int modifiers) {
            for (SettingWidget widget : widgets) {
                if (widget.isKeyboardCaptured()) {
                    return widget.handleKeyInput(key, scancode, action, modifiers);
                }
            }
            return false;
        }

        private boolean handleCharTyped(int codePoint, int modifiers) {
            for (SettingWidget widget : widgets) {
                if (widget.isKeyboardCaptured()) {
                    return widget.handleCharTyped(codePoint, modifiers);
                }
            }
            return false;
        }

        private boolean isKeyboardCaptured() {
            for (SettingWidget widget : widgets) {
                if (widget.isKeyboardCaptured()) {
                    return true;
                }
            }
            return false;
        }

        private boolean isBlockingInteractions() {
            return blockingWidget() != null;
        }

        private boolean hasVisibleWidgets() {
            for (SettingWidget widget : widgets) {
                if (widget.getCurrentHeight() > MIN_ALPHA) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Scroll resets at once, and each widget collapses through its own collapse method. The
         * widgets themselves are kept.
         */
        private void collapse() {
            scrollOffset = 0.0F;
            scrollAnimator.snapTo(0.0F);
            for (SettingWidget widget : widgets) {
                widget.collapse();
            }
        }

        /**
         * The first blocking widget in list order wins.
         */
        private SettingWidget blockingWidget() {
            for (SettingWidget widget : widgets) {
                if (widget.isBlockingInteractions()) {
                    return widget;
                }
            }
            return null;
        }

        /**
         * Widgets with no backing setting always count as visible.
         */
        private boolean resolveWidgetVisibility(SettingWidget widget) {
            Setting<?> setting = widget.getSetting();
            if (setting == null) {
                return true;
            }
            return setting.isVisible();
        }
    }

    /**
     * Eases one widget's y toward its layout position, so widgets glide when items above them
     * appear, hide or scroll.
     */
    @Environment(EnvType.CLIENT)
    private static final class WidgetLayoutState {
        private final SpringFloatAnimator yAnimator = new SpringFloatAnimator(
            AnimationSystem.getInstance(),
            SCROLL_SPRING,
            0.0F,
            -100000.0F,
            100000.0F,
            0.01F,
            0.01F
        );
        private boolean initialized = false;

        /**
         * The first call snaps to the target, so a widget appears in place instead of flying in
         * from the animator's starting value.
         */
        private float resolve(float targetY) {
            if (!initialized) {
                yAnimator.snapTo(targetY);
                initialized = true;
                return targetY;
            }
            yAnimator.setTarget(targetY);
            return yAnimator.getValue();
        }
    }

    /**
     * One widget per setting, in the module's order. A setting is used only when its declared type
     * and its class both match a branch; all other settings get no widget. The crosshair grid
     * widget is built without the popup context.
     */
    private static List<SettingWidget> buildWidgets(Module module, PopupOpenContext popupContext) {
        List<SettingWidget> result = new ArrayList<>();
        for (Setting<?> setting : module.getSettings()) {
            if (setting.getType() == SettingType.SWITCH && setting instanceof SwitchSetting switchSetting) {
                result.add(new BooleanWidget(module, popupContext, switchSetting, SettingValueAccessor.forSetting(switchSetting)));
                continue;
            }
            if (setting.getType() == SettingType.SLIDER && setting instanceof SliderSetting sliderSetting) {
                result.add(new SliderWidget(module, popupContext, sliderSetting, SettingValueAccessor.forSetting(sliderSetting)));
                continue;
            }
            if (setting.getType() == SettingType.COMBO && setting instanceof ComboSetting comboSetting) {
                result.add(new ComboWidget(module, popupContext, comboSetting, SettingValueAccessor.forSetting(comboSetting)));
                continue;
            }
            if (setting.getType() == SettingType.SELECTABLE && setting instanceof SelectableSetting selectableSetting) {
                result.add(new SelectableWidget(module, popupContext, selectableSetting, SettingValueAccessor.forSetting(selectableSetting)));
                continue;
            }
            if (setting.getType() == SettingType.SEQUENCE && setting instanceof SequenceSetting sequenceSetting) {
                result.add(new SequenceWidget(module, popupContext, sequenceSetting, SettingValueAccessor.forSetting(sequenceSetting)));
                continue;
            }
            if (setting.getType() == SettingType.INPUT && setting instanceof InputSetting inputSetting) {
                result.add(new InputWidget(module, popupContext, inputSetting, SettingValueAccessor.forSetting(inputSetting)));
                continue;
            }
            if (setting.getType() == SettingType.COLOR && setting instanceof ColorSetting colorSetting) {
                result.add(new ColorPickerWidget(module, popupContext, colorSetting, SettingValueAccessor.forSetting(colorSetting)));
                continue;
            }
            if (setting.getType() == SettingType.CROSSHAIR_GRID && setting instanceof CrosshairGridSetting gridSetting) {
                int fallbackColor = 0xFFFFFFFF;
                result.add(new CrosshairGridWidget(
                    module,
                    gridSetting,
                    SettingValueAccessor.forSetting(gridSetting),
                    module instanceof CrosshairModule crosshairModule ? crosshairModule::resolvePreviewColorRgba : () -> fallbackColor
                ));
            }
        }
        // Cape modules get two extra widgets after their settings. These have no backing setting,
        // so they always count as visible.
        if (module instanceof CapeModule) {
            result.add(new CapePreviewWidget());
            result.add(new CapeImportWidget());
        }
        return result;
    }

    @Environment(EnvType.CLIENT)
    private record ShellFrame(BoundingBox bounds) {
    }

    /**
     * Plain float rectangle. Its hit test includes all four edges.
     */
    @Environment(EnvType.CLIENT)
    private record BoundingBox(float x, float y, float width, float height) {
        private static final BoundingBox EMPTY = new BoundingBox(0.0F, 0.0F, 0.0F, 0.0F);

        private boolean contains(double px, double py) {
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }

        private float right() {
            return x + width;
        }

        private float bottom() {
            return y + height;
        }

        private float centerY() {
            return y + height * 0.5F;
        }
    }

    /**
     * Pairs a tab's value and label with its bounds, so one list serves both drawing and click
     * hit-testing.
     */
    @Environment(EnvType.CLIENT)
    private record TabLayout<T>(T value, String label, BoundingBox bounds) {
    }

    /**
     * A card's module and bounds as recorded during the last render; handleMouseClick maps clicks
     * back to modules through these.
     */
    @Environment(EnvType.CLIENT)
    private record ModuleCardLayout(Module module, BoundingBox bounds) {
    }
}
