/*
 * Draws an animated, right-aligned HUD list of enabled modules on each render event and publishes
 * the panel's screen bounds for other code. While the module is enabled it holds a render-bus
 * subscription, which onEnable opens and onDisable closes. Each frame builds one descriptor per
 * registered module (its text, measured width and active flag) and sorts them widest first. It
 * then advances the per-module animation state in rowStates to get each row's slide, vertical
 * position and height. The rows' combined size sets up a DraggableManager drag session whose
 * position anchors the panel, and each row is drawn inside its own clip and alpha push with
 * optional blur, a background, an accent bar and shadowed text.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.Module;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.draggable.DraggableManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Renders the draggable HUD module list overlay during the shared render bus pass.
 */
@Environment(EnvType.CLIENT)
public final class ModuleListModule extends Module {

    private static final String MODULE_NAME = "Module List";
    private static final String DRAG_HANDLE_ID = "module.module_list";

    /**
     * Set once by ensureSingleton, and a second construction throws instead of replacing it;
     * volatile so readers of getInstanceIfAvailable see the published reference.
     */
    private static volatile ModuleListModule instance;

    private static final float DEFAULT_TOP_MARGIN = 8.0f;
    private static final float DEFAULT_RIGHT_MARGIN = 8.0f;
    private static final float MIN_DRAG_SIZE = 1.0f;
    private static final float DEFAULT_INITIAL_SCALE = 2.0f;

    private static final float MAX_MODULE_LIST_SCALE = 4.0f;

    private static final float ROW_HEIGHT = 12.0f;
    private static final float BACKGROUND_LEFT_PAD = 6.5f;
    private static final float TEXT_SIZE = 8.0f;
    private static final float BAR_RADIUS = 1.0f;
    private static final float BAR_WIDTH = 1.0f;
    private static final float BAR_HEIGHT = 8.0f;
    private static final float BAR_Y = 2.0f;
    private static final float BAR_SHADOW_OFFSET = 0.5f;
    private static final float BAR_SHADOW_Y = 2.5f;
    private static final float BAR_LEFT_OFFSET = -4.5f;
    private static final float BAR_RIGHT_OFFSET = 2.5f;
    private static final float TEXT_OFFSET_LEFT = 2.0f;
    private static final float TEXT_OFFSET_NONE = 3.5f;
    private static final float TEXT_OFFSET_RIGHT = 4.25f;
    private static final int ROW_BACKGROUND_COLOR = 0x80090909;

    private static final float BLUR_STRENGTH = 7.0f;

    private static final float MIN_RENDER_ALPHA = 0.001f;
    private static final float VISIBILITY_EPSILON = 0.001f;
    /**
     * Animation values within this distance of 0, 1 or their target are snapped to it, so rows
     * settle exactly instead of creeping.
     */
    private static final float LAYOUT_EPSILON = 0.01f;
    private static final long X_DURATION_MILLIS = 400L;
    private static final long Y_DURATION_MILLIS = 600L;
    private static final long HEIGHT_DURATION_MILLIS = 200L;
    /**
     * Row x offsets are added to the panel's right edge, so a hidden row sits 8 units past that
     * edge, while a visible row sits at -width and its text ends at the edge.
     */
    private static final float HIDDEN_X_OFFSET = DEFAULT_RIGHT_MARGIN;

    private final ColorSetting primaryColor;
    private final ColorSetting secondaryColor;
    private final ComboSetting barMode;
    private final SwitchSetting lowercase;
    private final SwitchSetting showSuffix;

    /**
     * Animation state per module, created lazily in updateLayouts and never removed here, so a
     * module keeps its slide and height across frames even while inactive.
     */
    private final Map<Module, RowState> rowStates = new HashMap<>();

    private AutoCloseable renderSubscription;
    private FontObject moduleListFont;
    /**
     * Reset to all zeros on every path where nothing is drawn, so callers never see a stale
     * frame's bounds.
     */
    private volatile LayoutSnapshot layoutSnapshot = LayoutSnapshot.empty();

