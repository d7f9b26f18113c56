/*
 * A settings card that shows the selected cape's name in a field; clicking the field opens a
 * scrollable dropdown of the variants from CapeModule.getAvailableCapes, and choosing a row calls
 * selectCape. The popup is drawn by renderOverlay, and while it is open or still animating closed,
 * isBlockingInteractions reports true so clicks and scrolls go through the overlay handlers.
 * optionBounds and optionHoverAnimators are parallel lists indexed like the variant list. They
 * share the open flag, hoveredOption and popupScroll with the click, hover and scroll handlers.
 * updateState resyncs the animators when the variant count changes and sets every spring target
 * each time it runs, while layout computes the field rectangles and rebuilds the row rectangles.
 */
package com.vallalor.menu.settings;

import com.vallalor.menu.GlassTheme;
import com.vallalor.module.client.CapeModule;
import com.vallalor.module.client.cape.CapeLibrary.CapeVariant;
import com.vallalor.module.setting.Setting;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.Easings;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CapePreviewWidget implements SettingWidget {

	/**
	 * Fixed card height returned by getHeight.
	 */
	private static final float HEIGHT = 286.0F;

	private static final float TITLE_SIZE = 22.0F;
	private static final float LABEL_LEFT_MARGIN = 16.0F;
	private static final float LABEL_TOP_MARGIN = 18.0F;
	private static final float FIELD_TOP_GAP = 18.0F;
	private static final float FIELD_HEIGHT = 70.0F;
	private static final float FIELD_RADIUS = 18.0F;
	private static final float FIELD_SIDE_MARGIN = 13.0F;
	private static final float FIELD_TEXT_LEFT_PADDING = 22.0F;
	private static final float FIELD_TEXT_SIZE = 19.0F;

	private static final float ARROW_SECTION_WIDTH = 56.0F;
	private static final float ARROW_ICON_SIZE = 24.0F;
	/**
	 * Must be the same glyph as the string drawn in render, so that the measured baseline offset
	 * fits the drawn icon.
	 */
	private static final int ARROW_ICON_CODEPOINT = 0xE313;

	private static final float POPUP_ITEM_HEIGHT = 54.0F;
	/**
	 * The popup grows to at most five rows, and any further variants are reached by scrolling.
	 */
	private static final int POPUP_MAX_VISIBLE_ITEMS = 5;
	private static final float POPUP_RADIUS = 14.0F;
	private static final float POPUP_LEFT_PADDING = 16.0F;
	private static final float POPUP_TEXT_SIZE = 18.5F;

	private static final SpringConfig HOVER_SPRING = SpringConfig.of(1.45F, 0.72F);
	private static final SpringConfig OPEN_SPRING = SpringConfig.of(2.00F, 0.58F);

	/**
	 * Below this open value the popup counts as closed for drawing and for blocking input.
	 */
	private static final float OPEN_EPSILON = 0.001F;

	private Rect bounds = Rect.EMPTY;
	private Rect fieldBounds = Rect.EMPTY;
	private Rect arrowBounds = Rect.EMPTY;
	private Rect popupBounds = Rect.EMPTY;
	/**
	 * One rectangle per variant, in list order, already shifted by popupScroll.
	 */
	private final List<Rect> optionBounds = new ArrayList<>();
	private final List<SpringFloatAnimator> optionHoverAnimators = new ArrayList<>();
	private final SpringFloatAnimator hoverAnimator;
	private final SpringFloatAnimator openAnimator;

	private boolean hovered;
	private boolean open;
	/**
	 * -1 means no row is hovered.
	 */
	private int hoveredOption = -1;
	private double mouseX;
	private double mouseY;
	/**
	 * Scroll distance in pixels, kept between 0 and the maximum computed by clampPopupScroll.
	 */
	private float popupScroll;

	public CapePreviewWidget() {
		// Both animators start at 0 and pass their output through smooth-step easing.
		this.hoverAnimator = new SpringFloatAnimator(AnimationSystem.getInstance(), HOVER_SPRING, 0.0F, 0.0000F, 1.0F, 0.0005F, 0.0005F);
		this.hoverAnimator.setOutputTransform(Easings.SMOOTH_STEP);
		this.openAnimator = new SpringFloatAnimator(AnimationSystem.getInstance(), OPEN_SPRING, 0.0F, 0.0000F, 1.0F, 0.0005F, 0.0005F);
		this.openAnimator.setOutputTransform(Easings.SMOOTH_STEP);
		// Creates one row animator per variant so the parallel lists match from the start.
		this.rebuildOptionAnimators();
	}

	@Override
	public void updateState() {
		List<CapeVariant> variants = CapeModule.getAvailableCapes();
		// Only the count is compared, so a list that changes but keeps its size keeps the existing
		// animators and row rectangles.
		if (variants.size() != this.optionHoverAnimators.size()) {
			this.rebuildOptionAnimators();
			this.recomputePopupBounds();
		}

		// The target is 1 while open, 0.45 when only the field is hovered, and 0 otherwise.
		this.hoverAnimator.setTarget(this.open ? 1.0F : this.hovered ? 0.45F : 0.0F);
		this.openAnimator.setTarget(this.open ? 1.0F : 0.0F);

		for (int i = 0; i < this.optionHoverAnimators.size(); i++) {
			// Only the hovered row of an open popup animates toward highlight.
			this.optionHoverAnimators.get(i).setTarget(this.open && i == this.hoveredOption ? 1.0F : 0.0F);
		}

		if (!this.open) {
			this.hoveredOption = -1;
		}
	}

	@Override
	public void layout(float panelX, float top, float panelWidth) {
		this.bounds = new Rect(panelX, top, panelWidth, HEIGHT);
		// Places the field 66 units below the card top (18 + 18 + 30), under the title.
		float fieldY = top + LABEL_TOP_MARGIN + FIELD_TOP_GAP + 30.0F;
		this.fieldBounds = new Rect(panelX + FIELD_SIDE_MARGIN, fieldY, panelWidth - (FIELD_SIDE_MARGIN * 2.0F), FIELD_HEIGHT);
		// The arrow section covers the rightmost 56 units of the field.
		this.arrowBounds = new Rect(this.fieldBounds.right() - ARROW_SECTION_WIDTH, this.fieldBounds.y, ARROW_SECTION_WIDTH, FIELD_HEIGHT);
		// The popup is anchored to the field, so it has to move whenever the field does.
		this.recomputePopupBounds();
	}

	@Override
	public float getHeight() {
		return HEIGHT;
	}

	@Override
	public void render(Renderer2D renderer, float alphaMultiplier, float expansionProgress, float scrollOffset) {
		float alpha = alphaMultiplier * clamp01(expansionProgress);
		if (alpha <= 0.0F) {
			return;
		}

		// Clamped so the hover value can be used directly as a lerp factor.
		float hover = clamp01(this.hoverAnimator.getValue());
		int surface = Color.modulateAlpha(Color.lerp(GlassTheme.SURFACE, GlassTheme.SURFACE_HOVER, hover), alpha);
		int outline = Color.modulateAlpha(Color.lerp(GlassTheme.OUTLINE, GlassTheme.OUTLINE_HOVER, hover), alpha);
		int titleColor = Color.modulateAlpha(GlassTheme.TEXT_PRIMARY, alpha);
		int subtitleColor = Color.modulateAlpha(GlassTheme.TEXT_SECONDARY, alpha);

		renderer.rect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, 22.0F, surface);
		renderer.rectOutline(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, 22.0F, outline, 1.0F);

		renderer.text(FontRegistry.INTER_SEMIBOLD, this.bounds.x + LABEL_LEFT_MARGIN, this.bounds.y + LABEL_TOP_MARGIN + TITLE_SIZE, TITLE_SIZE, "Cape", titleColor, "l");

		// The field picks up only 35% of the hover tint that the card uses.
		int fieldColor = Color.modulateAlpha(Color.lerp(GlassTheme.SURFACE_SOFT, GlassTheme.SURFACE_HOVER, hover * 0.35F), alpha);
		renderer.rect(this.fieldBounds.x, this.fieldBounds.y, this.fieldBounds.width, this.fieldBounds.height, FIELD_RADIUS, fieldColor);
		renderer.rectOutline(this.fieldBounds.x, this.fieldBounds.y, this.fieldBounds.width, this.fieldBounds.height, FIELD_RADIUS,
				Color.modulateAlpha(this.open ? GlassTheme.OUTLINE_ACTIVE : GlassTheme.OUTLINE, alpha), 1.0F);

		// Shows "None" when no cape is selected.
		String currentName = this.resolveSelectedCapeName();
		int textColor = Color.modulateAlpha(GlassTheme.TEXT_PRIMARY, alpha);
		renderer.text(FontRegistry.INTER_SEMIBOLD, this.fieldBounds.x + FIELD_TEXT_LEFT_PADDING, this.fieldBounds.centerY() + 6.0F, FIELD_TEXT_SIZE, currentName, textColor, "l");

		// Rotate the arrow glyph around its visual center rather than its baseline.
		float arrowRotation = clamp01(this.openAnimator.getValue()) * 180.0F;
		float centerX = this.arrowBounds.centerX();
		float centerY = this.arrowBounds.centerY();
		float arrowBaselineOffset = arrowBaselineOffset();
		float arrowBaselineY = centerY + arrowBaselineOffset;
		// Taken together, the five pushes translate to (centerX, centerY), rotate, then translate
		// back by (-centerX, -centerY), because the baseline offsets cancel; the glyph therefore
		// turns 0 to 180 degrees about the arrow section's center as the popup opens.
		renderer.pushTranslation(centerX, arrowBaselineY);
		renderer.pushTranslation(0.0F, -arrowBaselineOffset);
		renderer.pushRotation(arrowRotation);
		renderer.pushTranslation(0.0F, arrowBaselineOffset);
		renderer.pushTranslation(-centerX, -arrowBaselineY);
		try {
			renderer.text(FontRegistry.ICONS, centerX, arrowBaselineY, ARROW_ICON_SIZE, "\uE313", Color.modulateAlpha(GlassTheme.TEXT_PRIMARY, alpha), "c");
		} finally {
			// Pops run in reverse push order, with the rotation popped in its own slot, and the
			// finally block keeps the stack balanced even if drawing throws.
			renderer.popTransform();
			renderer.popRotation();
			renderer.popTransform();
			renderer.popTransform();
			renderer.popTransform();
		}
	}

	@Override
	public void renderOverlay(Renderer2D renderer, float alphaMultiplier, float expansionProgress) {
		float openProgress = clamp01(this.openAnimator.getValue());
		// Skips drawing when the popup is barely open, when there are no variants, or when the
		// popup has no size.
		if (openProgress <= OPEN_EPSILON || this.options().isEmpty() || this.popupBounds.width <= 0.0F || this.popupBounds.height <= 0.0F) {
			return;
		}

		// Multiplying by open progress fades the popup in together with its unfolding.
		float alpha = alphaMultiplier * clamp01(expansionProgress) * openProgress;
		if (alpha <= 0.0F) {
			return;
		}

		// Scales only vertically, anchored at the popup's top-left, so the list unfolds downward
		// from the field.
		renderer.pushScale(1.0F, openProgress, this.popupBounds.x, this.popupBounds.y);
		try {
			renderer.shadow(this.popupBounds.x, this.popupBounds.y, this.popupBounds.width, this.popupBounds.height, POPUP_RADIUS, 6.0F, 1.0F, Color.modulateAlpha(0x32000000, alpha));
			renderer.rect(this.popupBounds.x, this.popupBounds.y, this.popupBounds.width, this.popupBounds.height, POPUP_RADIUS, Color.modulateAlpha(Color.getRGB(0x181412, 0.96), alpha));
			renderer.rectOutline(this.popupBounds.x, this.popupBounds.y, this.popupBounds.width, this.popupBounds.height, POPUP_RADIUS, Color.modulateAlpha(Color.getRGB(0xFFF6E9, 0.28), alpha), 1.0F);
			// The clip stops rows scrolled past the edges from drawing outside the popup; sizes
			// are rounded to whole pixels and kept non-negative.
			renderer.pushClipRect(Math.round(this.popupBounds.x), Math.round(this.popupBounds.y), Math.max(0, Math.round(this.popupBounds.width)), Math.max(0, Math.round(this.popupBounds.height)));
			try {
				String selectedId = CapeModule.getSelectedCapeId();
				List<CapeVariant> variants = this.options();
				for (int i = 0; i < variants.size(); i++) {
					CapeVariant variant = variants.get(i);
					Rect item = this.optionBounds.get(i);
					// Rows lying completely above or below the popup are not drawn.
					if (item.bottom() < this.popupBounds.y || item.y > this.popupBounds.bottom()) {
						continue;
					}

					float itemHover = clamp01(this.optionHoverAnimators.get(i).getValue());
					// The selected row keeps its active fill whatever its hover value.
					boolean selected = Objects.equals(variant.id(), selectedId);
					int fill = selected
							? Color.modulateAlpha(Color.lerp(GlassTheme.SURFACE_ACTIVE, GlassTheme.SURFACE_HOVER, 0.35F), alpha)
							: Color.modulateAlpha(Color.lerp(GlassTheme.SURFACE, GlassTheme.SURFACE_HOVER, itemHover), alpha);
					int border = selected
							? Color.modulateAlpha(GlassTheme.OUTLINE_ACTIVE, alpha)
							: Color.modulateAlpha(GlassTheme.OUTLINE, alpha);

					// Insets each row 6 units from each side and 2 from the top, with a height of
					// 48, which leaves visible gaps between rows.
					renderer.rect(item.x + 6.0F, item.y + 2.0F, item.width - 12.0F, POPUP_ITEM_HEIGHT - 6.0F, 10.0F, fill);
					renderer.rectOutline(item.x + 6.0F, item.y + 2.0F, item.width - 12.0F, POPUP_ITEM_HEIGHT - 6.0F, 10.0F, border, 1.0F);
					renderer.text(FontRegistry.INTER_SEMIBOLD, item.x + POPUP_LEFT_PADDING, item.centerY() + 7.0F, POPUP_TEXT_SIZE, variant.label(), Color.modulateAlpha(GlassTheme.TEXT_PRIMARY, alpha), "l");
				}
			} finally {
				renderer.popClipRect();
			}
		} finally {
			renderer.popScale();
		}
	}

	@Override
	public boolean isBlockingInteractions() {
		// Keeps blocking during the close animation, as long as the popup has a real size.
		return (this.open || this.openAnimator.getValue() > OPEN_EPSILON) && this.popupBounds.width > 0.0F && this.popupBounds.height > 0.0F;
	}

	@Override
	public boolean handleOverlayClick(double mouseX, double mouseY, int button) {
		// During the close animation, clicks are not consumed even though interactions are still
		// reported as blocked.
		if (!this.isBlockingInteractions() || !this.open) {
			return false;
		}

		// Any non-left button closes the popup and consumes the click.
		if (button != 0) {
			this.closePopup();
			return true;
		}

		if (this.popupBounds.contains(mouseX, mouseY)) {
			// Any click inside the popup closes it, whether or not it lands on a valid row.
			int index = this.indexAt(mouseY);
			if (index >= 0 && index < this.options().size()) {
				CapeVariant variant = this.options().get(index);
				CapeModule module = CapeModule.getInstance();
				// Without a module instance, no selection is made, but the popup still closes.
				if (module != null) {
					module.selectCape(variant.id());
				}
			}
			this.closePopup();
			return true;
		}

		// A click outside the popup closes it and is consumed rather than passed on.
		this.closePopup();
		return true;
	}

	@Override
	public boolean handleMouseClick(double mouseX, double mouseY, int button) {
		// Only the left button opens or uses the dropdown.
		if (button != 0) {
			return false;
		}

		// While open, every left click goes through the overlay logic.
		if (this.open) {
			return this.handleOverlayClick(mouseX, mouseY, button);
		}

		if (this.fieldBounds.contains(mouseX, mouseY) || this.arrowBounds.contains(mouseX, mouseY)) {
			this.openPopup();
			return true;
		}

		return false;
	}

	@Override
	public boolean handleOverlayScroll(double mouseX, double mouseY, double horizontal, double vertical) {
		if (!this.isBlockingInteractions() || !this.popupBounds.contains(mouseX, mouseY)) {
			return false;
		}

		// One wheel notch moves one 54-unit row, and scrolling up lowers the offset; for example,
		// with 8 variants the maximum is 8*54 - 270 = 162, and a notch of -1 from 0 gives 54.
		if (Math.abs(vertical) > 0.0001D) {
			this.popupScroll = this.clampPopupScroll(this.popupScroll - (float) vertical * POPUP_ITEM_HEIGHT);
		}
		// Scroll input over the popup is consumed even when the delta is too small to act on.
		return true;
	}

	@Override
	public void updateHoverState(double mouseX, double mouseY) {
		this.hovered = this.fieldBounds.contains(mouseX, mouseY) || this.arrowBounds.contains(mouseX, mouseY);
		this.mouseX = mouseX;
		this.mouseY = mouseY;

		// The hovered row updates only while the pointer is over the open popup, so leaving the
		// popup keeps the last index.
		if (this.open && this.popupBounds.contains(mouseX, mouseY)) {
			this.hoveredOption = this.indexAt(mouseY);
		} else if (!this.open) {
			this.hoveredOption = -1;
		}
	}

	@Override
	public void collapse() {
		// Closes at once, skipping the animation.
		this.closePopupImmediate();
	}

	@Override
	public Setting<?> getSetting() {
		return null;
	}

	private void openPopup() {
		this.open = true;
		// Clamps again in case the variant list shrank while the popup was closed.
		this.popupScroll = this.clampPopupScroll(this.popupScroll);
		this.openAnimator.setTarget(1.0F);
	}

	private void closePopup() {
		this.open = false;
		this.openAnimator.setTarget(0.0F);
		this.hoveredOption = -1;
	}

	private void closePopupImmediate() {
		this.open = false;
		this.openAnimator.snapTo(0.0F);
		this.hoveredOption = -1;
	}

	private List<CapeVariant> options() {
		return CapeModule.getAvailableCapes();
	}

	private String resolveSelectedCapeName() {
		CapeVariant variant = CapeModule.getSelectedCape();
		if (variant == null) {
			return "None";
		}
		return variant.label();
	}

	/**
	 * With no variants, the popup becomes EMPTY and the scroll resets, which disables both drawing
	 * and blocking. Otherwise the popup sits 8 units below the field; for example, 3 variants give
	 * a height of 162.
	 */
	private void recomputePopupBounds() {
		this.optionBounds.clear();
		List<CapeVariant> variants = this.options();
		if (variants.isEmpty()) {
			this.popupBounds = Rect.EMPTY;
			this.popupScroll = 0.0F;
			return;
		}
		float popupX = this.fieldBounds.x;
		float popupY = this.fieldBounds.bottom() + 8.0F;
		float popupWidth = this.fieldBounds.width;
		float popupHeight = POPUP_ITEM_HEIGHT * (float) Math.min(POPUP_MAX_VISIBLE_ITEMS, variants.size());
		this.popupBounds = new Rect(popupX, popupY, popupWidth, popupHeight);
		this.popupScroll = this.clampPopupScroll(this.popupScroll);
		// The first row starts above the popup top by the scroll amount, so scrolled rows fall
		// outside the clip.
		float cursorY = popupY - this.popupScroll;
		for (int i = 0; i < variants.size(); i++) {
			this.optionBounds.add(new Rect(popupX, cursorY, popupWidth, POPUP_ITEM_HEIGHT));
			cursorY += POPUP_ITEM_HEIGHT;
		}
	}

	private int indexAt(double mouseY) {
		if (mouseY < this.popupBounds.y || mouseY > this.popupBounds.bottom()) {
			return -1;
		}
		// Adds the scroll back before dividing; for example, a pointer 100 units below the popup
		// top with scroll 54 gives 154 / 54, which is row 2.
		double relative = mouseY - this.popupBounds.y + this.popupScroll;
		int index = (int) (relative / POPUP_ITEM_HEIGHT);
		return index >= 0 && index < this.options().size() ? index : -1;
	}

	private void rebuildOptionAnimators() {
		this.optionHoverAnimators.clear();
		// The new animators start at 0, so earlier row hover states are dropped.
		for (int i = 0; i < this.options().size(); i++) {
			SpringFloatAnimator animator = new SpringFloatAnimator(AnimationSystem.getInstance(), HOVER_SPRING, 0.0F, 0.0000F, 1.0F, 0.0005F, 0.0005F);
			animator.setOutputTransform(Easings.SMOOTH_STEP);
			this.optionHoverAnimators.add(animator);
		}
	}
	private static float arrowBaselineOffset() {
		return FontRegistry.centeredBaselineOffset(FontRegistry.ICONS, ARROW_ICON_CODEPOINT, ARROW_ICON_SIZE);
	}

	private float clampPopupScroll(float value) {
		// The maximum is total row height minus popup height; with five or fewer variants they are
		// equal, so it is 0.
		float maxScroll = Math.max(0.0F, this.options().size() * POPUP_ITEM_HEIGHT - this.popupBounds.height);
		// Negative values clamp to 0 before the upper bound is applied.
		if (value <= 0.0F) {
			return 0.0F;
		}
		return Math.min(value, maxScroll);
	}

	private static float clamp01(float value) {
		if (value <= 0.0F) {
			return 0.0F;
		}
		if (value >= 1.0F) {
			return 1.0F;
		}
		return value;
	}

	/**
	 * Immutable rectangle with inclusive contains and derived edge and center helpers.
	 */
	@Environment(EnvType.CLIENT)
	private record Rect(float x, float y, float width, float height) {

		private static final Rect EMPTY = new Rect(0.0F, 0.0F, 0.0F, 0.0F);

		private boolean contains(double px, double py) {
			return px >= this.x && px <= this.x + this.width && py >= this.y && py <= this.y + this.height;
		}

		private float right() {
			return this.x + this.width;
		}

		private float bottom() {
			return this.y + this.height;
		}

		private float centerX() {
			return this.x + this.width * 0.5F;
		}

		private float centerY() {
			return this.y + this.height * 0.5F;
		}
	}
}
