/*
 * Drives the menu's motion from one shared instance: spring animators for visibility, blur and
 * scale, plus a PanelAnimator that moves each category panel in and out. The open and close
 * handlers reset both the scale animator and the panel cascade. Each frame, PanelAnimator expects
 * ensureStates with the current layouts first, then computeTransform for each panel, then
 * finalizeFrame, which ends the cascade once every panel has reached its target. Panels slide in
 * from a random side and leave toward a different one. When the cascade track is enabled, they are
 * staggered by layout order.
 */
package com.vallalor.menu;

import com.vallalor.module.ModuleCategory;
import com.vallalor.module.client.MenuSettingsModule;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.Easings;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MenuAnimations {

	/**
	 * clampScale holds scale targets to 0.35..1.6 before they reach the animator, and the same
	 * bounds are passed to the animator itself.
	 */
	private static final SpringConfig SCALE_SPRING = SpringConfig.of(2.0f, 0.72f);
	private static final float SCALE_ANIMATOR_MIN = 0.35f;
	private static final float SCALE_ANIMATOR_MAX = 1.6f;
	private static final float SCALE_TOLERANCE = 0.0015f;

	private final SpringFloatAnimator menuVisibilityAnimator;
	private final SpringFloatAnimator menuBlurAnimator;
	private final MenuAnimations.PanelAnimator panelAnimator;
	private final SpringFloatAnimator menuScaleAnimator;

	/**
	 * False until the first animateMenuScale call after each open or close, which then snaps
	 * instead of springing.
	 */
	private boolean scaleAnimatorInitialized = false;

	private MenuAnimations() {
		AnimationSystem animationSystem = AnimationSystem.getInstance();
		this.menuVisibilityAnimator = createVisibilityAnimator(animationSystem);
		this.menuBlurAnimator = createBlurAnimator(animationSystem);
		this.panelAnimator = new MenuAnimations.PanelAnimator();
		this.menuScaleAnimator = createScaleAnimator(animationSystem);
	}

	/**
	 * Holder creates the instance the first time this method loads it.
	 */
	public static MenuAnimations getInstance() {
		return MenuAnimations.Holder.INSTANCE;
	}

	public SpringFloatAnimator menuVisibilityAnimator() {
		return this.menuVisibilityAnimator;
	}

	public SpringFloatAnimator menuBlurAnimator() {
		return this.menuBlurAnimator;
	}

	public boolean isMenuScaleSettled() {
		return this.menuScaleAnimator.isSettled();
	}

	public MenuAnimations.PanelAnimator panels() {
		return this.panelAnimator;
	}

	/**
	 * Clearing the flag makes the next animateMenuScale call snap straight to its target, while
	 * the panels restart their opening cascade.
	 */
	public void handleMenuOpened() {
		this.panelAnimator.handleMenuOpened();
		this.scaleAnimatorInitialized = false;
	}

	public void handleMenuClosed() {
		this.panelAnimator.handleMenuClosed();
		// Snapping to the current clamped target stops any scale motion in progress, so the
		// animator is at rest while the menu is closed.
		this.menuScaleAnimator.snapTo(clampScale(this.menuScaleAnimator.getTarget()));
		this.scaleAnimatorInitialized = false;
	}

	/**
	 * Returns the animator's current value, not the target. The first call with 2.0 snaps to the
	 * clamped 1.6 and returns it. A later call with 1.0 only retargets the spring, so returned
	 * values approach 1.0 over following frames unless forceSnap is set.
	 */
	public float animateMenuScale(float targetScale, boolean forceSnap) {
		float clampedTarget = clampScale(targetScale);
		if (!this.scaleAnimatorInitialized) {
			this.menuScaleAnimator.snapTo(clampedTarget);
			this.scaleAnimatorInitialized = true;
			return this.menuScaleAnimator.getValue();
		}
		if (forceSnap) {
			this.menuScaleAnimator.snapTo(clampedTarget);
		} else {
			this.menuScaleAnimator.setTarget(clampedTarget);
		}
		return this.menuScaleAnimator.getValue();
	}

	/**
	 * The visibility and blur animators both start at 0 with a 0..1 range and differ only in their
	 * spring settings.
	 */
	private SpringFloatAnimator createVisibilityAnimator(AnimationSystem animationSystem) {
		SpringFloatAnimator animator = new SpringFloatAnimator(
			animationSystem,
			SpringConfig.of(1.1f, 0.82f),
			0.0f,
			0.0f,
			1.0f,
			0.0015f,
			0.0015f
		);
		animator.setOutputTransform(Easings.SMOOTH_STEP);
		return animator;
	}

	private SpringFloatAnimator createBlurAnimator(AnimationSystem animationSystem) {
		SpringFloatAnimator animator = new SpringFloatAnimator(
			animationSystem,
			SpringConfig.of(2.0f, 0.9f),
			0.0f,
			0.0f,
			1.0f,
			0.0015f,
			0.0015f
		);
		animator.setOutputTransform(Easings.SMOOTH_STEP);
		return animator;
	}

	/**
	 * Starts at a scale of 1.0, inside the same bounds that clampScale enforces.
	 */
	private SpringFloatAnimator createScaleAnimator(AnimationSystem animationSystem) {
		SpringFloatAnimator animator = new SpringFloatAnimator(
			animationSystem,
			SCALE_SPRING,
			1.0f,
			SCALE_ANIMATOR_MIN,
			SCALE_ANIMATOR_MAX,
			SCALE_TOLERANCE,
			SCALE_TOLERANCE
		);
		animator.setOutputTransform(Easings.SMOOTH_STEP);
		return animator;
	}

	@Environment(EnvType.CLIENT)
	private static final class Holder {
		private static final MenuAnimations INSTANCE = new MenuAnimations();
	}

	/**
	 * Per-category panel motion: random entry and exit offsets, a progress spring per panel, and a
	 * cascade phase that staggers those springs after each open or close.
	 */
	@Environment(EnvType.CLIENT)
	public static final class PanelAnimator {

		@Environment(EnvType.CLIENT)
		public record PanelLayoutSnapshot(ModuleCategory category, float x, float y, float width, float height) {
		}

		@Environment(EnvType.CLIENT)
		public record PanelTransform(float offsetX, float offsetY, float scale, float visibility) {
		}

		/**
		 * Entry distances fall in 56..148 and exit distances in 72..188 along the chosen side's
		 * axis, with up to 42 of drift either way on the other axis.
		 */
		private static final float ENTRY_OFFSET_MIN = 56f;
		private static final float ENTRY_OFFSET_MAX = 148f;
		private static final float EXIT_OFFSET_MIN = 72f;
		private static final float EXIT_OFFSET_MAX = 188f;
		private static final float AXIS_DRIFT_MAX = 42f;
		private static final SpringConfig PANEL_PROGRESS_SPRING = SpringConfig.of(2.15f, 0.78f);
		private static final float PANEL_PROGRESS_TOLERANCE = 0.0008f;
		/**
		 * Each panel in the cascade starts 60 ms after the one before it.
		 */
		private static final long CASCADE_DELAY_STEP_NANOS =
			java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(60L);
		private static final float CASCADE_COMPLETION_TOLERANCE = 0.001f;
		/**
		 * Cascade scale grows linearly from 0.82 at progress 0 to 1.0 at progress 1.
		 */
		private static final float CASCADE_MIN_SCALE_RATIO = 0.82f;
		private static final float CASCADE_MAX_SCALE_RATIO = 1.0f;

		/**
		 * One state per category. ensureStates or computeTransform creates it lazily, and it is
		 * kept across opens and closes.
		 */
		private final Map<ModuleCategory, PanelMotionState> motionStates = new EnumMap<>(ModuleCategory.class);
		private boolean entryInitialized = false;
		private boolean exitInitialized = false;
		/**
		 * A value of -1 means no viewport size has been recorded yet. Any later change in width or
		 * height rerolls the matching offsets.
		 */
		private int entryViewportWidth = -1;
		private int entryViewportHeight = -1;
		private int exitViewportWidth = -1;
		private int exitViewportHeight = -1;
		private CascadePhase cascadePhase = CascadePhase.NONE;
		private long cascadeStartNanos = 0L;
		/**
		 * Set when a cascade begins or the panel order changes. configureCascadeDelays recomputes
		 * activation times only while it is set.
		 */
		private boolean cascadeScheduleDirty = false;
		/**
		 * Category order from the last layout list, compared on each call to detect reordering.
		 */
		private List<ModuleCategory> cascadeOrder = List.of();

		private PanelAnimator() {
		}

		public void handleMenuOpened() {
			// Clearing both flags makes the next ensureStates call reroll every entry and exit
			// offset.
			this.entryInitialized = false;
			this.exitInitialized = false;
			beginCascade(CascadePhase.OPENING);
		}

		public void handleMenuClosed() {
			this.entryInitialized = false;
			this.exitInitialized = false;
			beginCascade(CascadePhase.CLOSING);
		}

		/**
		 * Closing starts every panel at full progress and opening at zero. resetProgress drops any
		 * pending activation. The real targets are scheduled on the next ensureStates call, which
		 * uses the start time recorded here because the dirty flag forces rescheduling.
		 */
		private void beginCascade(CascadePhase phase) {
			this.cascadePhase = phase;
			this.cascadeStartNanos = System.nanoTime();
			this.cascadeScheduleDirty = true;
			float resetValue = (phase == CascadePhase.CLOSING) ? 1.0f : 0.0f;
			for (PanelMotionState state : this.motionStates.values()) {
				state.resetProgress(resetValue);
			}
		}

		public void ensureStates(List<PanelLayoutSnapshot> layouts, int viewportWidth, int viewportHeight) {
			// Entry offsets are rebuilt before exit offsets because the exit direction avoids the
			// side just chosen for entry.
			if (!this.entryInitialized || this.entryViewportWidth != viewportWidth || this.entryViewportHeight != viewportHeight) {
				initializeEntryStates(layouts, viewportWidth, viewportHeight);
			}
			if (!this.exitInitialized || this.exitViewportWidth != viewportWidth || this.exitViewportHeight != viewportHeight) {
				initializeExitStates(layouts, viewportWidth, viewportHeight);
			}
			configureCascadeDelays(layouts);
		}

		public void finalizeFrame() {
			if (this.cascadePhase == CascadePhase.NONE) {
				return;
			}

			// With the cascade track off, the phase ends at once and later frames follow
			// menuProgress directly.
			if (!isCascadeEnabled()) {
				this.cascadePhase = CascadePhase.NONE;
				return;
			}

			float expected = (this.cascadePhase == CascadePhase.OPENING) ? 1f : 0f;
			// Ends the phase only when every known panel has no pending activation and has settled
			// at the phase's target. Otherwise the check repeats on the next frame.
			for (PanelMotionState state : this.motionStates.values()) {
				if (!state.isCascadeSettled(expected)) {
					return;
				}
			}
			this.cascadePhase = CascadePhase.NONE;
		}

		/**
		 * Offsets shrink linearly as progress rises: an entry offset of (-100, 20) at progress
		 * 0.25 gives (-75, 15). While closing, the exit offset is used, so panels move outward as
		 * progress falls toward 0. Visibility carries the same progress value.
		 */
		public PanelTransform computeTransform(PanelLayoutSnapshot layout, boolean menuOpen, float menuProgress) {
			PanelMotionState state = this.motionStates.computeIfAbsent(layout.category(), k -> new PanelMotionState());
			float clampedProgress = clamp01(menuProgress);
			boolean cascadeEnabled = isCascadeEnabled();
			long now = System.nanoTime();
			// With the cascade off, progress is the clamped menuProgress. Otherwise it comes from
			// this panel's own spring.
			float progress = state.resolveProgress(menuOpen, clampedProgress, this.cascadePhase, cascadeEnabled, now);

			float interpolation = 1f - progress;
			float offsetX = (menuOpen ? state.getEntryOffsetX() : state.getExitOffsetX()) * interpolation;
			float offsetY = (menuOpen ? state.getEntryOffsetY() : state.getExitOffsetY()) * interpolation;

			float scale = cascadeEnabled ? computeCascadeScale(progress) : 1.0f;
			return new PanelTransform(offsetX, offsetY, scale, progress);
		}

	/**
	 * Example: progress 0.5 gives 0.82 + 0.18 × 0.5 = 0.91.
	 */
	private float computeCascadeScale(float progress) {
			float clamped = clamp01(progress);
			return CASCADE_MIN_SCALE_RATIO + (CASCADE_MAX_SCALE_RATIO - CASCADE_MIN_SCALE_RATIO) * clamped;
		}

		private void configureCascadeDelays(List<PanelLayoutSnapshot> layouts) {
			// With the cascade track off, the order, the phase and every pending activation are
			// cleared, so resolveProgress uses menuProgress directly.
			if (!isCascadeEnabled()) {
				this.cascadeOrder = List.of();
				this.cascadeScheduleDirty = false;
				this.cascadePhase = CascadePhase.NONE;
				for (PanelMotionState state : this.motionStates.values()) {
					state.clearCascadeSchedule();
				}
				return;
			}

			List<ModuleCategory> newOrder = new ArrayList<>(layouts.size());
			for (PanelLayoutSnapshot snapshot : layouts) {
				newOrder.add(snapshot.category());
			}

			// A reorder, an added category or a removed category forces rescheduling even in the
			// middle of a cascade.
			if (!newOrder.equals(this.cascadeOrder)) {
				this.cascadeOrder = List.copyOf(newOrder);
				this.cascadeScheduleDirty = true;
			}

			if (!this.cascadeScheduleDirty) {
				return;
			}

			// With no active phase, any leftover activations are dropped instead of scheduled.
			if (this.cascadePhase == CascadePhase.NONE) {
				for (ModuleCategory category : this.cascadeOrder) {
					PanelMotionState state = this.motionStates.get(category);
					if (state != null) {
						state.clearCascadeSchedule();
					}
				}
				this.cascadeScheduleDirty = false;
				return;
			}

			float target = (this.cascadePhase == CascadePhase.OPENING) ? 1f : 0f;
			int count = this.cascadeOrder.size();
			for (int i = 0; i < count; i++) {
				ModuleCategory category = this.cascadeOrder.get(i);
				PanelMotionState state = this.motionStates.get(category);
				if (state != null) {
					// Opening staggers panels in layout order and closing staggers them in
					// reverse. With four panels, opening activates them 0, 60, 120 and 180 ms
					// after the start, while closing gives the first panel 180 ms and the last 0.
					// Categories without a state yet are skipped.
					int sequenceIndex = (this.cascadePhase == CascadePhase.OPENING) ? i : (count - 1 - i);
					long activationTime = this.cascadeStartNanos + CASCADE_DELAY_STEP_NANOS * sequenceIndex;
					state.scheduleCascade(activationTime, target);
				}
			}
			this.cascadeScheduleDirty = false;
		}

		private void initializeEntryStates(List<PanelLayoutSnapshot> layouts, int viewportWidth, int viewportHeight) {
			ThreadLocalRandom random = ThreadLocalRandom.current();
			for (PanelLayoutSnapshot layout : layouts) {
				PanelMotionState state = this.motionStates.computeIfAbsent(layout.category(), k -> new PanelMotionState());
				// A side of -1 lets entry use any of the four sides.
				MotionOffset offset = pickDirectionalOffset(random, -1, true);
				state.setEntryOffsets(offset.x(), offset.y());
				state.setEntrySide(offset.side());
			}
			this.entryInitialized = true;
			this.entryViewportWidth = viewportWidth;
			this.entryViewportHeight = viewportHeight;
		}

		private void initializeExitStates(List<PanelLayoutSnapshot> layouts, int viewportWidth, int viewportHeight) {
			ThreadLocalRandom random = ThreadLocalRandom.current();
			for (PanelLayoutSnapshot layout : layouts) {
				PanelMotionState state = this.motionStates.computeIfAbsent(layout.category(), k -> new PanelMotionState());
				int avoidSide = state.getEntrySide();
				MotionOffset offset = pickDirectionalOffset(random, avoidSide, false);
				state.setExitOffsets(offset.x(), offset.y());
			}
			this.exitInitialized = true;
			this.exitViewportWidth = viewportWidth;
			this.exitViewportHeight = viewportHeight;
		}

		/**
		 * Sides 0 and 1 push along x (negative, positive) with drift on y. Side 2 pushes to
		 * negative y and any other side to positive y, with drift on x. Example: side 2, distance
		 * 100 and drift 10 give (10, -100).
		 */
		private MotionOffset pickDirectionalOffset(ThreadLocalRandom random, int avoidSide, boolean entry) {
			int side = randomSide(random, avoidSide);
			float distanceMin = entry ? ENTRY_OFFSET_MIN : EXIT_OFFSET_MIN;
			float distanceMax = entry ? ENTRY_OFFSET_MAX : EXIT_OFFSET_MAX;
			float distance = randomRange(random, distanceMin, distanceMax);
			float drift = randomRange(random, -AXIS_DRIFT_MAX, AXIS_DRIFT_MAX);
			float x;
			float y;
			switch (side) {
				case 0 -> {
					x = -distance;
					y = drift;
				}
				case 1 -> {
					x = distance;
					y = drift;
				}
				case 2 -> {
					x = drift;
					y = -distance;
				}
				default -> {
					x = drift;
					y = distance;
				}
			}
			return new MotionOffset(x, y, side);
		}

		/**
		 * Picks uniformly among the other three sides by drawing 0..2 and stepping past the
		 * avoided one. With avoidSide 1, draws 0, 1 and 2 become 0, 2 and 3.
		 */
		private int randomSide(ThreadLocalRandom random, int avoidSide) {
			if (avoidSide < 0 || avoidSide > 3) {
				return random.nextInt(4);
			}
			int candidate = random.nextInt(3);
			if (candidate >= avoidSide) {
				candidate++;
			}
			return candidate;
		}

	/**
	 * nextFloat is in [0, 1), so the result lies in [min, max).
	 */
	private float randomRange(ThreadLocalRandom random, float min, float max) {
		return min + random.nextFloat() * (max - min);
	}

		/**
		 * Reads the setting on every call, so toggling it affects the next frame. A missing module
		 * counts as disabled.
		 */
		private boolean isCascadeEnabled() {
			MenuSettingsModule module = MenuSettingsModule.getInstanceIfAvailable();
			return module != null && module.isOpeningAnimationEnabled(MenuSettingsModule.AnimationTrack.CASCADE);
		}

		private static float clamp01(float value) {
			if (value <= 0f) {
				return 0f;
			}
			if (value >= 1f) {
				return 1f;
			}
			return value;
		}

		/**
		 * Holds one panel's offsets, its progress spring, and at most one pending cascade
		 * activation.
		 */
		@Environment(EnvType.CLIENT)
		private static final class PanelMotionState {
			private final SpringFloatAnimator progressAnimator;
			private float entryOffsetX;
			private float entryOffsetY;
			private float exitOffsetX;
			private float exitOffsetY;
			/**
			 * A value of -1 until entry offsets are chosen, which makes the exit side free to be
			 * any of four.
			 */
			private int entrySide = -1;
			/**
			 * Long.MIN_VALUE means no activation is pending.
			 */
			private long cascadeActivationNanos = Long.MIN_VALUE;
			private float cascadeScheduledTarget = 0f;
		private float lastComputedProgress = 0.0f;

			private PanelMotionState() {
				this.progressAnimator = new SpringFloatAnimator(
					AnimationSystem.getInstance(),
					PANEL_PROGRESS_SPRING,
					0f,
					0f,
					1f,
					PANEL_PROGRESS_TOLERANCE,
					PANEL_PROGRESS_TOLERANCE
				);
				this.progressAnimator.setOutputTransform(Easings.SMOOTH_STEP);
			}

		float getEntryOffsetX() {
			return entryOffsetX;
		}

		float getEntryOffsetY() {
			return entryOffsetY;
		}

		float getExitOffsetX() {
				return exitOffsetX;
			}

		float getExitOffsetY() {
				return exitOffsetY;
			}

		int getEntrySide() {
				return entrySide;
			}

		void setEntryOffsets(float offsetX, float offsetY) {
				this.entryOffsetX = offsetX;
				this.entryOffsetY = offsetY;
			}

		void setExitOffsets(float offsetX, float offsetY) {
				this.exitOffsetX = offsetX;
				this.exitOffsetY = offsetY;
			}

		void setEntrySide(int side) {
				this.entrySide = side;
			}

		/**
		 * Snaps the spring so the cascade starts from rest, and clears the pending activation;
		 * scheduleCascade supplies the next one.
		 */
		void resetProgress(float value) {
				float clamped = clamp01(value);
				this.progressAnimator.snapTo(clamped);
				this.lastComputedProgress = clamped;
				this.cascadeActivationNanos = Long.MIN_VALUE;
				this.cascadeScheduledTarget = clamped;
			}

			/**
			 * With no phase, the spring simply follows whether the menu is open. During a phase,
			 * the target changes only once now reaches the scheduled time. The sentinel is then
			 * restored so the target is applied a single time.
			 */
			float resolveProgress(boolean menuOpen, float menuProgress, CascadePhase phase, boolean cascadeEnabled, long now) {
				if (!cascadeEnabled) {
					this.lastComputedProgress = menuProgress;
					return this.lastComputedProgress;
				}

				float fallbackTarget = menuOpen ? 1f : 0f;
				if (phase == CascadePhase.NONE) {
					this.progressAnimator.setTarget(fallbackTarget);
				} else if (this.cascadeActivationNanos != Long.MIN_VALUE && now >= this.cascadeActivationNanos) {
					this.progressAnimator.setTarget(this.cascadeScheduledTarget);
					this.cascadeActivationNanos = Long.MIN_VALUE;
				}

				this.lastComputedProgress = this.progressAnimator.getValue();
				return this.lastComputedProgress;
			}

			void scheduleCascade(long activationTimeNanos, float target) {
				this.cascadeScheduledTarget = clamp01(target);
				// Times below 0 are raised to 0. A time that has already passed applies the target
				// immediately instead of waiting for resolveProgress.
				this.cascadeActivationNanos = Math.max(0L, activationTimeNanos);
				long now = System.nanoTime();
				if (now >= this.cascadeActivationNanos) {
					this.progressAnimator.setTarget(this.cascadeScheduledTarget);
					this.cascadeActivationNanos = Long.MIN_VALUE;
				}
			}

			void clearCascadeSchedule() {
				this.cascadeActivationNanos = Long.MIN_VALUE;
			}

			/**
			 * A pending activation counts as unsettled even if the value already matches. The
			 * value and the spring's target must both be within 0.001 of the expected value, and
			 * the spring itself must report settled.
			 */
			boolean isCascadeSettled(float expectedTarget) {
				if (this.cascadeActivationNanos != Long.MIN_VALUE) {
					return false;
				}
				float clampedTarget = clamp01(expectedTarget);
				float value = this.progressAnimator.getValue();
				if (Math.abs(value - clampedTarget) > CASCADE_COMPLETION_TOLERANCE) {
					return false;
				}
				if (Math.abs(this.progressAnimator.getTarget() - clampedTarget) > CASCADE_COMPLETION_TOLERANCE) {
					return false;
				}
				return this.progressAnimator.isSettled();
			}
		}

		@Environment(EnvType.CLIENT)
		private enum CascadePhase {
			NONE,
			OPENING,
			CLOSING
		}

		@Environment(EnvType.CLIENT)
		private record MotionOffset(float x, float y, int side) {
		}
	}

	/**
	 * Example: 2.0 becomes 1.6, 0.1 becomes 0.35, and 1.2 passes through unchanged.
	 */
	private static float clampScale(float value) {
		if (value <= SCALE_ANIMATOR_MIN) {
			return SCALE_ANIMATOR_MIN;
		}
		if (value >= SCALE_ANIMATOR_MAX) {
			return SCALE_ANIMATOR_MAX;
		}
		return value;
	}

}