    public ModuleListModule() {
        super(
            MODULE_NAME,
            "anomatweaks:icons/module/effects",
            "Renders an Opal-inspired animated module list with blur and draggable placement.",
            ModuleCategory.CLIENT,
            new KeyBinding(-1)
        );

        // Runs before any setting is added, so a duplicate construction fails before registering
        // settings.
        ensureSingleton();

        this.primaryColor = addSetting(new ColorSetting("Primary Color", ColorSetting.ColorValue.fromRgba(0xFF2DBFFE)));
        this.secondaryColor = addSetting(new ColorSetting("Secondary Color", ColorSetting.ColorValue.fromRgba(0xFF2499CB)));
        this.barMode = addSetting(new ComboSetting("Bar Mode", List.of("Left", "Right", "None"), "Left"));
        this.lowercase = addSetting(new SwitchSetting("Lowercase", true));
        this.showSuffix = addSetting(new SwitchSetting("Show Suffix", true));

        setEnabled(true);
    }

    private void ensureSingleton() {
        if (instance != null) {
            throw new IllegalStateException("ModuleListModule is already initialized");
        }
        instance = this;
    }

    public static ModuleListModule getInstanceIfAvailable() {
        return instance;
    }

    /**
     * Returning false means collectDescriptors marks this module inactive and updateLayouts drops
     * its row, so the list never shows itself.
     */
    @Override
    public boolean isVisibleInModuleList() {
        return false;
    }

