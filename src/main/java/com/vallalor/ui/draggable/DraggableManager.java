/*
 * Positions, scales and fades draggable HUD elements frame by frame, and persists their layout as
 * fractions of the viewport. Each frame starts with beginFrame, which samples viewport size,
 * cursor, left mouse button and Alt through GLFW. Elements then call beginDrag, draw at the
 * returned DragSession and hand it back to endDrag, and endFrame evicts states that have not been
 * drawn recently. Inside beginDrag an element is placed from its persisted layout or preferred
 * position, dragged with screen and neighbour snapping, and kept from overlapping others; on
 * release it may join a chain linked through leftAttachedId and rightAttachedId. Layout edits go
 * into persistedLayouts and notify ConfigManager, and renderUnifiedGroupBackgrounds paints one
 * shared panel behind each chain when the unified group style is on.
 */
package com.vallalor.ui.draggable;

import com.vallalor.config.ConfigManager;
import com.vallalor.menu.MenuManager;
import com.vallalor.mixin.ChatScreenAccessor;
import com.vallalor.module.client.BetterTabModule;
import com.vallalor.module.client.HudBlurSupport;
import com.vallalor.module.client.HudColorPickerController;
import com.vallalor.module.client.MenuSettingsModule;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.Easings;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_408;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class DraggableManager {
    /**
     * Only ids in this set can be linked into chains; isGroupAttachable trims the id before
     * looking it up. In unified style, isMergedPairCandidateAllowed further fixes the order of the
     * two ids within a chain.
     */
    private static final Set<String> PAIR_ATTACHABLE_IDS = Set.of(
        "module.watermark",
        "module.fps_hud"
    );

    /**
     * Single shared instance; the constructor is private, so all callers share one set of drag
     * states and persisted layouts.
     */
    private static final DraggableManager INSTANCE = new DraggableManager();

    /**
     * While an element is being dragged, its alpha animator is aimed at 65% opacity. At rest the
     * target is fully opaque.
     */
    private static final float DRAGGING_ALPHA_MULTIPLIER = 0.65f;
    private static final float RESTING_ALPHA_MULTIPLIER = 1.0f;
    private static final float MIN_ALPHA_MULTIPLIER = 0.0f;
    private static final float MAX_ALPHA_MULTIPLIER = 1.0f;
    /**
     * Position and velocity tolerances handed to the alpha animators. ALPHA_APPLY_EPSILON decides
     * when an alpha is close enough to 0 or 1 to skip pushing it.
     */
    private static final float ALPHA_POSITION_TOLERANCE = 0.0005f;
    private static final float ALPHA_VELOCITY_TOLERANCE = 0.0005f;
    private static final float ALPHA_APPLY_EPSILON = 0.001f;
    private static final SpringConfig DRAG_ALPHA_SPRING = SpringConfig.of(2.5f, 0.90f);
    private static final SpringConfig TAB_OVERLAP_ALPHA_SPRING = SpringConfig.of(3.2f, 0.90f);
    /**
     * The player-list bounds are grown by this many pixels on every side before the overlap test
     * in shouldFadeForPlayerList.
     */
    private static final float TAB_OVERLAP_PADDING = 6.0f;

    private static final float DEFAULT_SCALE = 1.0f;
    /**
     * MIN_SCALE and MAX_SCALE bound the user-chosen scale by default. Callers may raise the upper
     * bound through beginDrag's maxScale, but never past MAX_PERSISTED_SCALE.
     */
    private static final float MIN_SCALE = 0.65f;
    private static final float MAX_SCALE = 1.75f;
    /**
     * Hard ceiling for any scale bound or persisted scale. clampPersistedScale clamps into
     * [MIN_SCALE, 4].
     */
    private static final float MAX_PERSISTED_SCALE = 4.0f;
    /**
     * Change in target scale per scroll notch in handleScaleScrollAtFramebuffer. For example, 1.00
     * becomes 1.05 after one upward notch.
     */
    private static final float SCALE_STEP = 0.05f;
    private static final float SCALE_POSITION_TOLERANCE = 0.0005f;
    private static final float SCALE_VELOCITY_TOLERANCE = 0.0005f;
    private static final float SCALE_APPLY_EPSILON = 0.001f;
    /**
     * Pixel-density band for resolveAutomaticHudScale. At a density of 1.75 or more there is no
     * boost, and at 1.25 or less the boost is full, with linear interpolation in between.
     */
    private static final float AUTO_SCALE_LOW_DENSITY_THRESHOLD = 1.25f;
    private static final float AUTO_SCALE_HIGH_DENSITY_THRESHOLD = 1.75f;
    /**
     * Largest automatic boost above 1.0, plus an extra bonus when the framebuffer's smaller side
     * is 1080 or less. The two together cap the automatic scale at 1.22.
     */
    private static final float AUTO_SCALE_MAX_BOOST = 0.18f;
    private static final float AUTO_SCALE_SMALL_FRAMEBUFFER_BONUS = 0.04f;
    private static final SpringConfig HUD_SCALE_SPRING = SpringConfig.of(3.0f, 0.86f);

    /**
     * Snap distance to screen edges and centre lines. It is wider than HUD_SNAP_THRESHOLD, so
     * viewport alignment grabs from further away than alignment with other elements.
     */
    private static final float SCREEN_SNAP_THRESHOLD = 5.0f;
    private static final float HUD_SNAP_THRESHOLD = 2.0f;
    /**
     * Spacing used when one element snaps to sit beside another element instead of aligning with
     * it.
     */
    private static final float HUD_SNAP_GAP = 6.0f;
    /**
     * Largest horizontal distance between a released element and an attach slot for the slot to be
     * accepted.
     */
    private static final float HUD_ATTACH_THRESHOLD = 12.0f;
    /**
     * Gap between chained members in normal style. In unified style HUD_MERGED_ATTACH_GAP, which
     * is zero, is used so members touch and share one background.
     */
    private static final float HUD_ATTACH_GAP = 10.0f;
    private static final float HUD_MERGED_ATTACH_GAP = 0.0f;
    private static final float GROUP_DETACH_THRESHOLD = 18.0f;
    private static final float GUIDE_THICKNESS = 1.0f;
    private static final float GUIDE_ALPHA = 0.55f;
    /**
     * An element counts as visible for snapping, overlap and grouping if it was drawn in the
     * current frame or the one before. This covers elements drawn later in the current frame,
     * which still carry the previous frame's data.
     */
    private static final long SNAP_VISIBILITY_FRAME_WINDOW = 1L;
    /**
     * endFrame removes states whose last drawn frame is more than this many frames old.
     */
    private static final long INACTIVE_STATE_FRAME_GRACE = 4L;
    /**
     * Guide colour used when MenuSettingsModule is unavailable; resolveGuideColor replaces its
     * alpha byte either way.
     */
    private static final int GUIDE_COLOR_FALLBACK = 0xFF83A6E8;

    /**
     * Also used by approximatelyEquals for normalized positions, where it is a fraction of the
     * viewport. On a 1920-wide viewport that is about 0.96 px.
     */
    private static final float POSITION_TOLERANCE = 0.0005f;
    private static final SpringConfig HUD_POSITION_SPRING = SpringConfig.of(2.6f, 0.78f);
    /**
     * Corner radius, blur strength and colour layers of the shared group panel, applied in
     * renderUnifiedGroupBackgrounds in the order shadow, base, clipped gradient, optional blur,
     * overlay.
     */
    private static final float MERGED_PANEL_RADIUS = 8.0f;
    private static final float MERGED_PANEL_BLUR_STRENGTH = 10.5f;
    private static final int MERGED_PANEL_SHADOW_COLOR = 0x24000000;
    private static final int MERGED_PANEL_BASE_COLOR = 0x29050505;
    private static final int MERGED_PANEL_TOP_LEFT = 0x33171212;
    private static final int MERGED_PANEL_TOP_RIGHT = 0x29141010;
    private static final int MERGED_PANEL_BOTTOM_RIGHT = 0x47080808;
    private static final int MERGED_PANEL_BOTTOM_LEFT = 0x520D0C0C;
    private static final int MERGED_PANEL_OVERLAY = 0x47111010;
    /**
     * Gap kept between the lowest resting element and the top of the chat field while chat is
     * open; resolveHudBottomBoundary subtracts it before converting to framebuffer units.
     */
    private static final float CHAT_INPUT_CLEARANCE = 3.0f;

    /**
     * Keyed by the id exactly as passed to beginDrag. Link lookups and persistedLayouts use the
     * trimmed id from normalizeId.
     */
    private final Map<String, DragState> dragStates = new HashMap<>();
    /**
     * Persisted layouts keyed by normalized id, holding viewport-relative position, scale and
     * chain links. loadPersistedLayouts fills this map and snapshotPersistedLayouts reads it.
     */
    private final Map<String, PersistedLayout> persistedLayouts = new ConcurrentHashMap<>();

    /**
     * Set by beginFrame and cleared by endFrame. ensureFrame makes beginDrag throw outside that
     * window.
     */
    private Renderer2D renderer;
    private boolean frameActive;
    private float cursorX;
    private float cursorY;
    private boolean pointerValid;
    private boolean pointerPressed;
    private boolean altPressed;
    private boolean chatOpen;
    private boolean hudEditMode;
    /**
     * Id of the one element currently being dragged. A press on an overlapping element cannot
     * start a second drag while this is set, and it is cleared as soon as the button is not held.
     */
    private String activeDragId;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * Lowest y a resting element may reach this frame. It equals the viewport height unless chat
     * is open, in which case it is the chat field's top edge.
     */
    private float hudBottomBoundary;
    /**
     * Automatic multiplier from pixel density, recomputed every beginFrame and applied on top of
     * each element's user scale unless beginUnscaledDrag is used.
     */
    private float automaticHudScale = DEFAULT_SCALE;
    /**
     * Incremented once per beginFrame. States compare their lastSeenFrameId against it to decide
     * visibility, hover eligibility and eviction.
     */
    private long currentFrameId;
    /**
     * Counts beginDrag calls in the current frame. renderOrder lets findHoveredState prefer the
     * element drawn last, which is the one on top.
     */
    private int frameOrderCounter;

    private DraggableManager() {
    }

    public static DraggableManager getInstance() {
        return INSTANCE;
    }

    /**
     * Both the stored flag and an open menu are required, so the flag can stay set while the menu
     * is closed and edit mode comes back when the menu reopens.
     */
    public boolean isHudEditMode() {
        return hudEditMode && MenuManager.isMenuOpen();
    }

    /**
     * Returns the effective mode, which is still false if the menu is closed even when the flag
     * was just switched on.
     */
    public boolean toggleHudEditMode() {
        setHudEditMode(!hudEditMode);
        return isHudEditMode();
    }

    /**
     * No-op when the flag is unchanged. Switching off clears every drag flag and the active id, so
     * no element is left in a dragging state when edit mode returns.
     */
    public void setHudEditMode(boolean enabled) {
        if (this.hudEditMode == enabled) {
            return;
        }
        this.hudEditMode = enabled;
        if (!enabled) {
            this.activeDragId = null;
            for (DragState state : dragStates.values()) {
                state.dragging = false;
                state.detachedThisDrag = false;
            }
        }
    }

    /**
     * Per-frame inputs are reset first, so each early return (null client, null window, zero
     * handle) leaves the pointer invalid and unpressed and no element can be dragged this frame.
     * The viewport arguments are clamped to zero or more, and zero in either one later makes
     * beginDrag return an inert session.
     */
    public void beginFrame(class_310 client, Renderer2D renderer, int viewportWidth, int viewportHeight) {
        this.renderer = Objects.requireNonNull(renderer, "renderer");
        this.viewportWidth = Math.max(0, viewportWidth);
        this.viewportHeight = Math.max(0, viewportHeight);
        this.hudBottomBoundary = this.viewportHeight;
        this.automaticHudScale = DEFAULT_SCALE;
        this.frameActive = true;
        this.currentFrameId++;
        this.frameOrderCounter = 0;

        this.pointerValid = false;
        this.pointerPressed = false;
        this.altPressed = false;
        this.chatOpen = false;
        this.cursorX = 0.0f;
        this.cursorY = 0.0f;

        // Without a client, the boundary stays at full height and the automatic scale stays at 1.
        if (client == null) {
            return;
        }

        // chatOpen switches the bottom boundary, resting clamps and vertical snap targets to
        // chat-aware values for the rest of the frame.
        this.chatOpen = client.field_1755 instanceof class_408;

        class_1041 window = client.method_22683();
        if (window == null) {
            return;
        }

        // Boundary and automatic scale are worked out before the handle check, so they are valid
        // even when the cursor cannot be read.
        this.hudBottomBoundary = resolveHudBottomBoundary(client, window);
        this.automaticHudScale = resolveAutomaticHudScale(window, this.viewportWidth, this.viewportHeight);
        long handle = window.method_4490();
        if (handle == 0L) {
            return;
        }

        // GLFW writes the cursor position into one-element arrays. The values are in window units
        // and are converted to framebuffer pixels below.
        double[] cx = new double[1];
        double[] cy = new double[1];
        GLFW.glfwGetCursorPos(handle, cx, cy);

        double rawX = cx[0];
        double rawY = cy[0];
        if (Double.isFinite(rawX) && Double.isFinite(rawY)) {
            // The cursor is scaled by viewport size over window.method_4480() and method_4507().
            // For example, x 300 in a window 1280 wide with a 2560 framebuffer becomes 600.
            float fx = toFramebufferCoordinate(rawX, window.method_4480(), viewportWidth);
            float fy = toFramebufferCoordinate(rawY, window.method_4507(), viewportHeight);
            if (Float.isFinite(fx) && Float.isFinite(fy)) {
                this.cursorX = fx;
                this.cursorY = fy;
                this.pointerValid = true;
            }
        }

        // The button is read only in edit mode with a valid pointer, so outside edit mode every
        // element sees the button as released and any drag ends.
        if (this.pointerValid && isHudEditMode()) {
            this.pointerPressed = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        }
        // While the colour picker is blocking interactions, a held button is ignored, which also
        // ends any drag in progress.
        if (HudColorPickerController.getInstance().isBlockingInteractions()) {
            this.pointerPressed = false;
        }
        // Alt is read even outside edit mode. During a drag it disables snapping and overlap
        // rejection, detaches a chained element, and skips attaching on release.
        this.altPressed = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
        // Releasing the button frees the drag lock, so the next press can start a drag on any
        // element.
        if (!this.pointerPressed) {
            this.activeDragId = null;
        }
    }

    /**
     * Cleanup runs before the frame fields are cleared, because eviction compares against
     * currentFrameId and reads each state's links.
     */
    public void endFrame() {
        cleanupInactiveStates();

        // Clearing renderer and frameActive makes beginDrag throw until the next beginFrame.
        // endDrag then pops nothing because it checks renderer for null.
        this.frameActive = false;
        this.renderer = null;
        this.pointerValid = false;
        this.pointerPressed = false;
        this.altPressed = false;
        this.chatOpen = false;
        this.hudBottomBoundary = 0.0f;
        this.automaticHudScale = DEFAULT_SCALE;
    }

    /**
     * Paints one shared background per chain in unified style, and does nothing when no frame is
     * active or the HUD visibility alpha is close to zero. The panel uses each member's current
     * position and last size, so it reflects members' latest beginDrag calls.
     */
    public void renderUnifiedGroupBackgrounds(int viewportWidth, int viewportHeight) {
        if (renderer == null || !isUnifiedGroupStyle()) {
            return;
        }

        // The HUD visibility alpha wraps every panel; it is popped in the outer finally even if
        // drawing throws.
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        if (hudAlpha <= ALPHA_APPLY_EPSILON) {
            return;
        }

        // Each chain is found from several members, so the chain's root id is recorded and its
        // panel is drawn only once.
        Set<String> renderedRoots = new HashSet<>();
        renderer.pushAlpha(hudAlpha);
        try {
        for (DragState state : dragStates.values()) {
            if (!isRenderableForGrouping(state)) {
                continue;
            }

            String rootId = findGroupRootId(state.id);
            if (rootId == null || !renderedRoots.add(rootId)) {
                continue;
            }

            GroupBounds bounds = computeMergedBackgroundBounds(rootId);
            // A chain with only one drawable member gets no shared panel; that member keeps
            // drawing its own background, as shouldRenderOwnBackground decides.
            if (bounds == null || bounds.memberCount() <= 1) {
                continue;
            }

            DragState rootState = dragStates.get(rootId);
            // The whole panel fades when its combined bounds overlap the padded player list. The
            // root's tab-overlap animator drives that fade, and without a root state the panel
            // stays fully opaque.
            float tabTargetAlpha = shouldFadeForPlayerList(bounds.x(), bounds.y(), bounds.width(), bounds.height()) ? MIN_ALPHA_MULTIPLIER : MAX_ALPHA_MULTIPLIER;
            float groupAlpha = MAX_ALPHA_MULTIPLIER;
            if (rootState != null) {
                rootState.tabOverlapAlphaAnimator.setTarget(tabTargetAlpha);
                groupAlpha = clamp01(rootState.tabOverlapAlphaAnimator.getValue());
            }
            if (groupAlpha <= ALPHA_APPLY_EPSILON) {
                continue;
            }
            float cornerRadius = MERGED_PANEL_RADIUS;
            renderer.pushAlpha(groupAlpha);
            try {
                // Drawn first so the shadow sits beneath the base fill and the layers stacked
                // above it.
                HudBlurSupport.renderHudShadow(
                    renderer,
                    bounds.x(),
                    bounds.y(),
                    bounds.width(),
                    bounds.height(),
                    cornerRadius,
                    4.0f,
                    0.0f,
                    MERGED_PANEL_SHADOW_COLOR,
                    MAX_ALPHA_MULTIPLIER
                );
                renderer.rect(
                    bounds.x(),
                    bounds.y(),
                    bounds.width(),
                    bounds.height(),
                    cornerRadius,
                    MERGED_PANEL_BASE_COLOR
                );
                // The gradient is clipped to the rounded panel. popClipRect runs in finally so a
                // failed gradient draw does not leave the clip pushed.
                renderer.pushRoundedClipRect(
                    bounds.x(),
                    bounds.y(),
                    bounds.width(),
                    bounds.height(),
                    cornerRadius,
                    cornerRadius,
                    cornerRadius,
                    cornerRadius
                );
                try {
                    renderer.gradient(
                        bounds.x(),
                        bounds.y(),
                        bounds.width(),
                        bounds.height(),
                        cornerRadius,
                        MERGED_PANEL_TOP_LEFT,
                        MERGED_PANEL_TOP_RIGHT,
                        MERGED_PANEL_BOTTOM_RIGHT,
                        MERGED_PANEL_BOTTOM_LEFT
                    );
                } finally {
                    renderer.popClipRect();
                }
                // Blur is on when the settings module is unavailable and otherwise follows its HUD
                // blur setting.
                if (shouldRenderUnifiedBlur()) {
                    HudBlurSupport.renderRegionBlur(
                        renderer,
                        viewportWidth,
                        viewportHeight,
                        bounds.x(),
                        bounds.y(),
                        bounds.width(),
                        bounds.height(),
                        cornerRadius,
                        1.0f,
                        MERGED_PANEL_BLUR_STRENGTH
                    );
                }
                // The overlay is drawn last, on top of the gradient and blur.
                renderer.rect(
                    bounds.x(),
                    bounds.y(),
                    bounds.width(),
                    bounds.height(),
                    cornerRadius,
                    MERGED_PANEL_OVERLAY
                );
            } finally {
                renderer.popAlpha();
            }
        }
        } finally {
            // Balances the HUD visibility alpha pushed before the loop.
            renderer.popAlpha();
        }
    }

    /**
     * Convenience overloads: scaling is allowed, initial scale is 1, the scale cap is MAX_SCALE,
     * and the automatic density scale is applied.
     */
    public DragSession beginDrag(String id, float preferredX, float preferredY, float width, float height) {
        return beginDrag(id, preferredX, preferredY, width, height, true, DEFAULT_SCALE, MAX_SCALE);
    }

    public DragSession beginDrag(String id, float preferredX, float preferredY, float width, float height, boolean allowScaling) {
        return beginDrag(id, preferredX, preferredY, width, height, allowScaling, DEFAULT_SCALE, MAX_SCALE);
    }

    public DragSession beginDrag(String id, float preferredX, float preferredY, float width, float height, boolean allowScaling, float initialScale) {
        return beginDrag(id, preferredX, preferredY, width, height, allowScaling, initialScale, MAX_SCALE);
    }

    public DragSession beginDrag(String id, float preferredX, float preferredY, float width, float height, boolean allowScaling, float initialScale, float maxScale) {
        return beginDrag(id, preferredX, preferredY, width, height, allowScaling, initialScale, maxScale, true);
    }

    /**
     * Neither user scale nor automatic scale is applied, so the effective scale is always 1 and
     * the element is never scale-pushed unless its scale animator is still moving.
     */
    public DragSession beginUnscaledDrag(String id, float preferredX, float preferredY, float width, float height) {
        return beginDrag(id, preferredX, preferredY, width, height, false, DEFAULT_SCALE, MAX_SCALE, false);
    }

    /**
     * Works out where one element is drawn this frame and updates its drag, snap, overlap, chain
     * and persistence state in one pass. Requires an active frame. The returned session records
     * which renderer pushes were made, and it must be passed to endDrag after the element is
     * drawn.
     */
    private DragSession beginDrag(String id, float preferredX, float preferredY, float width, float height, boolean allowScaling, float initialScale, float maxScale, boolean useAutomaticScale) {
        ensureFrame();
        Objects.requireNonNull(id, "id");
        // Non-finite or empty input, or a zero-sized viewport, returns an inert session at the
        // given position with scale 1 and no pushes. The state is left untouched and not marked as
        // seen, so it can be evicted after the grace period.
        if (!Float.isFinite(preferredX) || !Float.isFinite(preferredY) || !Float.isFinite(width) || !Float.isFinite(height)
            || width <= 0.0f || height <= 0.0f || this.viewportWidth <= 0 || this.viewportHeight <= 0) {
            return new DragSession(id, preferredX, preferredY, width, height, DEFAULT_SCALE, false, false, false);
        }

        // States are keyed by the raw id, while persisted data and links use the trimmed id.
        String persistedId = normalizeId(id);
        PersistedLayout persisted = persistedId == null ? null : persistedLayouts.get(persistedId);
        DragState state = dragStates.computeIfAbsent(id, key -> new DragState());
        state.id = id;
        state.normalizedId = persistedId;
        state.scaleEnabled = allowScaling;
        // Links are reloaded from the persisted layout on every call, so persistedLayouts is the
        // record of chain membership. Ids outside PAIR_ATTACHABLE_IDS always end up with no links.
        state.leftAttachedId = persisted == null ? null : normalizeId(persisted.leftAttachedId());
        state.rightAttachedId = persisted == null ? null : normalizeId(persisted.rightAttachedId());
        if (!isGroupAttachable(id)) {
            state.leftAttachedId = null;
            state.rightAttachedId = null;
        }

        // The caller's cap is limited to [0.65, 4]; a request of 6 becomes 4.
        float resolvedMaxScale = clampPersistedScale(maxScale);

        // The scale animator's upper bound is fixed at creation, so it is rebuilt when the allowed maximum changes.
        if (Math.abs(state.maxScale - resolvedMaxScale) > SCALE_POSITION_TOLERANCE) {
            // Seed order for a rebuilt animator: the existing target if already initialized,
            // otherwise the persisted scale, otherwise initialScale, each clamped to the new cap.
            float seededScale = state.scaleInitialized
                ? clampScale(state.scaleAnimator.getTarget(), resolvedMaxScale)
                : (persisted == null ? clampScale(initialScale, resolvedMaxScale) : clampScale(persisted.scale(), resolvedMaxScale));
            state.scaleAnimator = createScaleAnimator(resolvedMaxScale);
            state.scaleAnimator.snapTo(seededScale);
            state.maxScale = resolvedMaxScale;
        }

        // A persisted scale overrides initialScale, so a scale chosen by scrolling survives
        // restarts.
        float targetScale = allowScaling ? resolveTargetScale(persisted, initialScale, resolvedMaxScale) : DEFAULT_SCALE;
        // The first call snaps straight to the target so the element does not grow in from 1.
        // Later calls animate scroll changes, and an element with scaling turned off is held at
        // exactly 1.
        if (!state.scaleInitialized) {
            state.scaleAnimator.snapTo(targetScale);
            state.scaleInitialized = true;
        } else {
            if (allowScaling) {
                state.scaleAnimator.setTarget(targetScale);
            } else {
                state.scaleAnimator.snapTo(DEFAULT_SCALE);
            }
        }

        // Effective scale is the user scale times the automatic scale. For example, a user scale
        // of 1.2 times an automatic 1.22 gives 1.464, so a 100-wide element occupies 146.4 px.
        float animatedScale = allowScaling ? clampScale(state.scaleAnimator.getValue(), resolvedMaxScale) : DEFAULT_SCALE;
        float automaticScale = useAutomaticScale ? this.automaticHudScale : DEFAULT_SCALE;
        float effectiveTargetScale = allowScaling ? (targetScale * automaticScale) : automaticScale;
        float effectiveAnimatedScale = allowScaling ? (animatedScale * automaticScale) : automaticScale;
        float scaledWidth = width * effectiveAnimatedScale;
        float scaledHeight = height * effectiveAnimatedScale;
        // Compares against the viewport recorded on the last call. It is false on the first call,
        // because lastViewportWidth is still 0.
        boolean viewportChanged = didViewportChange(state);

        // Resting elements are adjusted before hit-testing. After a viewport change, persisted
        // fractions are reapplied; otherwise, when the element's own size changed, the edge named
        // by its anchor keeps its distance to the viewport.
        if (state.positionInitialized && !state.dragging) {
            if (viewportChanged && persisted != null) {
                restorePersistedPositionOnViewportChange(state, persisted.position(), scaledWidth, scaledHeight);
            } else if (hasAttachments(state)) {
                preserveAnchoredGroupPositionOnResize(state, scaledWidth, scaledHeight);
            } else {
                preserveAnchoredPositionOnResize(state, scaledWidth, scaledHeight);
            }
        }

        // Captured before the press handling below, so a release this frame can be detected and
        // followed by attaching and persisting.
        boolean wasDragging = state.dragging;
        // Interaction needs a readable pointer and effective edit mode; without it the element
        // only rests and animates.
        boolean canInteract = this.pointerValid && isHudEditMode();
        // Persisted fractions override the caller's preferred position. resolvePreferredY clamps
        // to full viewport height, so an open chat does not affect the stored spot.
        float resolvedPreferredX = resolvePreferredX(persisted == null ? null : persisted.position(), preferredX, scaledWidth);
        float resolvedPreferredY = resolvePreferredY(persisted == null ? null : persisted.position(), preferredY, scaledHeight);

        // The first sighting places the element without animation and records its anchor. A
        // chained element leaves anchoring to its root, and only a member with no left link
        // updates the group anchor.
        if (!state.positionInitialized) {
            state.positionX = resolvedPreferredX;
            state.positionY = resolvedPreferredY;
            state.positionXAnimator.snapTo(resolvedPreferredX);
            state.positionYAnimator.snapTo(resolvedPreferredY);
            state.positionInitialized = true;
            if (hasAttachments(state)) {
                if (normalizeId(state.leftAttachedId) == null) {
                    updateGroupAnchorPreference(state.id);
                }
            } else {
                updateAnchorPreference(state, resolvedPreferredX, resolvedPreferredY, scaledWidth, scaledHeight);
            }
        }

        // Hit-testing uses the animated position, which is what is on screen, rather than the
        // target.
        float interactiveX = state.positionInitialized ? state.positionXAnimator.getValue() : resolvedPreferredX;
        float interactiveY = state.positionInitialized ? state.positionYAnimator.getValue() : resolvedPreferredY;

        if (this.pointerPressed && canInteract) {
            if (!state.dragging) {
                boolean hovered = containsPoint(this.cursorX, this.cursorY, interactiveX, interactiveY, scaledWidth, scaledHeight);
                // A drag starts only over the element and only if no other element holds the lock.
                // The cursor offset is kept so the element does not jump to put its corner under
                // the cursor.
                if (hovered && (this.activeDragId == null || id.equals(this.activeDragId))) {
                    state.dragging = true;
                    state.offsetX = this.cursorX - interactiveX;
                    state.offsetY = this.cursorY - interactiveY;
                    state.dragStartCursorX = this.cursorX;
                    state.dragStartCursorY = this.cursorY;
                    state.detachedThisDrag = false;
                    this.activeDragId = id;
                }
            }
        } else {
            state.dragging = false;
            if (id.equals(this.activeDragId)) {
                this.activeDragId = null;
            }
        }

        // If another element took the lock, this one stops dragging.
        if (state.dragging && this.activeDragId != null && !id.equals(this.activeDragId)) {
            state.dragging = false;
        }

        // While dragging, the element can reach the true viewport bottom. At rest, renderMaxY
        // stops it above the chat field when chat is open.
        float maxX = Math.max(0.0f, this.viewportWidth - scaledWidth);
        float dragMaxY = Math.max(0.0f, this.viewportHeight - scaledHeight);
        float renderMaxY = resolveMaxY(scaledHeight);
        // True only while the button stays held in edit mode. The first frame without a press goes
        // through the resting branch with wasDragging still true, which is what triggers attaching
        // and persistence.
        boolean activelyDragging = state.dragging && this.pointerPressed && canInteract;
        SnapResult snapResult = SnapResult.none();
        AttachCandidate attachCandidate = null;
        boolean detachedDuringDrag = state.detachedThisDrag;
        float positionX;
        float positionY;

        if (activelyDragging) {
            // The raw position keeps the cursor at the same spot within the element where the drag
            // began.
            float rawX = this.cursorX - state.offsetX;
            float rawY = this.cursorY - state.offsetY;

            // Holding Alt during a chained drag splices this element out of its chain, once per
            // drag, and from then on it moves alone.
            if (hasAttachments(state) && !state.detachedThisDrag && shouldDetachFromGroup(state)) {
                detachState(state);
                detachedDuringDrag = true;
                state.detachedThisDrag = true;
            }

            // Chained drags skip snapping and overlap checks. SnapResult holds the raw position
            // with no snapped axes, so no guides are drawn.
            if (hasAttachments(state) && !state.detachedThisDrag) {
                snapResult = new SnapResult(rawX, rawY, AxisSnap.none(rawX), AxisSnap.none(rawY));
                List<DragState> connectedStates = collectConnectedStates(id);
                float groupMinX = Float.POSITIVE_INFINITY;
                float groupMinY = Float.POSITIVE_INFINITY;
                float groupMaxX = Float.NEGATIVE_INFINITY;
                float groupMaxY = Float.NEGATIVE_INFINITY;
                for (DragState connectedState : connectedStates) {
                    groupMinX = Math.min(groupMinX, connectedState.positionX);
                    groupMinY = Math.min(groupMinY, connectedState.positionY);
                    groupMaxX = Math.max(groupMaxX, connectedState.positionX + connectedState.lastWidth);
                    groupMaxY = Math.max(groupMaxY, connectedState.positionY + connectedState.lastHeight);
                }

                // The whole group moves together and is kept inside the viewport.
                float desiredDeltaX = rawX - state.positionX;
                float desiredDeltaY = rawY - state.positionY;
                // The delta is clamped so the group's bounding box stays in the viewport. For
                // example, with the group's left edge at 10, a drag of -30 is cut to -10.
                float deltaX = clamp(desiredDeltaX, -groupMinX, this.viewportWidth - groupMaxX);
                float deltaY = clamp(desiredDeltaY, -groupMinY, this.viewportHeight - groupMaxY);
                for (DragState connectedState : connectedStates) {
                    connectedState.positionX += deltaX;
                    connectedState.positionY += deltaY;
                    connectedState.positionXAnimator.snapTo(connectedState.positionX);
                    connectedState.positionYAnimator.snapTo(connectedState.positionY);
                }

                // Every member was moved and snapped above; the returned position is that new
                // spot, clamped for this element.
                positionX = clamp(state.positionX, 0.0f, maxX);
                positionY = clamp(state.positionY, 0.0f, dragMaxY);
            } else {
                // Unchained elements snap to screen lines and nearby elements unless Alt is held,
                // in which case the raw position is kept.
                if (!altPressed) {
                    snapResult = resolveSnap(id, rawX, rawY, scaledWidth, scaledHeight);
                } else {
                    snapResult = new SnapResult(rawX, rawY, AxisSnap.none(rawX), AxisSnap.none(rawY));
                }

                // The vertical clamp uses the true viewport bottom, even while chat is open,
                // during a drag.
                float candidateX = clamp(snapResult.snappedX(), 0.0f, maxX);
                float candidateY = clamp(snapResult.snappedY(), 0.0f, dragMaxY);
                // A spot that overlaps another visible element is refused, and the element stays
                // at its last accepted position. Holding Alt allows overlap.
                if (!altPressed && findOverlappingState(id, candidateX, candidateY, scaledWidth, scaledHeight) != null) {
                    positionX = clamp(state.positionX, 0.0f, maxX);
                    positionY = clamp(state.positionY, 0.0f, dragMaxY);
                } else {
                    // The accepted spot becomes the new stored position and both animators are
                    // snapped to it, so the element follows the cursor with no spring lag.
                    positionX = candidateX;
                    positionY = candidateY;
                    state.positionX = positionX;
                    state.positionY = positionY;
                    state.positionXAnimator.snapTo(positionX);
                    state.positionYAnimator.snapTo(positionY);
                }
            }
        } else {
            // A resting chained member is placed next to its left neighbour. The chain root has no
            // left link and keeps its own position.
            if (hasAttachments(state)) {
                AttachedPlacement placement = resolveAttachedPlacement(state, scaledWidth, scaledHeight);
                if (placement != null) {
                    state.positionX = placement.x();
                    state.positionY = placement.y();
                }
            }

            // Resting position is clamped to the viewport and, with chat open, to the chat
            // boundary.
            float restingX = state.positionX;
            float restingY = state.positionY;
            positionX = clamp(restingX, 0.0f, maxX);
            positionY = clamp(restingY, 0.0f, renderMaxY);
            // With chat open, only X is written back; the stored Y is kept, so an element pushed
            // up by the chat field returns to its spot when chat closes.
            if (!this.chatOpen) {
                state.positionX = positionX;
                state.positionY = positionY;
            } else {
                state.positionX = clamp(state.positionX, 0.0f, maxX);
            }
            state.dragging = false;
            state.detachedThisDrag = false;
            // On release, unless Alt is held, the element, or its whole chain when it has links,
            // looks for an attach slot in another group.
            if (wasDragging && !altPressed) {
                if (hasAttachments(state)) {
                    GroupBounds draggedGroupBounds = computeConnectedBounds(collectConnectedStates(id));
                    if (draggedGroupBounds != null) {
                        attachCandidate = findAttachCandidate(
                            id,
                            draggedGroupBounds.x(),
                            draggedGroupBounds.y(),
                            draggedGroupBounds.width(),
                            draggedGroupBounds.height()
                        );
                    }
                } else {
                    attachCandidate = findAttachCandidate(id, positionX, positionY, scaledWidth, scaledHeight);
                }
                // A chain joins as a block through attachConnectedGroup; a lone element is
                // inserted with attachState. Either way the new stored position is re-read and
                // clamped.
                if (attachCandidate != null) {
                    if (hasAttachments(state)) {
                        attachConnectedGroup(state, attachCandidate);
                    } else {
                        attachState(state, attachCandidate, scaledWidth, scaledHeight);
                    }
                    positionX = clamp(state.positionX, 0.0f, maxX);
                    positionY = clamp(state.positionY, 0.0f, renderMaxY);
                }
            }
        }

        // Final guard for unchained elements: if the chosen spot overlaps another visible element,
        // the stored position is used instead. Y is not written back while chat is open, matching
        // the resting rule.
        if (!hasAttachments(state) && findOverlappingState(id, positionX, positionY, scaledWidth, scaledHeight) != null) {
            positionX = clamp(state.positionX, 0.0f, maxX);
            positionY = clamp(state.positionY, 0.0f, renderMaxY);
            state.positionX = positionX;
            if (!this.chatOpen) {
                state.positionY = positionY;
            }
        }

        // Runs once, on the frame the drag ends. Anchors are recomputed from the final spot, then
        // the layout is saved with one config notification.
        if (wasDragging && !activelyDragging) {
            if (hasAttachments(state)) {
                if (normalizeId(state.leftAttachedId) == null) {
                    updateGroupAnchorPreference(state.id);
                }
            } else {
                updateAnchorPreference(state, positionX, positionY, scaledWidth, scaledHeight);
            }
            // A plain move saves this element only. Any attach, detach or existing chain saves
            // every connected member, because their links and positions changed too.
            if (attachCandidate == null && !detachedDuringDrag && !hasAttachments(state)) {
                storePersistedLayout(state, true);
            } else {
                persistConnectedLayouts(id, true);
            }
        }

        // Spring targets follow the position chosen this frame; while dragging, the animators were
        // already snapped there.
        state.positionXAnimator.setTarget(positionX);
        state.positionYAnimator.setTarget(positionY);

        // The drawn position is exact while dragging and animated otherwise. Rounding to whole
        // pixels keeps edges sharp, so a value of 12.5 is drawn at 13.
        float renderedX = activelyDragging ? positionX : state.positionXAnimator.getValue();
        float renderedY = activelyDragging ? positionY : state.positionYAnimator.getValue();
        renderedX = snapToPixel(renderedX);
        renderedY = snapToPixel(renderedY);
        // Records this frame's drawn rectangle and viewport. Snapping, overlap tests, hover
        // lookup, grouping and eviction in later calls and frames read these fields.
        state.lastSeenFrameId = this.currentFrameId;
        state.renderOrder = ++this.frameOrderCounter;
        state.lastX = renderedX;
        state.lastY = renderedY;
        state.lastWidth = scaledWidth;
        state.lastHeight = scaledHeight;
        state.lastViewportWidth = this.viewportWidth;
        state.lastViewportHeight = this.viewportHeight;

        // Guides are only drawn for a live, non-Alt drag, and only for the axes that snapped.
        if (activelyDragging && !altPressed) {
            renderSnapGuides(snapResult);
        }

        // Final opacity is the drag fade times the player-list fade. For example, 0.65 × 1 gives
        // 0.65 while dragging clear of the player list.
        float targetAlpha = activelyDragging ? DRAGGING_ALPHA_MULTIPLIER : RESTING_ALPHA_MULTIPLIER;
        state.alphaAnimator.setTarget(targetAlpha);
        float animatedAlpha = clamp01(state.alphaAnimator.getValue());
        float tabTargetAlpha = shouldFadeForPlayerList(renderedX, renderedY, scaledWidth, scaledHeight) ? MIN_ALPHA_MULTIPLIER : MAX_ALPHA_MULTIPLIER;
        state.tabOverlapAlphaAnimator.setTarget(tabTargetAlpha);
        float tabOverlapAlpha = clamp01(state.tabOverlapAlphaAnimator.getValue());
        float combinedAlpha = animatedAlpha * tabOverlapAlpha;

        boolean alphaAdjusted = false;
        // Alpha is pushed only when it differs from opaque or is still moving. The session records
        // whether it was pushed, so endDrag pops exactly what was pushed.
        if (shouldApplyAnimatedAlpha(state, combinedAlpha, targetAlpha * tabTargetAlpha, activelyDragging)) {
            renderer.pushAlpha(combinedAlpha);
            alphaAdjusted = true;
        }

        boolean scaleAdjusted = false;
        // Scaling is anchored at the drawn top-left, so the element grows right and down from its
        // position.
        if (shouldApplyAnimatedScale(state, effectiveAnimatedScale, effectiveTargetScale)) {
            renderer.pushScale(effectiveAnimatedScale, effectiveAnimatedScale, renderedX, renderedY);
            scaleAdjusted = true;
        }

        // Width and height in the session are already scaled, and scale is the effective value,
        // including the automatic factor.
        return new DragSession(id, renderedX, renderedY, scaledWidth, scaledHeight, effectiveAnimatedScale, activelyDragging, alphaAdjusted, scaleAdjusted);
    }

    /**
     * Pops in reverse order of the pushes in beginDrag: scale was pushed after alpha, so it is
     * popped first. A null session or a null renderer pops nothing.
     */
    public void endDrag(DragSession session) {
        if (session == null) {
            return;
        }
        if (session.scaleAdjusted() && renderer != null) {
            renderer.popScale();
        }
        if (session.alphaAdjusted() && renderer != null) {
            renderer.popAlpha();
        }
    }

    /**
     * Scroll handling for when field_1755 is a class_408 and edit mode is active. The GUI-space
     * mouse position is scaled by window.method_4489() over method_4486() for x, and by
     * method_4506() over method_4502() for y.
     */
    public boolean handleChatScroll(double mouseX, double mouseY, double verticalAmount) {
        if (verticalAmount == 0.0d) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null || !(client.field_1755 instanceof class_408) || !isHudEditMode()) {
            return false;
        }

        class_1041 window = client.method_22683();
        if (window == null) {
            return false;
        }

        float framebufferX = toFramebufferCoordinate(mouseX, window.method_4486(), window.method_4489());
        float framebufferY = toFramebufferCoordinate(mouseY, window.method_4502(), window.method_4506());
        return handleScaleScrollAtFramebuffer(framebufferX, framebufferY, verticalAmount);
    }

    /**
     * Scroll handling for edit mode that only accepts events from the current window handle. Raw
     * window coordinates are scaled by window.method_4489() over method_4480(), and by
     * method_4506() over method_4507().
     */
    public boolean handleHudEditScroll(long windowHandle, double mouseX, double mouseY, double verticalAmount) {
        if (verticalAmount == 0.0d || !isHudEditMode()) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_22683() == null || client.method_22683().method_4490() != windowHandle) {
            return false;
        }

        class_1041 window = client.method_22683();
        float framebufferX = toFramebufferCoordinate(mouseX, window.method_4480(), window.method_4489());
        float framebufferY = toFramebufferCoordinate(mouseY, window.method_4507(), window.method_4506());
        return handleScaleScrollAtFramebuffer(framebufferX, framebufferY, verticalAmount);
    }

    /**
     * Returns true whenever a scalable element drawn this frame is under the point, even if its
     * scale is already at a limit, so the scroll is consumed. Elements with scaling turned off, or
     * with a blank id, return false.
     */
    private boolean handleScaleScrollAtFramebuffer(float framebufferX, float framebufferY, double verticalAmount) {
        if (!Float.isFinite(framebufferX) || !Float.isFinite(framebufferY)) {
            return false;
        }

        DragState hoveredState = findHoveredState(framebufferX, framebufferY);
        if (hoveredState == null || hoveredState.normalizedId == null || !hoveredState.scaleEnabled) {
            return false;
        }

        // Only the sign of the scroll amount matters; a large scroll amount still changes scale by
        // one SCALE_STEP. A sign of zero still counts as handled.
        float direction = (float) Math.signum(verticalAmount);
        if (direction == 0.0f) {
            return true;
        }

        // Starts from the persisted scale when present, so repeated notches build on the saved
        // value. For example, 1.70 scrolled up becomes 1.75, and a further notch under a cap of
        // 1.75 changes nothing.
        float currentTargetScale = resolveCurrentTargetScale(hoveredState.normalizedId, hoveredState);
        float updatedScale = clampScale(currentTargetScale + direction * SCALE_STEP, hoveredState.maxScale);
        // The new scale is saved at once with a config notification, using the element's last
        // drawn position. This overload keeps the existing chain links, and the animator then
        // moves toward the new value.
        if (!approximatelyEquals(currentTargetScale, updatedScale, SCALE_POSITION_TOLERANCE)) {
            storePersistedLayout(hoveredState.normalizedId, hoveredState.lastX, hoveredState.lastY, updatedScale, true);
            hoveredState.scaleAnimator.setTarget(updatedScale);
            hoveredState.scaleInitialized = true;
        }
        return true;
    }

    /**
     * Returns the id of the topmost element drawn this frame under the mouse, or null when
     * field_1755 is not a class_408. Coordinates are converted the same way as in
     * handleChatScroll.
     */
    public String findHoveredChatComponentId(double mouseX, double mouseY) {
        class_310 client = class_310.method_1551();
        if (client == null || !(client.field_1755 instanceof class_408)) {
            return null;
        }

        class_1041 window = client.method_22683();
        if (window == null) {
            return null;
        }

        float framebufferX = toFramebufferCoordinate(mouseX, window.method_4486(), window.method_4489());
        float framebufferY = toFramebufferCoordinate(mouseY, window.method_4502(), window.method_4506());
        if (!Float.isFinite(framebufferX) || !Float.isFinite(framebufferY)) {
            return null;
        }

        DragState hoveredState = findHoveredState(framebufferX, framebufferY);
        return hoveredState == null ? null : hoveredState.id;
    }

    /**
     * Same hover lookup for coordinates already in framebuffer pixels. Non-finite input gives
     * null.
     */
    public String findHoveredComponentIdAtFramebuffer(float framebufferX, float framebufferY) {
        if (!Float.isFinite(framebufferX) || !Float.isFinite(framebufferY)) {
            return null;
        }

        DragState hoveredState = findHoveredState(framebufferX, framebufferY);
        return hoveredState == null ? null : hoveredState.id;
    }

    /**
     * Replaces all layout data: every live state's animators are reset and the states are dropped,
     * so the next beginDrag calls rebuild each element from the loaded layouts.
     */
    public void loadPersistedLayouts(Map<String, PersistedLayout> layouts) {
        disposeAllDragStates();
        this.dragStates.clear();
        this.persistedLayouts.clear();

        if (layouts == null || layouts.isEmpty()) {
            return;
        }

        // Keys are trimmed, and blank keys or null layouts are skipped. Each entry is rebuilt
        // through the constructors, which clamp position to [0, 1] and scale to [0.65, 4] and trim
        // link ids.
        for (Map.Entry<String, PersistedLayout> entry : layouts.entrySet()) {
            String id = normalizeId(entry.getKey());
            PersistedLayout layout = entry.getValue();
            if (id == null || layout == null) {
                continue;
            }

            // A constructor IllegalArgumentException drops that one entry and the load continues
            // with the rest.
            try {
                this.persistedLayouts.put(
                    id,
                    new PersistedLayout(
                        new NormalizedPosition(layout.position().x(), layout.position().y()),
                        layout.scale(),
                        layout.leftAttachedId(),
                        layout.rightAttachedId()
                    )
                );
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Returns an unmodifiable copy ordered case-insensitively by id, or an empty map when nothing
     * is stored.
     */
    public Map<String, PersistedLayout> snapshotPersistedLayouts() {
        if (this.persistedLayouts.isEmpty()) {
            return Map.of();
        }

        List<String> keys = new ArrayList<>(this.persistedLayouts.keySet());
        keys.sort(String.CASE_INSENSITIVE_ORDER);

        Map<String, PersistedLayout> snapshot = new LinkedHashMap<>();
        for (String key : keys) {
            PersistedLayout layout = this.persistedLayouts.get(key);
            if (layout != null) {
                snapshot.put(key, layout);
            }
        }
        return Collections.unmodifiableMap(snapshot);
    }

    /**
     * Guards beginDrag: endFrame clears renderer and frameActive, so a call outside a frame throws
     * instead of drawing with no renderer.
     */
    private void ensureFrame() {
        if (!this.frameActive || this.renderer == null) {
            throw new IllegalStateException("beginFrame must be called before beginDrag");
        }
    }

    /**
     * Converts a persisted fraction to pixels and keeps the element fully on screen. For example,
     * 0.9 × 1000 = 900 with a width of 150 is clamped to 850. Without a persisted layout, the
     * caller's value is used unchanged.
     */
    private float resolvePreferredX(NormalizedPosition persisted, float fallback, float width) {
        if (persisted == null || this.viewportWidth <= 0) {
            return fallback;
        }
        float max = Math.max(0.0f, this.viewportWidth - width);
        return clamp(persisted.x() * this.viewportWidth, 0.0f, max);
    }

    /**
     * Clamped to the full viewport height rather than the chat boundary, so reopening chat does
     * not move the stored position.
     */
    private float resolvePreferredY(NormalizedPosition persisted, float fallback, float height) {
        if (persisted == null || this.viewportHeight <= 0) {
            return fallback;
        }
        float max = resolvePersistentMaxY(height);
        return clamp(persisted.y() * this.viewportHeight, 0.0f, max);
    }

    /**
     * Overload for scale-only changes: the new position and scale are saved, and the existing
     * entry's links are kept.
     */
    private void storePersistedLayout(String normalizedId, float x, float y, float scale, boolean notifyConfig) {
        if (this.viewportWidth <= 0 || this.viewportHeight <= 0 || normalizedId == null) {
            return;
        }

        // Positions are stored as fractions of the viewport. For example, (480, 270) in 1920×1080
        // becomes (0.25, 0.25), and values outside [0, 1] are clamped by NormalizedPosition.
        float normalizedX = x / this.viewportWidth;
        float normalizedY = y / this.viewportHeight;
        if (!Float.isFinite(normalizedX) || !Float.isFinite(normalizedY)) {
            return;
        }

        NormalizedPosition updatedPosition;
        try {
            updatedPosition = new NormalizedPosition(normalizedX, normalizedY);
        } catch (IllegalArgumentException ignored) {
            return;
        }

        PersistedLayout previous = this.persistedLayouts.get(normalizedId);
        PersistedLayout updated = new PersistedLayout(
            updatedPosition,
            scale,
            previous == null ? null : previous.leftAttachedId(),
            previous == null ? null : previous.rightAttachedId()
        );

        storePersistedLayout(normalizedId, updated, notifyConfig);
    }

    /**
     * Saves the state's target scale, not the animated value, so a save in the middle of an
     * animation keeps the final scale. A state whose scale was never initialized saves 1.
     */
    private void storePersistedLayout(DragState state, boolean notifyConfig) {
        if (state == null) {
            return;
        }

        float scale = state.scaleInitialized ? state.scaleAnimator.getTarget() : DEFAULT_SCALE;
        storePersistedLayout(
            state.normalizedId,
            state.positionX,
            state.positionY,
            scale,
            normalizeId(state.leftAttachedId),
            normalizeId(state.rightAttachedId),
            notifyConfig
        );
    }

    /**
     * Full overload used for chain edits, where links are replaced by the given ids.
     */
    private void storePersistedLayout(String normalizedId, float x, float y, float scale, String leftAttachedId, String rightAttachedId, boolean notifyConfig) {
        if (this.viewportWidth <= 0 || this.viewportHeight <= 0 || normalizedId == null) {
            return;
        }

        float normalizedX = x / this.viewportWidth;
        float normalizedY = y / this.viewportHeight;
        if (!Float.isFinite(normalizedX) || !Float.isFinite(normalizedY)) {
            return;
        }

        NormalizedPosition updatedPosition;
        try {
            updatedPosition = new NormalizedPosition(normalizedX, normalizedY);
        } catch (IllegalArgumentException ignored) {
            return;
        }

        PersistedLayout updated = new PersistedLayout(updatedPosition, scale, leftAttachedId, rightAttachedId);
        storePersistedLayout(normalizedId, updated, notifyConfig);
    }

    /**
     * Unchanged layouts, within tolerance, are neither stored nor announced, so repeated saves of
     * the same layout do not notify ConfigManager.
     */
    private void storePersistedLayout(String normalizedId, PersistedLayout updated, boolean notifyConfig) {
        if (normalizedId == null || updated == null) {
            return;
        }

        PersistedLayout previous = this.persistedLayouts.get(normalizedId);
        if (approximatelyEquals(previous, updated)) {
            return;
        }

        this.persistedLayouts.put(normalizedId, updated);

        if (notifyConfig) {
            ConfigManager.getInstance().notifyConfigChanged();
        }
    }

    /**
     * The axes snap independently, so an element can snap on x only, y only, both, or neither.
     */
    private SnapResult resolveSnap(String draggingId, float rawX, float rawY, float width, float height) {
        AxisSnap xSnap = resolveXAxisSnap(draggingId, rawX, rawY, width, height);
        AxisSnap ySnap = resolveYAxisSnap(draggingId, rawX, rawY, width, height);

        float snappedX = xSnap.snapped() ? xSnap.position() : rawX;
        float snappedY = ySnap.snapped() ? ySnap.position() : rawY;
        return new SnapResult(snappedX, snappedY, xSnap, ySnap);
    }

    /**
     * Candidates are the viewport's left edge, centre and right edge, and, for each visible
     * element that shares a vertical range, its left, centre and right alignments plus placement
     * one gap to either side. The closest candidate within its threshold wins. For example, a
     * neighbour's right edge at 96 and rawX 103 give target 102, at distance 1.
     */
    private AxisSnap resolveXAxisSnap(String draggingId, float rawX, float rawY, float width, float height) {
        AxisSnap best = AxisSnap.none(rawX);

        best = chooseBetterSnap(best, createAxisSnap(rawX, 0.0f, 0.0f, SCREEN_SNAP_THRESHOLD));
        best = chooseBetterSnap(best, createAxisSnap(rawX, this.viewportWidth * 0.5f - width * 0.5f, this.viewportWidth * 0.5f, SCREEN_SNAP_THRESHOLD));
        best = chooseBetterSnap(best, createAxisSnap(rawX, this.viewportWidth - width, this.viewportWidth, SCREEN_SNAP_THRESHOLD));

        // The guide coordinate is always the other element's edge or centre, even when the snapped
        // position is offset by the gap.
        for (DragState otherState : dragStates.values()) {
            if (!isXAxisSnapCandidate(draggingId, otherState, rawY, height)) {
                continue;
            }

            float targetLeft = otherState.lastX;
            float targetCenter = otherState.lastX + otherState.lastWidth * 0.5f;
            float targetRight = otherState.lastX + otherState.lastWidth;

            best = chooseBetterSnap(best, createAxisSnap(rawX, targetLeft, targetLeft, HUD_SNAP_THRESHOLD));
            best = chooseBetterSnap(best, createAxisSnap(rawX, targetCenter - width * 0.5f, targetCenter, HUD_SNAP_THRESHOLD));
            best = chooseBetterSnap(best, createAxisSnap(rawX, targetRight - width, targetRight, HUD_SNAP_THRESHOLD));
            best = chooseBetterSnap(best, createAxisSnap(rawX, targetRight + HUD_SNAP_GAP, targetRight, HUD_SNAP_THRESHOLD));
            best = chooseBetterSnap(best, createAxisSnap(rawX, targetLeft - width - HUD_SNAP_GAP, targetLeft, HUD_SNAP_THRESHOLD));
        }

        return best;
    }

    /**
     * Same candidates vertically. The bottom and centre lines use resolveBottomBoundary, so with
     * chat open they follow the chat field rather than the viewport bottom.
     */
    private AxisSnap resolveYAxisSnap(String draggingId, float rawX, float rawY, float width, float height) {
        AxisSnap best = AxisSnap.none(rawY);

        best = chooseBetterSnap(best, createAxisSnap(rawY, 0.0f, 0.0f, SCREEN_SNAP_THRESHOLD));
        float bottomBoundary = resolveBottomBoundary();
        best = chooseBetterSnap(best, createAxisSnap(rawY, bottomBoundary * 0.5f - height * 0.5f, bottomBoundary * 0.5f, SCREEN_SNAP_THRESHOLD));
        best = chooseBetterSnap(best, createAxisSnap(rawY, bottomBoundary - height, bottomBoundary, SCREEN_SNAP_THRESHOLD));

        for (DragState otherState : dragStates.values()) {
            if (!isYAxisSnapCandidate(draggingId, otherState, rawX, width)) {
                continue;
            }

            float targetTop = otherState.lastY;
            float targetCenter = otherState.lastY + otherState.lastHeight * 0.5f;
            float targetBottom = otherState.lastY + otherState.lastHeight;

            best = chooseBetterSnap(best, createAxisSnap(rawY, targetTop, targetTop, HUD_SNAP_THRESHOLD));
            best = chooseBetterSnap(best, createAxisSnap(rawY, targetCenter - height * 0.5f, targetCenter, HUD_SNAP_THRESHOLD));
            best = chooseBetterSnap(best, createAxisSnap(rawY, targetBottom - height, targetBottom, HUD_SNAP_THRESHOLD));
            best = chooseBetterSnap(best, createAxisSnap(rawY, targetBottom + HUD_SNAP_GAP, targetBottom, HUD_SNAP_THRESHOLD));
            best = chooseBetterSnap(best, createAxisSnap(rawY, targetTop - height - HUD_SNAP_GAP, targetTop, HUD_SNAP_THRESHOLD));
        }

        return best;
    }

    /**
     * A neighbour qualifies only if it was visible recently, has a size, is not the dragged
     * element, and shares some vertical range with it. Touching edges count as sharing.
     */
    private boolean isXAxisSnapCandidate(String draggingId, DragState state, float rawY, float height) {
        if (state == null || state.lastSeenFrameId < this.currentFrameId - SNAP_VISIBILITY_FRAME_WINDOW || state.lastWidth <= 0.0f || state.lastHeight <= 0.0f) {
            return false;
        }
        if (draggingId != null && draggingId.equals(state.id)) {
            return false;
        }
        return rangesOverlap(rawY, rawY + height, state.lastY, state.lastY + state.lastHeight);
    }

    private boolean isYAxisSnapCandidate(String draggingId, DragState state, float rawX, float width) {
        if (state == null || state.lastSeenFrameId < this.currentFrameId - SNAP_VISIBILITY_FRAME_WINDOW || state.lastWidth <= 0.0f || state.lastHeight <= 0.0f) {
            return false;
        }
        if (draggingId != null && draggingId.equals(state.id)) {
            return false;
        }
        return rangesOverlap(rawX, rawX + width, state.lastX, state.lastX + state.lastWidth);
    }

    /**
     * The distance is inclusive of the threshold. A non-finite distance never snaps. For example,
     * with viewport 1000 and width 200 the centre target is 400, and rawX 404 snaps at distance 4.
     */
    private AxisSnap createAxisSnap(float rawPosition, float snappedPosition, float guideCoordinate, float threshold) {
        float distance = Math.abs(rawPosition - snappedPosition);
        if (!Float.isFinite(distance) || distance > threshold) {
            return AxisSnap.none(rawPosition);
        }
        return new AxisSnap(snappedPosition, guideCoordinate, distance, true);
    }

    /**
     * Only a strictly closer candidate replaces the current one, so on a tie the earlier candidate
     * wins; screen lines are checked before other elements.
     */
    private static AxisSnap chooseBetterSnap(AxisSnap current, AxisSnap candidate) {
        if (!candidate.snapped()) {
            return current;
        }
        if (!current.snapped() || candidate.distance() < current.distance()) {
            return candidate;
        }
        return current;
    }

    /**
     * Draws a 1 px line across the whole viewport for each snapped axis, clamped so it stays
     * visible at the far edge.
     */
    private void renderSnapGuides(SnapResult snapResult) {
        if (this.renderer == null || snapResult == null) {
            return;
        }

        int guideColor = resolveGuideColor();
        if (snapResult.xSnap().snapped()) {
            float guideX = clamp(snapResult.xSnap().guideCoordinate(), 0.0f, Math.max(0.0f, this.viewportWidth - GUIDE_THICKNESS));
            this.renderer.rect(guideX, 0.0f, GUIDE_THICKNESS, this.viewportHeight, guideColor);
        }

        if (snapResult.ySnap().snapped()) {
            float guideY = clamp(snapResult.ySnap().guideCoordinate(), 0.0f, Math.max(0.0f, this.viewportHeight - GUIDE_THICKNESS));
            this.renderer.rect(0.0f, guideY, this.viewportWidth, GUIDE_THICKNESS, guideColor);
        }
    }

    /**
     * In unified style, a chained element skips its own background when at least one other member
     * of its chain was drawn recently. Outside unified style, or with no links, it always draws
     * its own.
     */
    public boolean shouldRenderOwnBackground(String id) {
        if (!isUnifiedGroupStyle()) {
            return true;
        }

        // Looked up by the trimmed id, so it only finds states whose beginDrag id was already
        // trimmed.
        DragState state = dragStates.get(normalizeId(id));
        if (state == null || !hasAttachments(state)) {
            return true;
        }

        for (DragState connectedState : collectConnectedStates(state.id)) {
            if (connectedState != state && isRenderableForGrouping(connectedState)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Insets shrink this member's share of the merged panel. Negative or non-finite values become
     * 0.
     */
    public void setMergedGroupBackgroundInsets(String id, float left, float top, float right, float bottom) {
        DragState state = dragStates.get(normalizeId(id));
        if (state == null) {
            return;
        }

        state.mergedBackgroundInsetLeft = sanitizeInset(left);
        state.mergedBackgroundInsetTop = sanitizeInset(top);
        state.mergedBackgroundInsetRight = sanitizeInset(right);
        state.mergedBackgroundInsetBottom = sanitizeInset(bottom);
    }

    /**
     * True when the element's state has a non-blank left link; used by callers to adjust drawing
     * on the joined side.
     */
    public boolean hasLeftAttachment(String id) {
        DragState state = dragStates.get(normalizeId(id));
        return state != null && normalizeId(state.leftAttachedId) != null;
    }

    public boolean hasRightAttachment(String id) {
        DragState state = dragStates.get(normalizeId(id));
        return state != null && normalizeId(state.rightAttachedId) != null;
    }

    /**
     * The same recency rule as snapping: drawn this frame or the one before, with a positive size.
     */
    private boolean isRenderableForGrouping(DragState state) {
        return state != null && state.lastSeenFrameId >= this.currentFrameId - SNAP_VISIBILITY_FRAME_WINDOW && state.lastWidth > 0.0f && state.lastHeight > 0.0f;
    }

    private static float groupingX(DragState state) {
        return state == null ? 0.0f : state.positionX;
    }

    /**
     * Grouping Y follows the chat-aware clamp, so merged panels and attach slots line up with
     * where members are drawn while chat is open.
     */
    private float groupingY(DragState state) {
        if (state == null) {
            return 0.0f;
        }
        return clamp(state.positionY, 0.0f, resolveMaxY(state.lastHeight));
    }

    /**
     * Unclamped Y, used for anchors and resize layout, so a temporary push from the chat field
     * does not change them.
     */
    private static float persistentGroupingY(DragState state) {
        return state == null ? 0.0f : state.positionY;
    }

    /**
     * Bounding box of the chain containing id, using the chat-aware Y.
     */
    private GroupBounds computeGroupBounds(String id) {
        String normalized = normalizeId(id);
        if (normalized == null) {
            return null;
        }

        List<DragState> connectedStates = collectConnectedStates(normalized);
        return computeConnectedBounds(connectedStates);
    }

    /**
     * Like computeConnectedBounds, but each member's rectangle is first reduced by its insets. For
     * example, a member at x 10 with a left inset of 4 starts the panel at 14. Members reduced to
     * zero size are left out of the box and the count.
     */
    private GroupBounds computeMergedBackgroundBounds(String id) {
        String normalized = normalizeId(id);
        if (normalized == null) {
            return null;
        }

        List<DragState> connectedStates = collectConnectedStates(normalized);
        if (connectedStates.isEmpty()) {
            return null;
        }

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        int count = 0;

        for (DragState state : connectedStates) {
            if (!isRenderableForGrouping(state)) {
                continue;
            }
            float stateX = groupingX(state) + state.mergedBackgroundInsetLeft;
            float stateY = groupingY(state) + state.mergedBackgroundInsetTop;
            float stateWidth = Math.max(0.0f, state.lastWidth - state.mergedBackgroundInsetLeft - state.mergedBackgroundInsetRight);
            float stateHeight = Math.max(0.0f, state.lastHeight - state.mergedBackgroundInsetTop - state.mergedBackgroundInsetBottom);
            if (stateWidth <= 0.0f || stateHeight <= 0.0f) {
                continue;
            }

            minX = Math.min(minX, stateX);
            minY = Math.min(minY, stateY);
            maxX = Math.max(maxX, stateX + stateWidth);
            maxY = Math.max(maxY, stateY + stateHeight);
            count++;
        }

        // Null when no member contributed, so callers skip drawing.
        if (count == 0 || !Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return null;
        }

        return new GroupBounds(minX, minY, Math.max(0.0f, maxX - minX), Math.max(0.0f, maxY - minY), count);
    }

    private GroupBounds computePersistentGroupBounds(String id) {
        String normalized = normalizeId(id);
        if (normalized == null) {
            return null;
        }

        List<DragState> connectedStates = collectConnectedStates(normalized);
        return computePersistentConnectedBounds(connectedStates);
    }

    /**
     * Union of recently drawn members only, with the count of those members. Null when none of
     * them were drawn recently.
     */
    private GroupBounds computeConnectedBounds(List<DragState> connectedStates) {
        if (connectedStates == null || connectedStates.isEmpty()) {
            return null;
        }

        if (connectedStates.isEmpty()) {
            return null;
        }

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        int count = 0;
        for (DragState state : connectedStates) {
            if (!isRenderableForGrouping(state)) {
                continue;
            }
            float stateX = groupingX(state);
            float stateY = groupingY(state);
            minX = Math.min(minX, stateX);
            minY = Math.min(minY, stateY);
            maxX = Math.max(maxX, stateX + state.lastWidth);
            maxY = Math.max(maxY, stateY + state.lastHeight);
            count++;
        }

        if (count == 0 || !Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return null;
        }

        return new GroupBounds(minX, minY, Math.max(0.0f, maxX - minX), Math.max(0.0f, maxY - minY), count);
    }

    /**
     * Same as computeConnectedBounds but with the stored, unclamped Y. Used for anchors and resize
     * handling.
     */
    private GroupBounds computePersistentConnectedBounds(List<DragState> connectedStates) {
        if (connectedStates == null || connectedStates.isEmpty()) {
            return null;
        }

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        int count = 0;
        for (DragState state : connectedStates) {
            if (!isRenderableForGrouping(state)) {
                continue;
            }

            float stateX = groupingX(state);
            float stateY = persistentGroupingY(state);
            minX = Math.min(minX, stateX);
            minY = Math.min(minY, stateY);
            maxX = Math.max(maxX, stateX + state.lastWidth);
            maxY = Math.max(maxY, stateY + state.lastHeight);
            count++;
        }

        if (count == 0 || !Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return null;
        }

        return new GroupBounds(minX, minY, Math.max(0.0f, maxX - minX), Math.max(0.0f, maxY - minY), count);
    }

    /**
     * Returns the trimmed id of the leftmost member. If a missing state or a cycle stops the walk,
     * the starting id is returned.
     */
    private String findGroupRootId(String id) {
        String currentId = normalizeId(id);
        if (currentId == null) {
            return null;
        }

        // Walks left-attachments to the leftmost member; the visited set guards against cycles.
        Set<String> visited = new HashSet<>();
        while (currentId != null && visited.add(currentId)) {
            DragState state = dragStates.get(currentId);
            if (state == null) {
                break;
            }

            String leftId = normalizeId(state.leftAttachedId);
            if (leftId == null) {
                return currentId;
            }
            currentId = leftId;
        }

        return normalizeId(id);
    }

    /**
     * Detaching a chained element is controlled only by holding Alt during the drag.
     */
    private boolean shouldDetachFromGroup(DragState state) {
        return state != null && altPressed;
    }

    /**
     * Blank link ids count as no link.
     */
    private boolean hasAttachments(DragState state) {
        return state != null
            && (normalizeId(state.leftAttachedId) != null || normalizeId(state.rightAttachedId) != null);
    }

    /**
     * The member is placed one gap to the right of its left neighbour and centred vertically on
     * it. A root, or a member whose neighbour has no size yet, gets null and keeps its position.
     */
    private AttachedPlacement resolveAttachedPlacement(DragState state, float width, float height) {
        if (state == null) {
            return null;
        }
        DragState left = resolveAttachmentState(state.leftAttachedId);
        if (left != null) {
            float x = left.positionX + left.lastWidth + hudAttachGap();
            // For example, a neighbour at y 20 with height 20 and a member of height 10 gives y =
            // 20 + (20 − 10) × 0.5 = 25.
            float y = left.positionY + (left.lastHeight - height) * 0.5f;
            return new AttachedPlacement(x, y);
        }
        return null;
    }

    /**
     * Resolves a linked id to a state that has been drawn with a size at least once. Drawing
     * recency is not checked here.
     */
    private DragState resolveAttachmentState(String id) {
        String normalized = normalizeId(id);
        if (normalized == null) {
            return null;
        }
        DragState state = dragStates.get(normalized);
        if (state == null || state.lastWidth <= 0.0f || state.lastHeight <= 0.0f) {
            return null;
        }
        return state;
    }

    /**
     * Breadth-first walk over both links, starting at id. visited stops loops and duplicates, and
     * ids without a state are skipped. Links are followed one way, so a one-sided link still pulls
     * its target into the result.
     */
    private List<DragState> collectConnectedStates(String id) {
        String normalized = normalizeId(id);
        if (normalized == null) {
            return List.of();
        }

        List<DragState> collected = new ArrayList<>();
        List<String> queue = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        queue.add(normalized);
        while (!queue.isEmpty()) {
            // Removing from the front keeps breadth-first order; chains are short, so the list
            // copy is cheap.
            String currentId = queue.remove(0);
            if (!visited.add(currentId)) {
                continue;
            }

            DragState state = dragStates.get(currentId);
            if (state == null) {
                continue;
            }

            collected.add(state);
            String leftId = normalizeId(state.leftAttachedId);
            String rightId = normalizeId(state.rightAttachedId);
            if (leftId != null) {
                queue.add(leftId);
            }
            if (rightId != null) {
                queue.add(rightId);
            }
        }
        return collected;
    }

    /**
     * Splices the element out of its chain by linking its neighbours to each other. For example,
     * in A–B–C, detaching B leaves A–C. Layouts are saved without notification; the caller
     * notifies once afterwards.
     */
    private void detachState(DragState state) {
        if (state == null) {
            return;
        }

        DragState left = resolveAttachmentState(state.leftAttachedId);
        DragState right = resolveAttachmentState(state.rightAttachedId);
        if (left != null) {
            // Links are rewritten even though positions are not; on the next frame C is placed
            // next to A through resolveAttachedPlacement.
            left.rightAttachedId = normalizeId(state.rightAttachedId);
            storePersistedLayout(left, false);
        }
        if (right != null) {
            right.leftAttachedId = normalizeId(state.leftAttachedId);
            storePersistedLayout(right, false);
        }

        state.leftAttachedId = null;
        state.rightAttachedId = null;
        storePersistedLayout(state, false);
    }

    /**
     * Finds the best slot in another chain for an element or group whose box is given. It returns
     * null for ids outside PAIR_ATTACHABLE_IDS, and members of the dragged element's own chain are
     * never targets.
     */
    private AttachCandidate findAttachCandidate(String draggingId, float x, float y, float width, float height) {
        if (!isGroupAttachable(draggingId)) {
            return null;
        }

        Set<String> excludedIds = collectConnectedStateIds(draggingId);
        AttachCandidate best = null;
        float centerY = y + height * 0.5f;
        float attachGap = hudAttachGap();
        Set<String> processedRoots = new HashSet<>();

        for (DragState otherState : dragStates.values()) {
            if (otherState == null
                || excludedIds.contains(otherState.id)
                || !isGroupAttachable(otherState.id)
                || otherState.lastSeenFrameId < this.currentFrameId - SNAP_VISIBILITY_FRAME_WINDOW) {
                continue;
            }

            // Each other chain is examined once, from its root, with members in left-to-right
            // order of drawn x.
            String rootId = findGroupRootId(otherState.id);
            if (rootId == null || !processedRoots.add(rootId)) {
                continue;
            }

            List<DragState> orderedStates = collectConnectedStates(rootId).stream()
                .filter(this::isRenderableForGrouping)
                .filter(state -> !draggingId.equals(state.id))
                .sorted((first, second) -> Float.compare(groupingX(first), groupingX(second)))
                .toList();
            if (orderedStates.isEmpty()) {
                continue;
            }

            // Every gap between neighbours, plus both ends of the row, is a possible slot.
            for (int slotIndex = 0; slotIndex <= orderedStates.size(); slotIndex++) {
                DragState leftState = slotIndex > 0 ? orderedStates.get(slotIndex - 1) : null;
                DragState rightState = slotIndex < orderedStates.size() ? orderedStates.get(slotIndex) : null;
                // Both ends may be missing only if the row were empty, and the empty case is
                // skipped above.
                if (leftState == null && rightState == null) {
                    continue;
                }

                float slotTargetX;
                float slotTargetY;
                float centerDelta;
                if (leftState != null && rightState != null) {
                    slotTargetX = groupingX(leftState) + leftState.lastWidth + attachGap;
                    float laneCenterY = (groupingY(leftState) + leftState.lastHeight * 0.5f + groupingY(rightState)
                        + rightState.lastHeight * 0.5f) * 0.5f;
                    slotTargetY = laneCenterY - height * 0.5f;
                    centerDelta = Math.abs(centerY - laneCenterY);
                    // A slot between two members is only offered if the dragged box plus a gap
                    // fits before the right member.
                    if (slotTargetX + width + attachGap > groupingX(rightState)) {
                        continue;
                    }
                } else if (leftState != null) {
                    float laneCenterY = groupingY(leftState) + leftState.lastHeight * 0.5f;
                    slotTargetX = groupingX(leftState) + leftState.lastWidth + attachGap;
                    slotTargetY = laneCenterY - height * 0.5f;
                    centerDelta = Math.abs(centerY - laneCenterY);
                } else {
                    float laneCenterY = groupingY(rightState) + rightState.lastHeight * 0.5f;
                    slotTargetX = groupingX(rightState) - width - attachGap;
                    slotTargetY = laneCenterY - height * 0.5f;
                    centerDelta = Math.abs(centerY - laneCenterY);
                }

                // The vertical offset must stay within 0.75 of the tallest of the dragged box and
                // the slot's neighbours. For example, with heights of 20, centres may differ by at
                // most 15.
                if (centerDelta > Math.max(height, Math.max(leftState == null ? 0.0f : leftState.lastHeight, rightState == null ? 0.0f : rightState.lastHeight)) * 0.75f) {
                    continue;
                }

                // In unified style, watermark and fps_hud only pair in one order; see
                // isMergedPairCandidateAllowed.
                if (!isMergedPairCandidateAllowed(draggingId, leftState == null ? null : leftState.id, rightState == null ? null : rightState.id)) {
                    continue;
                }

                // Only the horizontal offset is compared with HUD_ATTACH_THRESHOLD. For example, a
                // slot at x 90 accepts a release at x 97, which is 7 px away.
                float slotDistance = Math.abs(x - slotTargetX);
                if (slotDistance > HUD_ATTACH_THRESHOLD) {
                    continue;
                }

                // The score weights the vertical offset at a quarter. For example, 7 px across and
                // 4 px down score 7 + 1 = 8, and the lowest score wins.
                AttachCandidate candidate = new AttachCandidate(
                    leftState == null ? null : leftState.id,
                    rightState == null ? null : rightState.id,
                    slotTargetX,
                    slotTargetY,
                    slotDistance + centerDelta * 0.25f
                );
                best = chooseBetterAttachCandidate(best, candidate);
            }
        }

        return best;
    }

    /**
     * Raw ids of every member of id's chain, used to exclude the dragged group from its own attach
     * targets.
     */
    private Set<String> collectConnectedStateIds(String id) {
        List<DragState> connectedStates = collectConnectedStates(id);
        if (connectedStates.isEmpty()) {
            return Set.of();
        }

        Set<String> ids = new HashSet<>();
        for (DragState connectedState : connectedStates) {
            if (connectedState != null && connectedState.id != null) {
                ids.add(connectedState.id);
            }
        }
        return ids;
    }

    /**
     * A candidate with an equal score does not replace the current one, so the first candidate
     * found wins ties.
     */
    private static AttachCandidate chooseBetterAttachCandidate(AttachCandidate current, AttachCandidate candidate) {
        if (candidate == null) {
            return current;
        }
        if (current == null || candidate.distance() < current.distance()) {
            return candidate;
        }
        return current;
    }

    /**
     * Unified style is off when the settings module is unavailable.
     */
    private boolean isUnifiedGroupStyle() {
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        return menuSettings != null && menuSettings.isUnifiedHudGroupStyle();
    }

    /**
     * Outside unified style any order is allowed. In unified style, fps_hud may only sit right of
     * watermark, and watermark only left of fps_hud; a slot at the end of a row has a null
     * neighbour there and is refused.
     */
    private boolean isMergedPairCandidateAllowed(String draggingId, String leftNeighborId, String rightNeighborId) {
        if (!isUnifiedGroupStyle()) {
            return true;
        }

        String dragging = normalizeId(draggingId);
        String left = normalizeId(leftNeighborId);
        String right = normalizeId(rightNeighborId);
        if ("module.fps_hud".equals(dragging)) {
            return "module.watermark".equals(left);
        }
        if ("module.watermark".equals(dragging)) {
            return "module.fps_hud".equals(right);
        }
        return true;
    }

    /**
     * A gap of 0 in unified style makes members touch, so their shared panel looks like one block.
     */
    private float hudAttachGap() {
        return isUnifiedGroupStyle() ? HUD_MERGED_ATTACH_GAP : HUD_ATTACH_GAP;
    }

    /**
     * Blur defaults to on when the settings module is unavailable.
     */
    private boolean shouldRenderUnifiedBlur() {
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        return menuSettings == null || menuSettings.isHudBlurEnabled();
    }

    /**
     * Elements never fade in edit mode, so they stay visible while being arranged. Otherwise they
     * fade when they touch the player list grown by TAB_OVERLAP_PADDING on all sides.
     */
    private boolean shouldFadeForPlayerList(float x, float y, float width, float height) {
        if (isHudEditMode() || width <= 0.0f || height <= 0.0f) {
            return false;
        }

        BetterTabModule.TabBounds tabBounds = BetterTabModule.resolvePlayerListBounds(this.viewportWidth, this.viewportHeight);
        if (tabBounds == null || !tabBounds.isValid()) {
            return false;
        }

        return rectanglesOverlap(
            x,
            y,
            width,
            height,
            tabBounds.minX() - TAB_OVERLAP_PADDING,
            tabBounds.minY() - TAB_OVERLAP_PADDING,
            tabBounds.width() + TAB_OVERLAP_PADDING * 2.0f,
            tabBounds.height() + TAB_OVERLAP_PADDING * 2.0f
        );
    }

    /**
     * Inserts a lone element into the slot given by candidate. It first leaves any old chain, so
     * former neighbours close the gap. If neither neighbour can be resolved, it just moves to the
     * slot without links.
     */
    private void attachState(DragState state, AttachCandidate candidate, float width, float height) {
        if (state == null || candidate == null) {
            return;
        }

        detachState(state);
        DragState left = resolveAttachmentState(candidate.leftNeighborId());
        DragState right = resolveAttachmentState(candidate.rightNeighborId());

        if (left == null && right == null) {
            state.positionX = candidate.targetX();
            state.positionY = candidate.targetY();
            storePersistedLayout(state, false);
            return;
        }

        // Links are written on both sides so walks from either neighbour reach this element.
        state.leftAttachedId = left == null ? null : left.id;
        state.rightAttachedId = right == null ? null : right.id;

        if (left != null) {
            left.rightAttachedId = state.id;
            storePersistedLayout(left, false);
        }
        if (right != null) {
            right.leftAttachedId = state.id;
            storePersistedLayout(right, false);
        }

        state.positionX = candidate.targetX();
        state.positionY = candidate.targetY();
        storePersistedLayout(state, false);
        // Re-lays the chain from its root, so members to the right of the insertion point move
        // over to make room.
        animateConnectedGroup(findGroupRootId(state.id));
    }

    /**
     * Moves a whole chain into the slot as a block. The chain's leftmost member links to the
     * slot's left neighbour and its rightmost member to the right neighbour; inner links are
     * unchanged.
     */
    private void attachConnectedGroup(DragState state, AttachCandidate candidate) {
        if (state == null || candidate == null) {
            return;
        }

        List<DragState> groupStates = collectConnectedStates(state.id).stream()
            .filter(Objects::nonNull)
            .sorted((first, second) -> Float.compare(first.positionX, second.positionX))
            .toList();
        if (groupStates.isEmpty()) {
            return;
        }

        // A chain that has shrunk to one member is handled as a lone insert.
        if (groupStates.size() == 1) {
            attachState(groupStates.getFirst(), candidate, groupStates.getFirst().lastWidth, groupStates.getFirst().lastHeight);
            return;
        }

        GroupBounds bounds = computeConnectedBounds(groupStates);
        if (bounds == null) {
            return;
        }

        DragState leftMost = groupStates.getFirst();
        DragState rightMost = groupStates.get(groupStates.size() - 1);
        DragState leftNeighbor = resolveAttachmentState(candidate.leftNeighborId());
        DragState rightNeighbor = resolveAttachmentState(candidate.rightNeighborId());
        // Every member shifts by the same delta, so the group's box starts at the slot target and
        // its internal spacing is unchanged.
        float deltaX = candidate.targetX() - bounds.x();
        float deltaY = candidate.targetY() - bounds.y();

        for (DragState groupState : groupStates) {
            groupState.positionX += deltaX;
            groupState.positionY += deltaY;
            groupState.positionXAnimator.snapTo(groupState.positionX);
            groupState.positionYAnimator.snapTo(groupState.positionY);
        }

        leftMost.leftAttachedId = leftNeighbor == null ? null : leftNeighbor.id;
        rightMost.rightAttachedId = rightNeighbor == null ? null : rightNeighbor.id;
        if (leftNeighbor != null) {
            leftNeighbor.rightAttachedId = leftMost.id;
            storePersistedLayout(leftNeighbor, false);
        }
        if (rightNeighbor != null) {
            rightNeighbor.leftAttachedId = rightMost.id;
            storePersistedLayout(rightNeighbor, false);
        }

        // Layouts are saved without notification; the release path in beginDrag sends one
        // notification for the whole change.
        for (DragState groupState : groupStates) {
            storePersistedLayout(groupState, false);
        }
        animateConnectedGroup(leftMost.id);
    }

    /**
     * Saves every member of id's chain silently, then notifies once. If id has no state, the
     * single-state save receives null and does nothing.
     */
    private void persistConnectedLayouts(String id, boolean notifyConfig) {
        List<DragState> connectedStates = collectConnectedStates(id);
        if (connectedStates.isEmpty()) {
            DragState single = dragStates.get(normalizeId(id));
            storePersistedLayout(single, notifyConfig);
            return;
        }

        for (DragState connectedState : connectedStates) {
            storePersistedLayout(connectedState, false);
        }
        if (notifyConfig) {
            ConfigManager.getInstance().notifyConfigChanged();
        }
    }

    /**
     * Walks right from the chain's root and places each member one gap after the one before it,
     * centred vertically. For example, a root at x 20 with width 60 and gap 0 puts the next member
     * at 80. Only spring targets are set, so members glide into place.
     */
    private void animateConnectedGroup(String rootId) {
        String normalizedRootId = findGroupRootId(rootId);
        if (normalizedRootId == null) {
            return;
        }

        DragState current = resolveAttachmentState(normalizedRootId);
        if (current == null) {
            return;
        }

        float attachGap = hudAttachGap();
        while (current != null) {
            current.positionXAnimator.setTarget(current.positionX);
            current.positionYAnimator.setTarget(current.positionY);

            DragState next = resolveAttachmentState(current.rightAttachedId);
            if (next == null) {
                break;
            }

            // Positions are rebuilt from the root, so a member inserted in the middle pushes every
            // member to its right over.
            next.positionX = current.positionX + current.lastWidth + attachGap;
            next.positionY = current.positionY + (current.lastHeight - next.lastHeight) * 0.5f;
            storePersistedLayout(next, false);
            current = next;
        }
    }

    /**
     * Returns the first recently drawn element whose last drawn rectangle overlaps the given box,
     * other than draggingId itself. Rectangles that only touch do not count.
     */
    private DragState findOverlappingState(String draggingId, float x, float y, float width, float height) {
        for (DragState state : dragStates.values()) {
            if (state == null || state.lastSeenFrameId < this.currentFrameId - SNAP_VISIBILITY_FRAME_WINDOW) {
                continue;
            }

            if (draggingId != null && draggingId.equals(state.id)) {
                continue;
            }

            if (state.lastWidth <= 0.0f || state.lastHeight <= 0.0f) {
                continue;
            }

            if (rectanglesOverlap(x, y, width, height, state.lastX, state.lastY, state.lastWidth, state.lastHeight)) {
                return state;
            }
        }
        return null;
    }

    /**
     * Inclusive, so ranges that only touch at one value count as overlapping.
     */
    private static boolean rangesOverlap(float minA, float maxA, float minB, float maxB) {
        return maxA >= minB && maxB >= minA;
    }

    /**
     * Strict, so edges that only touch do not overlap. For example, a box ending at x 100 and one
     * starting at 100 are clear of each other.
     */
    private static boolean rectanglesOverlap(float ax, float ay, float aw, float ah, float bx, float by, float bw, float bh) {
        return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by;
    }

    /**
     * Keeps the RGB of the client's primary colour and sets alpha to round(0.55 × 255) = 140.
     */
    private static int resolveGuideColor() {
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        int color = menuSettings != null
            ? menuSettings.getClientPrimaryColor()
            : GUIDE_COLOR_FALLBACK;
        return Math.round(GUIDE_ALPHA * 255.0f) << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Compares normalized positions within POSITION_TOLERANCE, a fraction of the viewport. Two
     * nulls count as equal.
     */
    private static boolean approximatelyEquals(NormalizedPosition first, NormalizedPosition second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return Math.abs(first.x() - second.x()) <= POSITION_TOLERANCE
            && Math.abs(first.y() - second.y()) <= POSITION_TOLERANCE;
    }

    /**
     * Layouts are equal when position, scale within SCALE_POSITION_TOLERANCE, and trimmed links
     * all match.
     */
    private static boolean approximatelyEquals(PersistedLayout first, PersistedLayout second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return approximatelyEquals(first.position(), second.position())
            && approximatelyEquals(first.scale(), second.scale(), SCALE_POSITION_TOLERANCE)
            && attachmentsEqual(first, second);
    }

    private static boolean attachmentsEqual(PersistedLayout first, PersistedLayout second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return Objects.equals(normalizeId(first.leftAttachedId()), normalizeId(second.leftAttachedId()))
            && Objects.equals(normalizeId(first.rightAttachedId()), normalizeId(second.rightAttachedId()));
    }

    private static boolean approximatelyEquals(float first, float second, float tolerance) {
        return Math.abs(first - second) <= tolerance;
    }

    /**
     * Starts fully opaque and is bounded to [0, 1], with its output passed through
     * Easings.SMOOTH_STEP.
     */
    private static SpringFloatAnimator createAlphaAnimator() {
        SpringFloatAnimator animator = new SpringFloatAnimator(
            AnimationSystem.getInstance(),
            DRAG_ALPHA_SPRING,
            RESTING_ALPHA_MULTIPLIER,
            MIN_ALPHA_MULTIPLIER,
            MAX_ALPHA_MULTIPLIER,
            ALPHA_POSITION_TOLERANCE,
            ALPHA_VELOCITY_TOLERANCE
        );
        animator.setOutputTransform(Easings.SMOOTH_STEP);
        return animator;
    }

    /**
     * Starts fully visible, so a new element does not fade in from invisible, and uses its own
     * spring for the player-list fade.
     */
    private static SpringFloatAnimator createTabOverlapAlphaAnimator() {
        SpringFloatAnimator animator = new SpringFloatAnimator(
            AnimationSystem.getInstance(),
            TAB_OVERLAP_ALPHA_SPRING,
            MAX_ALPHA_MULTIPLIER,
            MIN_ALPHA_MULTIPLIER,
            MAX_ALPHA_MULTIPLIER,
            ALPHA_POSITION_TOLERANCE,
            ALPHA_VELOCITY_TOLERANCE
        );
        animator.setOutputTransform(Easings.SMOOTH_STEP);
        return animator;
    }

    /**
     * Bounded to [0.65, cap]. The cap is fixed here, which is why beginDrag rebuilds the animator
     * when maxScale changes.
     */
    private static SpringFloatAnimator createScaleAnimator(float maxScale) {
        return new SpringFloatAnimator(
            AnimationSystem.getInstance(),
            HUD_SCALE_SPRING,
            DEFAULT_SCALE,
            MIN_SCALE,
            clampPersistedScale(maxScale),
            SCALE_POSITION_TOLERANCE,
            SCALE_VELOCITY_TOLERANCE
        );
    }

    /**
     * Starts at 0 with wide bounds; beginDrag snaps it to the real position on first sight.
     */
    private static SpringFloatAnimator createPositionAnimator() {
        return new SpringFloatAnimator(
            AnimationSystem.getInstance(),
            HUD_POSITION_SPRING,
            0.0f,
            -100000.0f,
            100000.0f,
            POSITION_TOLERANCE,
            0.0005f
        );
    }

    /**
     * Alpha is pushed while dragging, while the current or target opacity is below opaque, or
     * while the animator is still moving. A fully settled, opaque element adds no push.
     */
    private static boolean shouldApplyAnimatedAlpha(DragState state, float animatedAlpha, float targetAlpha, boolean activelyDragging) {
        if (state == null) {
            return false;
        }
        if (activelyDragging) {
            return true;
        }
        if (animatedAlpha < RESTING_ALPHA_MULTIPLIER - ALPHA_APPLY_EPSILON) {
            return true;
        }
        if (targetAlpha < RESTING_ALPHA_MULTIPLIER - ALPHA_APPLY_EPSILON) {
            return true;
        }
        return !state.alphaAnimator.isSettled();
    }

    /**
     * Scale is pushed while the current or target scale differs from 1, or while the animator is
     * still moving. A settled element at 1 adds no push.
     */
    private static boolean shouldApplyAnimatedScale(DragState state, float animatedScale, float targetScale) {
        if (state == null) {
            return false;
        }
        if (Math.abs(animatedScale - DEFAULT_SCALE) > SCALE_APPLY_EPSILON) {
            return true;
        }
        if (Math.abs(targetScale - DEFAULT_SCALE) > SCALE_APPLY_EPSILON) {
            return true;
        }
        return !state.scaleAnimator.isSettled();
    }

    /**
     * Resets animators only; the caller clears the map.
     */
    private void disposeAllDragStates() {
        if (this.dragStates.isEmpty()) {
            return;
        }
        for (DragState state : this.dragStates.values()) {
            disposeDragState(state);
        }
    }

    /**
     * Removes states not drawn within the grace window. For example, at frame 100 a state last
     * drawn at 95 or earlier is removed. Removals trigger one config notification, since links and
     * layouts may have changed.
     */
    private void cleanupInactiveStates() {
        if (this.dragStates.isEmpty()) {
            return;
        }

        List<String> inactiveIds = new ArrayList<>();
        for (DragState state : this.dragStates.values()) {
            if (state == null || state.lastSeenFrameId >= this.currentFrameId - INACTIVE_STATE_FRAME_GRACE) {
                continue;
            }
            inactiveIds.add(state.id);
        }

        if (inactiveIds.isEmpty()) {
            return;
        }

        for (String inactiveId : inactiveIds) {
            DragState removedState = this.dragStates.remove(inactiveId);
            cleanupInactiveState(removedState);
        }
        ConfigManager.getInstance().notifyConfigChanged();
    }

    /**
     * Clears the drag lock if the removed element held it. Any neighbour still drawn this frame is
     * relinked across the gap, and the removed element's layout is saved with no links, so it
     * leaves its chain for good.
     */
    private void cleanupInactiveState(DragState state) {
        if (state == null) {
            return;
        }

        if (Objects.equals(this.activeDragId, state.id)) {
            this.activeDragId = null;
        }

        // Neighbours that are still rendered get linked to each other across the removed member.
        DragState left = this.dragStates.get(normalizeId(state.leftAttachedId));
        DragState right = this.dragStates.get(normalizeId(state.rightAttachedId));
        // Each surviving neighbour's replacement is the opposite neighbour, but only if that
        // neighbour was also drawn this frame; otherwise the link becomes null.
        String leftReplacementId = isActiveThisFrame(right) ? right.id : null;
        String rightReplacementId = isActiveThisFrame(left) ? left.id : null;

        // A neighbour is rewritten only if it still points back at the removed element, so links
        // already changed elsewhere are left alone.
        if (isActiveThisFrame(left) && Objects.equals(normalizeId(left.rightAttachedId), normalizeId(state.id))) {
            left.rightAttachedId = leftReplacementId;
            storePersistedLayout(left, false);
        }
        if (isActiveThisFrame(right) && Objects.equals(normalizeId(right.leftAttachedId), normalizeId(state.id))) {
            right.leftAttachedId = rightReplacementId;
            storePersistedLayout(right, false);
        }

        state.leftAttachedId = null;
        state.rightAttachedId = null;
        storePersistedLayout(state, false);
        disposeDragState(state);
    }

    /**
     * Stricter than the recency check used elsewhere: only states drawn in the current frame
     * count.
     */
    private boolean isActiveThisFrame(DragState state) {
        return state != null && state.lastSeenFrameId >= this.currentFrameId;
    }

    /**
     * Resets fade and scale animators and the scale cap. Position animators keep their values.
     */
    private void disposeDragState(DragState state) {
        if (state == null) {
            return;
        }
        state.alphaAnimator.snapTo(RESTING_ALPHA_MULTIPLIER);
        state.tabOverlapAlphaAnimator.snapTo(MAX_ALPHA_MULTIPLIER);
        state.scaleAnimator.snapTo(DEFAULT_SCALE);
        state.maxScale = MAX_SCALE;
    }

    /**
     * Inclusive on all edges, so a point exactly on the border counts as hovering.
     */
    private static boolean containsPoint(float px, float py, float x, float y, float width, float height) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    private static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    private static float clamp01(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        if (value > 1.0f) {
            return 1.0f;
        }
        return value;
    }

    /**
     * Negative, zero or non-finite insets become 0.
     */
    private static float sanitizeInset(float value) {
        return Float.isFinite(value) && value > 0.0f ? value : 0.0f;
    }

    /**
     * Scales a coordinate by the framebuffer-to-window ratio. For example, 300 in a window 1280
     * wide with a 2560 framebuffer gives 600. Non-positive dimensions return the input unscaled,
     * and non-finite input or output gives NaN.
     */
    private static float toFramebufferCoordinate(double cursorCoordinate, int windowDimension, int framebufferDimension) {
        if (!Double.isFinite(cursorCoordinate)) {
            return Float.NaN;
        }
        if (windowDimension <= 0 || framebufferDimension <= 0) {
            return (float) cursorCoordinate;
        }

        double scale = framebufferDimension / (double) windowDimension;
        double converted = cursorCoordinate * scale;
        return Double.isFinite(converted) ? (float) converted : Float.NaN;
    }

    /**
     * Enlarges the HUD on low-density displays. A 1920×1080 framebuffer in a 1920×1080 window has
     * density 1.0, giving full boost 0.18 plus the 0.04 bonus, so 1.22. Density 1.5 at 2880×1620
     * gives half boost, 1.09, with no bonus. Density 2.0 gives 1.0.
     */
    private static float resolveAutomaticHudScale(class_1041 window, int viewportWidth, int viewportHeight) {
        if (window == null || viewportWidth <= 0 || viewportHeight <= 0) {
            return DEFAULT_SCALE;
        }

        // Window size is floored at 1, so a minimised or zero-sized window cannot divide by zero.
        int windowWidth = Math.max(1, window.method_4480());
        int windowHeight = Math.max(1, window.method_4507());
        float densityX = (float) viewportWidth / (float) windowWidth;
        float densityY = (float) viewportHeight / (float) windowHeight;
        // The smaller of the two densities is used, so either axis alone can trigger the boost.
        float pixelDensity = Math.min(densityX, densityY);
        // Low pixel density (framebuffer close to window size) enlarges the HUD slightly.
        float densityBoost = clamp01((AUTO_SCALE_HIGH_DENSITY_THRESHOLD - pixelDensity)
            / (AUTO_SCALE_HIGH_DENSITY_THRESHOLD - AUTO_SCALE_LOW_DENSITY_THRESHOLD));
        if (densityBoost <= 0.0f) {
            return DEFAULT_SCALE;
        }

        float boost = AUTO_SCALE_MAX_BOOST * densityBoost;
        if (Math.min(viewportWidth, viewportHeight) <= 1080) {
            boost += AUTO_SCALE_SMALL_FRAMEBUFFER_BONUS * densityBoost;
        }
        // The clamp keeps the result between 1.0 and 1.22.
        return clamp(DEFAULT_SCALE + boost, DEFAULT_SCALE, DEFAULT_SCALE + AUTO_SCALE_MAX_BOOST + AUTO_SCALE_SMALL_FRAMEBUFFER_BONUS);
    }

    /**
     * Rounds half up to whole pixels, so 12.5 becomes 13 and −0.5 becomes 0. Non-finite values
     * pass through unchanged.
     */
    private static float snapToPixel(float value) {
        if (!Float.isFinite(value)) {
            return value;
        }
        return Math.round(value);
    }

    /**
     * Trims surrounding whitespace; null, empty and blank ids all become null, so they are never
     * persisted or linked.
     */
    private static String normalizeId(String id) {
        if (id == null) {
            return null;
        }
        String trimmed = id.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Membership test on the trimmed id.
     */
    private static boolean isGroupAttachable(String id) {
        String normalized = normalizeId(id);
        return normalized != null && PAIR_ATTACHABLE_IDS.contains(normalized);
    }

    /**
     * The persisted scale wins over the fallback, and both are clamped to [0.65, maxScale].
     */
    private static float resolveTargetScale(PersistedLayout persisted, float fallbackScale, float maxScale) {
        return persisted == null ? clampScale(fallbackScale, maxScale) : clampScale(persisted.scale(), maxScale);
    }

    /**
     * Scroll steps start from the persisted scale, then from the animator's target, then from 1,
     * each clamped to the state's cap.
     */
    private float resolveCurrentTargetScale(String normalizedId, DragState state) {
        float maxScale = state == null ? MAX_SCALE : state.maxScale;
        PersistedLayout persisted = normalizedId == null ? null : persistedLayouts.get(normalizedId);
        if (persisted != null) {
            return clampScale(persisted.scale(), maxScale);
        }

        if (state != null && state.scaleInitialized) {
            return clampScale(state.scaleAnimator.getTarget(), maxScale);
        }

        return DEFAULT_SCALE;
    }

    /**
     * Hover lookup over elements drawn in the current frame. currentFrameId does not change at
     * endFrame, so calls between frames still see the frame just finished.
     */
    private DragState findHoveredState(float x, float y) {
        DragState hovered = null;
        int hoveredOrder = Integer.MIN_VALUE;
        for (DragState state : this.dragStates.values()) {
            if (state == null || state.lastSeenFrameId != this.currentFrameId) {
                continue;
            }
            if (!containsPoint(x, y, state.lastX, state.lastY, state.lastWidth, state.lastHeight)) {
                continue;
            }
            // Ties go to the element with the higher render order, which was drawn later and is
            // therefore on top.
            if (hovered == null || state.renderOrder >= hoveredOrder) {
                hovered = state;
                hoveredOrder = state.renderOrder;
            }
        }
        return hovered;
    }

    /**
     * Clamps against the default cap MAX_SCALE.
     */
    private static float clampScale(float value) {
        return clampScale(value, MAX_SCALE);
    }

    /**
     * The cap itself is first limited to [0.65, 4]. For example, a cap of 1.2 turns 1.5 into 1.2.
     */
    private static float clampScale(float value, float maxScale) {
        return clamp(value, MIN_SCALE, clampPersistedScale(maxScale));
    }

    private static float clampPersistedScale(float value) {
        return clamp(value, MIN_SCALE, MAX_PERSISTED_SCALE);
    }

    /**
     * With chat closed this is the viewport height. With chat open it is the chat field's top,
     * clamped into the viewport.
     */
    private float resolveBottomBoundary() {
        if (!chatOpen) {
            return this.viewportHeight;
        }
        return clamp(this.hudBottomBoundary, 0.0f, this.viewportHeight);
    }

    /**
     * Full viewport height, regardless of chat, for anchors and persisted positions.
     */
    private float resolvePersistentBottomBoundary() {
        return this.viewportHeight;
    }

    private static float resolvePersistentBottomBoundary(int viewportHeight) {
        return Math.max(0.0f, viewportHeight);
    }

    /**
     * Largest resting y for a box of this height. A box taller than the space gives 0.
     */
    private float resolveMaxY(float height) {
        return Math.max(0.0f, resolveBottomBoundary() - Math.max(0.0f, height));
    }

    /**
     * Largest y against the full viewport height, ignoring chat.
     */
    private float resolvePersistentMaxY(float height) {
        return Math.max(0.0f, resolvePersistentBottomBoundary() - Math.max(0.0f, height));
    }

    /**
     * Variant for an earlier viewport height, used to measure bottom gaps before a resize.
     */
    private static float resolvePersistentMaxY(float height, int viewportHeight) {
        return Math.max(0.0f, resolvePersistentBottomBoundary(viewportHeight) - Math.max(0.0f, height));
    }

    /**
     * False until the state has recorded a viewport, so the first call never counts as a change.
     */
    private boolean didViewportChange(DragState state) {
        if (state == null) {
            return false;
        }
        return state.lastViewportWidth > 0
            && state.lastViewportHeight > 0
            && (state.lastViewportWidth != this.viewportWidth || state.lastViewportHeight != this.viewportHeight);
    }

    /**
     * Re-derives pixel position from the persisted fractions for the new viewport and snaps
     * without animation, so elements do not slide across a resized window.
     */
    private void restorePersistedPositionOnViewportChange(DragState state, NormalizedPosition persisted, float width, float height) {
        if (state == null || persisted == null) {
            return;
        }

        float restoredX = resolvePreferredX(persisted, state.positionX, width);
        float restoredY = resolvePreferredY(persisted, state.positionY, height);
        state.positionX = restoredX;
        state.positionY = restoredY;
        state.positionXAnimator.snapTo(restoredX);
        state.positionYAnimator.snapTo(restoredY);
    }

    /**
     * Keeps the anchored edge's distance when the element's own size changes, for example when its
     * content or scale changes. Elements drawn for the first time or with an unchanged size are
     * left alone. Only spring targets change, so the element glides.
     */
    private void preserveAnchoredPositionOnResize(DragState state, float width, float height) {
        if (state == null || state.lastWidth <= 0.0f || state.lastHeight <= 0.0f) {
            return;
        }

        if (approximatelyEquals(state.lastWidth, width, SCALE_POSITION_TOLERANCE)
            && approximatelyEquals(state.lastHeight, height, SCALE_POSITION_TOLERANCE)) {
            return;
        }

        // Falls back to the current viewport if none was recorded, which makes the gaps measured
        // against it.
        int oldViewportWidth = state.lastViewportWidth > 0 ? state.lastViewportWidth : this.viewportWidth;
        int oldViewportHeight = state.lastViewportHeight > 0 ? state.lastViewportHeight : this.viewportHeight;
        float maxX = Math.max(0.0f, this.viewportWidth - width);
        float oldMaxY = resolvePersistentMaxY(state.lastHeight, oldViewportHeight);
        float newMaxY = resolvePersistentMaxY(height);

        float adjustedX = state.positionX;
        // Right-anchored: the right gap is kept. For example, in a 1000-wide viewport at x 800
        // with width 150 the gap is 50; a new width of 180 gives x 770.
        if (state.horizontalAnchor == HorizontalAnchor.RIGHT) {
            float rightGap = Math.max(0.0f, oldViewportWidth - (state.positionX + state.lastWidth));
            adjustedX = this.viewportWidth - width - rightGap;
        }

        float adjustedY = state.positionY;
        // Bottom-anchored: the gap to the bottom limit is kept. For example, a viewport 600 high
        // with an old height of 20 gives a limit of 580; y 560 leaves a gap of 20, and a new
        // height of 30 gives y 550.
        if (state.verticalAnchor == VerticalAnchor.BOTTOM) {
            float bottomGap = Math.max(0.0f, oldMaxY - state.positionY);
            adjustedY = newMaxY - bottomGap;
        }

        // Left- and top-anchored elements keep x and y, and are only clamped to the new limits.
        state.positionX = clamp(adjustedX, 0.0f, maxX);
        state.positionY = clamp(adjustedY, 0.0f, newMaxY);
        state.positionXAnimator.setTarget(state.positionX);
        state.positionYAnimator.setTarget(state.positionY);
    }

    /**
     * Chain version: the chain is laid out again with this member's new size, then the whole group
     * is shifted so its anchored edge, taken from the root's anchor, keeps its distance to the
     * viewport.
     */
    private void preserveAnchoredGroupPositionOnResize(DragState state, float width, float height) {
        if (state == null || state.lastWidth <= 0.0f || state.lastHeight <= 0.0f) {
            return;
        }

        if (approximatelyEquals(state.lastWidth, width, SCALE_POSITION_TOLERANCE)
            && approximatelyEquals(state.lastHeight, height, SCALE_POSITION_TOLERANCE)) {
            return;
        }

        // Does nothing when the root has not been drawn with a size yet.
        String rootId = findGroupRootId(state.id);
        DragState root = resolveAttachmentState(rootId);
        if (root == null) {
            return;
        }

        List<DragState> orderedStates = collectConnectedStates(rootId).stream()
            .filter(Objects::nonNull)
            .sorted((first, second) -> Float.compare(groupingX(first), groupingX(second)))
            .toList();
        if (orderedStates.isEmpty()) {
            return;
        }

        // Old bounds use unclamped Y, so a push from the chat field does not count as a move.
        GroupBounds oldBounds = computePersistentConnectedBounds(orderedStates);
        if (oldBounds == null) {
            return;
        }

        // Null if any member has no size yet; the group then waits for a later frame.
        RecomputedGroupLayout layout = recomputeGroupLayout(orderedStates, state.id, width, height);
        if (layout == null) {
            return;
        }
        int oldViewportWidth = root.lastViewportWidth > 0 ? root.lastViewportWidth : this.viewportWidth;
        int oldViewportHeight = root.lastViewportHeight > 0 ? root.lastViewportHeight : this.viewportHeight;
        float targetGroupX = oldBounds.x();
        // Right anchor: the new group's right edge keeps the old right gap.
        if (root.horizontalAnchor == HorizontalAnchor.RIGHT) {
            float rightGap = Math.max(0.0f, oldViewportWidth - (oldBounds.x() + oldBounds.width()));
            targetGroupX = this.viewportWidth - rightGap - layout.bounds().width();
        }

        float targetGroupY = oldBounds.y();
        // Bottom anchor: the new group's bottom keeps the old gap to the full viewport bottom.
        if (root.verticalAnchor == VerticalAnchor.BOTTOM) {
            float bottomGap = Math.max(0.0f, resolvePersistentBottomBoundary(oldViewportHeight) - (oldBounds.y() + oldBounds.height()));
            targetGroupY = resolvePersistentBottomBoundary() - bottomGap - layout.bounds().height();
        }

        // Members keep their relative layout and are shifted together by this delta. Only targets
        // change, so they animate into place.
        float deltaX = targetGroupX - layout.bounds().x();
        float deltaY = targetGroupY - layout.bounds().y();
        for (PositionedGroupMember member : layout.members()) {
            DragState memberState = member.state();
            memberState.positionX = member.x() + deltaX;
            memberState.positionY = member.y() + deltaY;
            memberState.positionXAnimator.setTarget(memberState.positionX);
            memberState.positionYAnimator.setTarget(memberState.positionY);
        }
    }

    /**
     * The element's centre picks its anchors. For example, in 1920×1080 a centre at x 1800 gives
     * RIGHT and a centre at y 50 gives TOP. Anchors are measured against the full height, ignoring
     * chat.
     */
    private void updateAnchorPreference(DragState state, float x, float y, float width, float height) {
        if (state == null || this.viewportWidth <= 0 || this.viewportHeight <= 0) {
            return;
        }

        float centerX = x + width * 0.5f;
        float centerY = y + height * 0.5f;
        state.horizontalAnchor = centerX >= this.viewportWidth * 0.5f ? HorizontalAnchor.RIGHT : HorizontalAnchor.LEFT;
        state.verticalAnchor = centerY >= resolvePersistentBottomBoundary() * 0.5f ? VerticalAnchor.BOTTOM : VerticalAnchor.TOP;
    }

    /**
     * A chain's anchors are stored on its root only, and are derived from the chain's unclamped
     * bounds.
     */
    private void updateGroupAnchorPreference(String rootId) {
        DragState root = resolveAttachmentState(rootId);
        if (root == null) {
            return;
        }

        GroupBounds bounds = computePersistentGroupBounds(rootId);
        if (bounds == null) {
            return;
        }

        float centerX = bounds.x() + bounds.width() * 0.5f;
        float centerY = bounds.y() + bounds.height() * 0.5f;
        root.horizontalAnchor = centerX >= this.viewportWidth * 0.5f ? HorizontalAnchor.RIGHT : HorizontalAnchor.LEFT;
        root.verticalAnchor = centerY >= resolvePersistentBottomBoundary() * 0.5f ? VerticalAnchor.BOTTOM : VerticalAnchor.TOP;
    }

    /**
     * Lays the members out left to right from the first member's stored position, each one gap
     * after the last and centred vertically on it. The resized member uses the new size. For
     * example, a first member at (10, 10) with width 50 and height 20, gap 0, places a next member
     * of height 10 at (60, 15).
     */
    private RecomputedGroupLayout recomputeGroupLayout(List<DragState> orderedStates, String resizedStateId, float resizedWidth, float resizedHeight) {
        if (orderedStates == null || orderedStates.isEmpty()) {
            return null;
        }

        List<PositionedGroupMember> members = new ArrayList<>(orderedStates.size());
        // The first member's position is kept as the starting point; any member out of place is
        // pulled back into line.
        DragState first = orderedStates.getFirst();
        float currentX = first.positionX;
        float currentY = first.positionY;
        float attachGap = hudAttachGap();
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        for (int index = 0; index < orderedStates.size(); index++) {
            DragState current = orderedStates.get(index);
            // The resized member is matched by raw id, so the stored size of that member is not
            // used.
            float memberWidth = current.id.equals(resizedStateId) ? resizedWidth : current.lastWidth;
            float memberHeight = current.id.equals(resizedStateId) ? resizedHeight : current.lastHeight;
            if (memberWidth <= 0.0f || memberHeight <= 0.0f) {
                return null;
            }

            members.add(new PositionedGroupMember(current, currentX, currentY, memberWidth, memberHeight));
            minX = Math.min(minX, currentX);
            minY = Math.min(minY, currentY);
            maxX = Math.max(maxX, currentX + memberWidth);
            maxY = Math.max(maxY, currentY + memberHeight);

            if (index + 1 < orderedStates.size()) {
                DragState next = orderedStates.get(index + 1);
                float nextWidth = next.id.equals(resizedStateId) ? resizedWidth : next.lastWidth;
                float nextHeight = next.id.equals(resizedStateId) ? resizedHeight : next.lastHeight;
                currentX = currentX + memberWidth + attachGap;
                currentY = currentY + (memberHeight - nextHeight) * 0.5f;
            }
        }

        if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return null;
        }

        return new RecomputedGroupLayout(
            members,
            new GroupBounds(minX, minY, Math.max(0.0f, maxX - minX), Math.max(0.0f, maxY - minY), members.size())
        );
    }

    /**
     * Returns the bottom limit for resting elements. When field_1755 is a class_408 implementing
     * ChatScreenAccessor with a chat field, the limit is that field's top minus
     * CHAT_INPUT_CLEARANCE. In every other case it is the full viewport height.
     */
    private float resolveHudBottomBoundary(class_310 client, class_1041 window) {
        if (!(client.field_1755 instanceof class_408 chatScreen)) {
            return this.viewportHeight;
        }

        if (!(chatScreen instanceof ChatScreenAccessor accessor)) {
            return this.viewportHeight;
        }

        class_342 chatField = accessor.anoma$getChatField();
        if (chatField == null) {
            return this.viewportHeight;
        }

        // The chat input's top edge, in scaled GUI units, is converted to framebuffer space.
        float chatTop = toFramebufferCoordinate(
            chatField.method_46427() - CHAT_INPUT_CLEARANCE,
            window.method_4502(),
            this.viewportHeight
        );
        if (!Float.isFinite(chatTop)) {
            return this.viewportHeight;
        }

        // Clamped into the viewport, so a chat field measured off screen cannot push the boundary
        // outside it.
        return clamp(chatTop, 0.0f, this.viewportHeight);
    }

    /**
     * Immutable result of one beginDrag call. It tells the caller where and at what scale to draw,
     * and tells endDrag which pushes to undo.
     */
    @Environment(EnvType.CLIENT)
    public static final class DragSession {
        /**
         * The id exactly as passed to beginDrag.
         */
        private final String id;
        private final float positionX;
        private final float positionY;
        private final float width;
        private final float height;
        /**
         * Effective scale, the user scale times the automatic scale. Width and height already
         * include it.
         */
        private final float scale;
        private final boolean dragging;
        /**
         * Flags telling endDrag to pop the alpha and scale it pushed; each is true only if
         * beginDrag made that push.
         */
        private final boolean alphaAdjusted;
        private final boolean scaleAdjusted;

        private DragSession(String id, float positionX, float positionY, float width, float height, float scale, boolean dragging, boolean alphaAdjusted, boolean scaleAdjusted) {
            this.id = id;
            this.positionX = positionX;
            this.positionY = positionY;
            this.width = width;
            this.height = height;
            this.scale = scale;
            this.dragging = dragging;
            this.alphaAdjusted = alphaAdjusted;
            this.scaleAdjusted = scaleAdjusted;
        }

        public String id() {
            return id;
        }

        public float positionX() {
            return positionX;
        }

        public float positionY() {
            return positionY;
        }

        public float width() {
            return width;
        }

        public float height() {
            return height;
        }

        public float scale() {
            return scale;
        }

        public boolean dragging() {
            return dragging;
        }

        public boolean alphaAdjusted() {
            return alphaAdjusted;
        }

        public boolean scaleAdjusted() {
            return scaleAdjusted;
        }
    }

    /**
     * Which vertical viewport edge a resting element keeps its distance to when its size changes.
     */
    @Environment(EnvType.CLIENT)
    private enum HorizontalAnchor {
        LEFT,
        RIGHT
    }

    /**
     * Which horizontal viewport edge a resting element keeps its distance to when its size
     * changes.
     */
    @Environment(EnvType.CLIENT)
    private enum VerticalAnchor {
        TOP,
        BOTTOM
    }

    /**
     * Mutable per-element state shared across frames, from the first beginDrag until eviction or
     * loadPersistedLayouts.
     */
    @Environment(EnvType.CLIENT)
    private static final class DragState {
        /**
         * Raw id used as the map key; normalizedId is the trimmed form used for persistence and
         * links.
         */
        private String id;
        private String normalizedId;
        /**
         * Chain links by trimmed id. Attach and detach keep both sides consistent, and beginDrag
         * reloads them from the persisted layout.
         */
        private String leftAttachedId;
        private String rightAttachedId;
        private boolean scaleEnabled = true;
        private boolean dragging;
        /**
         * Set once Alt has detached this element during the current drag, so it does not detach
         * again; cleared on release.
         */
        private boolean detachedThisDrag;
        /**
         * Cursor position within the element when the drag began.
         */
        private float offsetX;
        private float offsetY;
        private float dragStartCursorX;
        private float dragStartCursorY;
        /**
         * Stored resting position in pixels, unrounded and possibly not yet clamped for chat.
         * Grouping and persistence read this value.
         */
        private float positionX;
        private float positionY;
        /**
         * Rectangle as last drawn: position rounded to pixels, size scaled. Snapping, overlap
         * tests and hover lookup read these fields.
         */
        private float lastX;
        private float lastY;
        private float lastWidth;
        private float lastHeight;
        /**
         * Per-member insets for the merged background, set by setMergedGroupBackgroundInsets.
         */
        private float mergedBackgroundInsetLeft;
        private float mergedBackgroundInsetTop;
        private float mergedBackgroundInsetRight;
        private float mergedBackgroundInsetBottom;
        /**
         * Viewport recorded on the last beginDrag, used to detect resizes and measure old anchor
         * gaps.
         */
        private int lastViewportWidth;
        private int lastViewportHeight;
        /**
         * Anchors default to the top-left until the first placement or release sets them.
         */
        private HorizontalAnchor horizontalAnchor = HorizontalAnchor.LEFT;
        private VerticalAnchor verticalAnchor = VerticalAnchor.TOP;
        /**
         * Frame id of the last beginDrag call; drives visibility, hover and eviction.
         */
        private long lastSeenFrameId;
        /**
         * Order of this element's beginDrag within its frame; higher means drawn later and on top.
         */
        private int renderOrder;
        /**
         * Set on first placement; the first call snaps position and scale instead of animating
         * them.
         */
        private boolean positionInitialized;
        private boolean scaleInitialized;
        private final SpringFloatAnimator positionXAnimator = DraggableManager.createPositionAnimator();
        private final SpringFloatAnimator positionYAnimator = DraggableManager.createPositionAnimator();
        private final SpringFloatAnimator alphaAnimator = DraggableManager.createAlphaAnimator();
        private final SpringFloatAnimator tabOverlapAlphaAnimator = DraggableManager.createTabOverlapAlphaAnimator();
        /**
         * Not final because beginDrag replaces it when the scale cap changes.
         */
        private SpringFloatAnimator scaleAnimator = DraggableManager.createScaleAnimator(MAX_SCALE);
        /**
         * Scale cap the current animator was built with.
         */
        private float maxScale = MAX_SCALE;
    }

    /**
     * Snapped position with the per-axis snap details that decide which guides are drawn.
     */
    @Environment(EnvType.CLIENT)
    private record SnapResult(float snappedX, float snappedY, AxisSnap xSnap, AxisSnap ySnap) {
        /**
         * Used when no drag is in progress; neither axis is snapped, so no guides are drawn.
         */
        private static SnapResult none() {
            return new SnapResult(0.0f, 0.0f, AxisSnap.none(0.0f), AxisSnap.none(0.0f));
        }
    }

    /**
     * One axis's snap: the position to use, where to draw the guide, how far it moved, and whether
     * it applied.
     */
    @Environment(EnvType.CLIENT)
    private record AxisSnap(float position, float guideCoordinate, float distance, boolean snapped) {
        private static AxisSnap none(float rawPosition) {
            // An infinite distance means any real snap is closer.
            return new AxisSnap(rawPosition, 0.0f, Float.POSITIVE_INFINITY, false);
        }
    }

    /**
     * Position a chained member takes next to its left neighbour.
     */
    @Environment(EnvType.CLIENT)
    private record AttachedPlacement(float x, float y) {
    }

    /**
     * A slot in another chain: the neighbours on each side (either may be null), the position to
     * move to, and a score where lower is better.
     */
    @Environment(EnvType.CLIENT)
    private static final class AttachCandidate {
        private final String leftNeighborId;
        private final String rightNeighborId;
        private final float targetX;
        private final float targetY;
        /**
         * Combined score from findAttachCandidate, not a plain geometric distance.
         */
        private final float distance;

        private AttachCandidate(String leftNeighborId, String rightNeighborId, float targetX, float targetY, float distance) {
            this.leftNeighborId = leftNeighborId;
            this.rightNeighborId = rightNeighborId;
            this.targetX = targetX;
            this.targetY = targetY;
            this.distance = distance;
        }

        private String leftNeighborId() {
            return leftNeighborId;
        }

        private String rightNeighborId() {
            return rightNeighborId;
        }

        private float targetX() {
            return targetX;
        }

        private float targetY() {
            return targetY;
        }

        private float distance() {
            return distance;
        }
    }

    /**
     * memberCount counts only the members that contributed to the box.
     */
    @Environment(EnvType.CLIENT)
    private record GroupBounds(float x, float y, float width, float height, int memberCount) {
    }

    /**
     * One member's planned rectangle in a recomputed chain layout, before the group shift is
     * applied.
     */
    @Environment(EnvType.CLIENT)
    private record PositionedGroupMember(DragState state, float x, float y, float width, float height) {
    }

    /**
     * Planned member rectangles plus their combined bounds.
     */
    @Environment(EnvType.CLIENT)
    private record RecomputedGroupLayout(List<PositionedGroupMember> members, GroupBounds bounds) {
    }

    /**
     * Position as fractions of the viewport, each clamped to [0, 1]; for example, 1.3 is stored as
     * 1.
     */
    @Environment(EnvType.CLIENT)
    public static final class NormalizedPosition {
        private final float x;
        private final float y;

        /**
         * Non-finite input throws IllegalArgumentException, which storePersistedLayout and
         * loadPersistedLayouts catch to drop the value.
         */
        public NormalizedPosition(float x, float y) {
            if (!Float.isFinite(x) || !Float.isFinite(y)) {
                throw new IllegalArgumentException("Normalized coordinates must be finite");
            }
            this.x = clamp01(x);
            this.y = clamp01(y);
        }

        public float x() {
            return x;
        }

        public float y() {
            return y;
        }
    }

    /**
     * Immutable persisted layout for one element: normalized position, scale clamped to [0.65, 4],
     * and trimmed link ids.
     */
    @Environment(EnvType.CLIENT)
    public static final class PersistedLayout {
        private final NormalizedPosition position;
        private final float scale;
        private final String leftAttachedId;
        private final String rightAttachedId;

        /**
         * Layout with no chain links.
         */
        public PersistedLayout(NormalizedPosition position, float scale) {
            this(position, scale, null, null);
        }

        /**
         * A null position throws NullPointerException; a non-finite scale throws
         * IllegalArgumentException. Blank link ids become null.
         */
        public PersistedLayout(NormalizedPosition position, float scale, String leftAttachedId, String rightAttachedId) {
            this.position = Objects.requireNonNull(position, "position");
            if (!Float.isFinite(scale)) {
                throw new IllegalArgumentException("Scale must be finite");
            }
            this.scale = clampPersistedScale(scale);
            this.leftAttachedId = normalizeId(leftAttachedId);
            this.rightAttachedId = normalizeId(rightAttachedId);
        }

        public NormalizedPosition position() {
            return position;
        }

        public float scale() {
            return scale;
        }

        public String leftAttachedId() {
            return leftAttachedId;
        }

        public String rightAttachedId() {
            return rightAttachedId;
        }
    }
}