    @Override
    protected void onEnable() {
        // Closing any earlier subscription first keeps repeated enables from registering the
        // handler twice.
        unsubscribe();
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 0);
    }

    @Override
    protected void onDisable() {
        unsubscribe();
        layoutSnapshot = LayoutSnapshot.empty();
    }

    public LayoutSnapshot getLayoutSnapshot() {
        return layoutSnapshot;
    }

    private void handleRenderEvent(RenderEvent event) {
        renderModuleList(event);
    }

    private void renderModuleList(RenderEvent event) {
        class_310 client = event.client();
        // No list is drawn and the snapshot is emptied when either of the two checked client
        // references is null or the checked option flag is set.
        if (client.field_1724 == null || client.field_1687 == null || client.field_1690.field_1842) {
            layoutSnapshot = LayoutSnapshot.empty();
            return;
        }

        if (HudScreenVisibility.shouldHide(client)) {
            layoutSnapshot = LayoutSnapshot.empty();
            return;
        }
        // The menu's HUD fade alpha also scales the whole panel below, and a near-zero value skips
        // the frame entirely.
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        if (hudAlpha <= MIN_RENDER_ALPHA) {
            layoutSnapshot = LayoutSnapshot.empty();
            return;
        }

        FontObject font = resolveModuleListFont();
        if (font == null) {
            layoutSnapshot = LayoutSnapshot.empty();
            return;
        }

        Renderer2D renderer = event.renderer();
        // One timestamp for the whole frame, so every row animates against the same clock.
        long nowNanos = System.nanoTime();
        List<RowDescriptor> descriptors = collectDescriptors(renderer, font);
        List<RowLayout> rows = updateLayouts(descriptors, nowNanos);
        if (rows.isEmpty()) {
            layoutSnapshot = LayoutSnapshot.empty();
            return;
        }

        // Width is the widest row; height is the lowest row bottom, which is target y plus
        // ROW_HEIGHT scaled by growth. For example, two fully grown rows at 0 and 12 give 24.
        float maxRowWidth = 0.0f;
        float totalHeight = 0.0f;
        for (RowLayout row : rows) {
            maxRowWidth = Math.max(maxRowWidth, row.width());
            totalHeight = Math.max(totalHeight, row.targetY() + ROW_HEIGHT * row.heightProgress());
        }

        // Drag bounds include the background's left pad and are kept at least 1 unit in each
        // direction.
        float dragWidth = Math.max(MIN_DRAG_SIZE, maxRowWidth + BACKGROUND_LEFT_PAD);
        float dragHeight = Math.max(MIN_DRAG_SIZE, totalHeight);

        // The default position hugs the viewport's right side with an 8-unit margin, clamped at 0:
        // a viewport of 400 and dragWidth 80 give 312. The session returns the position actually
        // used.
        float preferredX = Math.max(0.0f, event.viewportWidth() - dragWidth - DEFAULT_RIGHT_MARGIN);
        float preferredY = DEFAULT_TOP_MARGIN;
        DraggableManager dragManager = DraggableManager.getInstance();
        DraggableManager.DragSession session = dragManager.beginDrag(
            DRAG_HANDLE_ID,
            preferredX,
            preferredY,
            dragWidth,
            dragHeight,
            true,
            DEFAULT_INITIAL_SCALE,
            MAX_MODULE_LIST_SCALE
        );
        float panelX = session.positionX();
        float panelY = session.positionY();
        float rightEdge = panelX + dragWidth;

        // Width and height come from the session rather than from dragWidth/dragHeight, and the
        // session height fills both the height and totalHeight fields.
        layoutSnapshot = new LayoutSnapshot(panelX, panelY, session.width(), session.height(), session.height());

        // Measuring "Ag" gives a height that covers both ascenders and descenders, which is used
        // to centre every row's text vertically.
        float textHeight = renderer.measureText(font, "Ag", TEXT_SIZE).height;

        BarMode resolvedBarMode = BarMode.fromSetting(barMode.getValue());
        boolean blurEnabled = shouldRenderBlur();
        long colorTimeMillis = System.currentTimeMillis();
        // The finally block always pops this alpha and ends the drag session, even if drawing a
        // row throws.
        renderer.pushAlpha(hudAlpha);
        try {
            if (blurEnabled) {
                float blurStrength = HudBlurSupport.resolveStrength(
                    event.viewportWidth(),
                    event.viewportHeight(),
                    BLUR_STRENGTH
                );
                // The blur region is prepared once for the whole panel, and each row then blurs
                // its own rectangle inside it.
                if (blurStrength > MIN_RENDER_ALPHA) {
                    renderer.prepareBlurRegion(panelX, panelY, dragWidth, dragHeight, blurStrength);
                }
            }

            for (RowLayout row : rows) {
                renderRow(
                    renderer,
                    font,
                    row,
                    rightEdge,
                    panelY,
                    textHeight,
                    resolvedBarMode,
                    blurEnabled,
                    colorTimeMillis
                );
            }
        } finally {
            renderer.popAlpha();
            dragManager.endDrag(session);
        }
    }

    /**
     * Every registered module gets a descriptor, inactive ones included, so rows that were
     * switched off can still animate out. Sorting widest first, with ties broken by name ignoring
     * case, makes the list narrow going down.
     */
    private List<RowDescriptor> collectDescriptors(Renderer2D renderer, FontObject font) {
        boolean lowercaseEnabled = Boolean.TRUE.equals(lowercase.getValue());
        boolean showSuffixEnabled = Boolean.TRUE.equals(showSuffix.getValue());
        List<RowDescriptor> descriptors = new ArrayList<>();

        for (Module module : ModuleRegistry.getAll()) {
            String text = buildRowText(module, showSuffixEnabled, lowercaseEnabled);
            float width = renderer.measureText(font, text, TEXT_SIZE).width;
            boolean active = module.isEnabled() && module.isVisibleInModuleList();
            descriptors.add(new RowDescriptor(module, text, width, active));
        }

        descriptors.sort(
            Comparator
                .comparingDouble(RowDescriptor::width)
                .reversed()
                .thenComparing(descriptor -> descriptor.module().getName(), String.CASE_INSENSITIVE_ORDER)
        );
        return descriptors;
    }

    /**
     * Walks descriptors in sorted order with a cursor that grows by each row's current height, so
     * a collapsing row pulls the rows below it up smoothly. Only sufficiently visible rows are
     * returned, and index counts only the returned rows.
     */
    private List<RowLayout> updateLayouts(List<RowDescriptor> descriptors, long nowNanos) {
        List<RowLayout> layouts = new ArrayList<>();
        float layoutCursor = 0.0f;
        int rowIndex = 0;

        for (RowDescriptor descriptor : descriptors) {
            RowState state = rowStates.computeIfAbsent(descriptor.module(), ignored -> new RowState());
            // On the first sighting the module is parked hidden, with zero height, at the current
            // cursor.
            state.ensureInitialized(layoutCursor);
            state.label = descriptor.text();
            state.width = descriptor.width();

            // On the first frame a module is active, its animations restart from hidden and zero
            // height, so it slides and grows in rather than popping; later toggles animate from
            // wherever the state currently is.
            if (descriptor.active() && !state.activatedOnce) {
                state.xAnimation.snapTo(HIDDEN_X_OFFSET);
                state.yAnimation.snapTo(layoutCursor);
                state.heightAnimation.snapTo(0.0f);
                state.activatedOnce = true;
            }

            float heightProgress = state.heightAnimation.update(descriptor.active() ? 1.0f : 0.0f, nowNanos);
            heightProgress = snapAnimationProgress(heightProgress);
            float targetY = layoutCursor;
            float y = snapIfClose(state.yAnimation.update(targetY, nowNanos), targetY);

            float targetX = descriptor.active() ? -descriptor.width() : HIDDEN_X_OFFSET;
            float x = snapIfClose(state.xAnimation.update(targetX, nowNanos), targetX);
            // Visibility is the larger of height growth and slide position, so a row that has
            // already collapsed keeps drawing while it slides out. For example, width 50 and x -21
            // give t = 29/58 = 0.5 and visibility 0.5.
            float slideVisibility = computeSlideVisibility(x, descriptor.width());
            float visualProgress = Math.max(heightProgress, slideVisibility);

            if (visualProgress > VISIBILITY_EPSILON && descriptor.module().isVisibleInModuleList()) {
                layouts.add(new RowLayout(
                    descriptor.module(),
                    descriptor.text(),
                    rowIndex,
                    descriptor.width(),
                    x,
                    y,
                    targetY,
                    heightProgress,
                    visualProgress
                ));
                rowIndex++;
            }

            // The cursor advances for rows that were not emitted too, but only by their current
            // grown height, which is zero once a row is fully collapsed.
            layoutCursor += ROW_HEIGHT * heightProgress;
        }

        return layouts;
    }

    private void renderRow(
        Renderer2D renderer,
        FontObject font,
        RowLayout row,
        float rightEdge,
        float panelY,
        float textHeight,
        BarMode barMode,
        boolean blurEnabled,
        long colorTimeMillis
    ) {
        // visualProgress drives both the row's alpha and its clip height: at 0.5 the 12-unit row
        // is clipped to its top 6 units.
        float rowAlpha = clamp01(row.visualProgress());
        if (rowAlpha <= MIN_RENDER_ALPHA) {
            return;
        }

        // The row top is rounded to a whole pixel, and the clip rectangle uses rounded integers of
        // at least 1.
        float backgroundY = snapToPixel(panelY + row.y());
        float backgroundHeight = ROW_HEIGHT;
        float clipHeight = Math.max(MIN_DRAG_SIZE, backgroundHeight * rowAlpha);
        float visibleX = rightEdge + row.x();
        float backgroundX = visibleX - BACKGROUND_LEFT_PAD;
        float backgroundWidth = row.width() + BACKGROUND_LEFT_PAD;
        renderer.pushClipRect(
            Math.round(backgroundX),
            Math.round(backgroundY),
            Math.max(1, Math.round(backgroundWidth)),
            Math.max(1, Math.round(clipHeight))
        );
        renderer.pushAlpha(rowAlpha);

        try {
            if (blurEnabled) {
                // The blur is drawn before the background, so the translucent rectangle tints it.
                renderer.blurRegion(backgroundX, backgroundY, backgroundWidth, backgroundHeight, 0.0f, 1.0f);
            }
            renderer.rect(
                backgroundX,
                backgroundY,
                backgroundWidth,
                backgroundHeight,
                ROW_BACKGROUND_COLOR
            );

            int color = resolveAnimatedColor(row, colorTimeMillis);

            if (barMode != BarMode.NONE) {
                // The left bar sits 4.5 units left of the text's start, inside the 6.5-unit pad;
                // the right bar sits 2.5 units short of the text's width.
                float barOffset = barMode == BarMode.LEFT ? BAR_LEFT_OFFSET : row.width() - BAR_RIGHT_OFFSET;
                float barX = visibleX + barOffset;
                float barY = backgroundY + BAR_Y;
                float barShadowX = barX + BAR_SHADOW_OFFSET;
                float barShadowY = backgroundY + BAR_SHADOW_Y;
                renderer.rect(barShadowX, barShadowY, BAR_WIDTH, BAR_HEIGHT, BAR_RADIUS, getShadowColor(color));
                renderer.rect(barX, barY, BAR_WIDTH, BAR_HEIGHT, BAR_RADIUS, color);
            }

            float textSize = TEXT_SIZE;
            float textOffset = resolveTextOffset(barMode);
            float textX = visibleX - textOffset;
            // The measured text height is centred in the row and the baseline is then moved down
            // 80% of that height: a textHeight of 8 gives (12 - 8) * 0.5 + 6.4 = 8.4 below the row
            // top.
            float textBaselineY = backgroundY + ((backgroundHeight - textHeight) * 0.5f) + (textHeight * 0.8f);
            // The shadow uses the quarter-brightness colour at 78% alpha, drawn half a unit down
            // and to the right behind the main text.
            int shadowColor = Color.modulateAlpha(getShadowColor(color), 0.78f);
            renderer.text(font, textX + 0.5f, textBaselineY + 0.5f, textSize, row.text(), shadowColor, "l");
            renderer.text(font, textX, textBaselineY, textSize, row.text(), color, "l");
        } finally {
            renderer.popAlpha();
            renderer.popClipRect();
        }
    }

    /**
     * A suffix is appended after one space only when suffixes are shown and the suffix is non-null
     * and not blank after trimming. Lowercasing uses Locale.ROOT, so the output does not depend on
     * the default locale.
     */
    private String buildRowText(Module module, boolean showSuffixEnabled, boolean lowercaseEnabled) {
        StringBuilder builder = new StringBuilder(module.getName());
        String suffix = module.getModuleListSuffix();
        if (showSuffixEnabled && suffix != null) {
            String trimmedSuffix = suffix.trim();
            if (!trimmedSuffix.isEmpty()) {
                builder.append(' ').append(trimmedSuffix);
            }
        }

        String text = builder.toString();
        return lowercaseEnabled ? text.toLowerCase(Locale.ROOT) : text;
    }

    private FontObject resolveModuleListFont() {
        // Cached after the first lookup; if the registry field is null this returns null, and
        // renderModuleList skips the frame.
        if (moduleListFont == null) {
            moduleListFont = FontRegistry.INTER_MEDIUM;
        }
        return moduleListFont;
    }

    private int resolveAnimatedColor(RowLayout row, long colorTimeMillis) {
        int primary = resolveColor(primaryColor);
        int secondary = resolveColor(secondaryColor);
        // Each row's colour phase is shifted by 20 per index, so the gradient appears to travel
        // down the list.
        return interpolateColorsBackAndForth(colorTimeMillis, 6, row.index() * 20, primary, secondary);
    }

    private int resolveColor(ColorSetting setting) {
        ColorSetting.ColorValue value = setting.getValue();
        // A null setting value falls back to the setting's default colour.
        if (value == null) {
            value = setting.getDefaultValue();
        }
        return value.toRgba();
    }

    private void unsubscribe() {
        if (renderSubscription == null) {
            return;
        }

        // Exceptions from close are swallowed and the field is cleared either way, so a failing
        // close does not stop a later subscribe.
        try {
            renderSubscription.close();
        } catch (Exception ignored) {
        }
        renderSubscription = null;
    }

    private boolean shouldRenderBlur() {
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        // Blur defaults to on when the menu settings module is not available.
        return menuSettings == null || menuSettings.isHudBlurEnabled();
    }

    private static float resolveTextOffset(BarMode barMode) {
        return switch (barMode) {
            case LEFT -> TEXT_OFFSET_LEFT;
            case RIGHT -> TEXT_OFFSET_RIGHT;
            case NONE -> TEXT_OFFSET_NONE;
        };
    }

    private static float clamp01(float value) {
        if (value <= 0.0f) {
            return 0.0f;
        }

        if (value >= 1.0f) {
            return 1.0f;
        }

        return value;
    }

    /**
     * Maps x linearly from the visible position (-width gives 1) to the hidden one (+8 gives 0),
     * clamped to that range. A zero width counts as invisible, and the max guards the divisor.
     */
    private static float computeSlideVisibility(float x, float width) {
        if (width <= 0.0f) {
            return 0.0f;
        }

        float visibleX = -width;
        float hiddenX = HIDDEN_X_OFFSET;
        float t = (x - visibleX) / Math.max(0.0001f, hiddenX - visibleX);
        return 1.0f - clamp01(t);
    }

    private static float snapAnimationProgress(float value) {
        if (value <= LAYOUT_EPSILON) {
            return 0.0f;
        }

        if (value >= 1.0f - LAYOUT_EPSILON) {
            return 1.0f;
        }

        return value;
    }

    private static float snapIfClose(float value, float target) {
        return Math.abs(value - target) <= LAYOUT_EPSILON ? target : value;
    }

    private static float snapToPixel(float value) {
        return Math.round(value);
    }

    /**
     * Quarters each RGB channel and keeps alpha. The mask clears each channel's low two bits so
     * the shift cannot move bits into the neighbouring channel: 0xFF2DBFFE becomes 0xFF0B2F3F.
     */
    private static int getShadowColor(int color) {
        return ((color & 0x00FCFCFC) >> 2) | (color & 0xFF000000);
    }

    /**
     * Time divided by speed gives steps of 6 ms, offset by index and wrapped to 0..359, then
     * folded into a triangle wave (0 to 180 and back) and doubled, so the lerp factor runs 0 to 1
     * and back. For example, 1080 ms at index 0 gives 180, then 360, then a factor of 1 (the
     * secondary colour).
     */
    private static int interpolateColorsBackAndForth(long colorTimeMillis, int speed, int index, int startColor, int endColor) {
        int angle = (int) ((colorTimeMillis / speed - index) % 360);
        angle = angle >= 180 ? 360 - angle : angle;
        angle *= 2;
        return Color.lerp(startColor, endColor, angle / 360.0f);
    }

    /**
     * Rises steeply and then flattens: 0.5 gives about 0.969. The formula alone would give 1 -
     * 2^-10 at progress 1, so the check returns exactly 1 there.
     */
    private static float easeOutExpo(float progress) {
        if (progress >= 1.0f) {
            return 1.0f;
        }

        return 1.0f - (float) Math.pow(2.0, -10.0 * progress);
    }

    /**
     * Slow at both ends and symmetric: 0.25 gives 0.0625 and 0.5 gives 0.5.
     */
    private static float easeInOutCubic(float progress) {
        if (progress < 0.5f) {
            return 4.0f * progress * progress * progress;
        }

        float shifted = (-2.0f * progress) + 2.0f;
        return 1.0f - (shifted * shifted * shifted * 0.5f);
    }

    @Environment(EnvType.CLIENT)
    private enum BarMode {
        LEFT,
        RIGHT,
        NONE;

        /**
         * Matching ignores case, and any other string, null included, falls back to LEFT.
         */
        static BarMode fromSetting(String value) {
            if ("Right".equalsIgnoreCase(value)) {
                return RIGHT;
            }

            if ("None".equalsIgnoreCase(value)) {
                return NONE;
            }

            return LEFT;
        }
    }

    @Environment(EnvType.CLIENT)
    public record LayoutSnapshot(float x, float y, float width, float height, float totalHeight) {

        private static LayoutSnapshot empty() {
            return new LayoutSnapshot(0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
    }

    @Environment(EnvType.CLIENT)
    private record RowDescriptor(
        Module module,
        String text,
        float width,
        boolean active
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record RowLayout(
        Module module,
        String text,
        int index,
        float width,
        float x,
        float y,
        float targetY,
        float heightProgress,
        float visualProgress
    ) {
    }

    @Environment(EnvType.CLIENT)
    private static final class RowState {

        private final TimedFloatAnimation xAnimation = new TimedFloatAnimation(X_DURATION_MILLIS, ModuleListModule::easeOutExpo);
        private final TimedFloatAnimation yAnimation = new TimedFloatAnimation(Y_DURATION_MILLIS, ModuleListModule::easeOutExpo);
        private final TimedFloatAnimation heightAnimation = new TimedFloatAnimation(HEIGHT_DURATION_MILLIS, ModuleListModule::easeInOutCubic);

        private String label;
        private float width;
        private boolean initialized;
        private boolean activatedOnce;

        void ensureInitialized(float initialY) {
            if (initialized) {
                return;
            }

            xAnimation.snapTo(HIDDEN_X_OFFSET);
            yAnimation.snapTo(initialY);
            heightAnimation.snapTo(0.0f);
            initialized = true;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class TimedFloatAnimation {

        private final long durationNanos;
        private final Easing easing;

        private float value;
        private float startValue;
        private float targetValue;
        private long startTimeNanos;
        private boolean initialized;

        private TimedFloatAnimation(long durationMillis, Easing easing) {
            this.durationNanos = Math.max(1L, durationMillis) * 1_000_000L;
            this.easing = easing;
        }

        float update(float target, long nowNanos) {
            // The first update takes the target directly, with no animation.
            if (!initialized) {
                snapTo(target);
                return value;
            }

            float current = getValue(nowNanos);
            // Comparing with the stored target keeps an unchanged target from restarting the timer
            // every frame.
            if (Math.abs(target - targetValue) > 0.0001f) {
                startValue = current;
                targetValue = target;
                startTimeNanos = nowNanos;
            }

            value = getValue(nowNanos);
            return value;
        }

        void snapTo(float newValue) {
            initialized = true;
            value = newValue;
            startValue = newValue;
            targetValue = newValue;
            // The start time here comes from System.nanoTime rather than the frame clock, but
            // because start equals target getValue returns the target regardless of time.
            startTimeNanos = System.nanoTime();
        }

        private float getValue(long nowNanos) {
            if (!initialized) {
                return 0.0f;
            }

            if (durationNanos <= 0L || Math.abs(targetValue - startValue) <= 0.0001f) {
                return targetValue;
            }

            // Elapsed time over duration is clamped, so once the duration has passed the value
            // holds at the target.
            float progress = clamp01((float) (nowNanos - startTimeNanos) / durationNanos);
            return startValue + ((targetValue - startValue) * easing.apply(progress));
        }
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Easing {

        float apply(float progress);
    }
}
