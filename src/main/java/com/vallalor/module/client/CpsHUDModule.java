/*
 * Draws a draggable HUD bar with one icon, value and suffix group for each entry of the Sequence
 * setting, reading the numbers from MetricsHudTracker on every render event while the module is
 * enabled. Each frame builds the segments, measures the total size, asks DraggableManager for the
 * panel position, then draws the background layers and the segments. The frame's panel bounds and
 * per-element hit zones are kept so resolveChatPickerSetting can later map a point to the matching
 * color setting.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SequenceSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.draggable.DraggableManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class CpsHUDModule extends com.vallalor.module.Module {
	/**
	 * Key under which DraggableManager tracks this panel's position across frames.
	 */
	private static final String DRAG_HANDLE_ID = "module.cps_hud";
	/**
	 * These strings are both the entries stored by the Sequence setting and the cases matched in
	 * buildSegments, so changing one means changing the other.
	 */
	private static final String SEGMENT_CPS = "CPS";
	private static final String SEGMENT_BPS = "BPS";
	private static final String SEGMENT_TPS = "TPS";
	/**
	 * Each icon is a single code point, and renderSegments depends on that when it passes
	 * codePointAt(0) to the baseline centering.
	 */
	private static final String CPS_ICON = new String(Character.toChars(0xE323));
	private static final String BPS_ICON = new String(Character.toChars(0xE9E4));
	private static final String TPS_ICON = new String(Character.toChars(0xE855));
	private static final float HORIZONTAL_PADDING = 14.0f;
	private static final float VERTICAL_PADDING = 9.0f;
	private static final float TEXT_SIZE = 14.0f;
	private static final float ICON_SIZE = 17.0f;
	private static final float ICON_TEXT_GAP = 4.0f;
	/**
	 * Zero, so a suffix sits directly against its value and the value's hit zone ends where the
	 * suffix zone starts.
	 */
	private static final float VALUE_SUFFIX_GAP = 0.0f;
	private static final float SEGMENT_GAP = 14.0f;
	private static final float RADIUS = 8.0f;
	private static final float BLUR_STRENGTH = 10.5f;
	private static final int PANEL_SHADOW_COLOR = Color.getRGB(0x000000, 0.14);
	private static final int PANEL_BASE_COLOR = Color.getRGB(0x050505, 0.16);
	private static final int PANEL_TOP_LEFT = Color.getRGB(0x171212, 0.20);
	private static final int PANEL_TOP_RIGHT = Color.getRGB(0x141010, 0.16);
	private static final int PANEL_BOTTOM_RIGHT = Color.getRGB(0x080808, 0.28);
	private static final int PANEL_BOTTOM_LEFT = Color.getRGB(0x0D0C0C, 0.32);
	private static final int PANEL_OVERLAY = Color.getRGB(0x111010, 0.28);
	private static final int DEFAULT_WHITE = Color.getRGB(0xF7FAFC, 0.96f);

	/**
	 * The formatter shows the multiplier with two decimals, so a value of 1.05 displays as 1.05x.
	 */
	private final SliderSetting size =
			addSetting(new SliderSetting(
					"Size",
					0.80,
					1.45,
					1.0,
					0.05,
					value -> String.format(Locale.US, "%.2fx", value)));
	private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));
	private final ColorSetting iconColor =
			addSetting(new ColorSetting("Icon Color", ColorSetting.ColorValue.fromRgba(DEFAULT_WHITE)));
	private final ColorSetting suffixColor =
			addSetting(
					new ColorSetting(
							"Suffix Color",
							ColorSetting.ColorValue.fromRgba(Color.getRGB(0xB9C2CE, 0.84f))));
	private final ColorSetting valueColor =
			addSetting(new ColorSetting("Value Color", ColorSetting.ColorValue.fromRgba(DEFAULT_WHITE)));
	private final SequenceSetting sequence =
			addSetting(
					new SequenceSetting(
							"Sequence",
							List.of(SEGMENT_CPS, SEGMENT_BPS, SEGMENT_TPS),
							List.of(SEGMENT_CPS, SEGMENT_BPS, SEGMENT_TPS)));

	private AutoCloseable renderSubscription;
	private float panelX = 12.0f;
	private float panelY = 162.0f;
	/**
	 * Stays false until the first render, which starts from the default position before adopting
	 * whatever the drag session returns.
	 */
	private boolean positionSeeded;
	/**
	 * Snapshot of the panel bounds from the most recent draw, read by resolveChatPickerSetting
	 * between frames.
	 */
	private float lastPanelX;
	private float lastPanelY;
	private float lastPanelWidth;
	private float lastPanelHeight;
	/**
	 * Rebuilt on every draw in left-to-right order, so hit tests always reflect the last frame's
	 * layout.
	 */
	private final List<PickerZone> lastPickerZones = new ArrayList<>();

	public CpsHUDModule() {
		super(
				"Metrics HUD",
				"anomatweaks:icons/module/target_hud",
				"Shows CPS, BPS, and TPS in one compact bar.",
				ModuleCategory.CLIENT,
				new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
		// Runs at construction, regardless of whether the module is ever enabled.
		MetricsHudTracker.ensureInitialized();
	}

	@Override
	protected void onEnable() {
		// Drops any earlier subscription first, so enabling twice never leaves two render handlers
		// attached.
		unsubscribe();
		renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 1000);
	}

	@Override
	protected void onDisable() {
		unsubscribe();
	}

	private void handleRenderEvent(RenderEvent event) {
		Objects.requireNonNull(event, "event");
		class_310 client = class_310.method_1551();
		// Nothing is drawn while client.field_1724 is null, and screens flagged by
		// HudScreenVisibility also suppress the bar.
		if (client.field_1724 == null) {
			return;
		}
		if (HudScreenVisibility.shouldHide(client)) {
			return;
		}
		renderMetricsBar(event, client);
	}

	private void renderMetricsBar(RenderEvent event, class_310 client) {
		float hudAlpha = MenuManager.getHudVisibilityAlpha();
		// A near-zero menu fade skips all work, including the drag session and the bounds
		// snapshot, so the hit-test data keeps the previous frame's values.
		if (hudAlpha <= 0.001f) {
			return;
		}
		Renderer2D renderer = event.renderer();
		FontObject valueFont = FontRegistry.FIRA_SANS_REGULAR;
		FontObject iconFont = FontRegistry.ICONS;
		float scale = size.getValue().floatValue();
		List<Segment> segments = buildSegments(client);
		// An empty or fully unrecognized sequence draws nothing at all.
		if (segments.isEmpty()) {
			return;
		}

		float textSize = TEXT_SIZE * scale;
		float iconSize = ICON_SIZE * scale;
		float horizontalPadding = HORIZONTAL_PADDING * scale;
		float verticalPadding = VERTICAL_PADDING * scale;
		float iconTextGap = ICON_TEXT_GAP * scale;
		float valueSuffixGap = VALUE_SUFFIX_GAP * scale;
		float segmentGap = SEGMENT_GAP * scale;

		// Uses the height of a sample string so the bar height stays the same whatever digits are
		// shown.
		float textHeight = renderer.measureText(valueFont, "Ag", textSize).height;
		// This width sum must mirror the cursor advances in renderSegments; at scale 1.0 with
		// three segments it is 28 of padding plus 28 of gaps plus the three segment widths.
		float width = horizontalPadding * 2.0f;
		for (int index = 0; index < segments.size(); index++) {
			Segment segment = segments.get(index);
			width +=
					measureSegmentWidth(
							renderer, valueFont, iconFont, segment, textSize, iconSize, iconTextGap, valueSuffixGap);
			if (index + 1 < segments.size()) {
				width += segmentGap;
			}
		}
		// At scale 1.2 this is 2 × 10.8 + textHeight, so 21.6 plus the measured text height.
		float height = verticalPadding * 2.0f + textHeight;

		float preferredX = positionSeeded ? panelX : 12.0f;
		float preferredY = positionSeeded ? panelY : 162.0f;
		DraggableManager draggableManager = DraggableManager.getInstance();
		DraggableManager.DragSession dragSession =
				draggableManager.beginDrag(DRAG_HANDLE_ID, preferredX, preferredY, width, height);
		panelX = dragSession.positionX();
		panelY = dragSession.positionY();
		positionSeeded = true;
		lastPanelX = panelX;
		lastPanelY = panelY;
		lastPanelWidth = width;
		lastPanelHeight = height;

		// The pushed alpha and the drag session are both released in the finally block, so an
		// exception while drawing cannot leave the fade pushed or the session open.
		renderer.pushAlpha(hudAlpha);
		try {
			if (background.getValue()) {
				renderFacetBackground(event, renderer, panelX, panelY, width, height, hudAlpha);
			}
			renderSegments(renderer, valueFont, iconFont, segments, panelX, panelY, height, textHeight, scale);
		} finally {
			renderer.popAlpha();
			draggableManager.endDrag(dragSession);
		}
	}

	private void renderSegments(
			Renderer2D renderer,
			FontObject valueFont,
			FontObject iconFont,
			List<Segment> segments,
			float x,
			float y,
			float height,
			float textHeight,
			float scale) {
		float textSize = TEXT_SIZE * scale;
		float iconSize = ICON_SIZE * scale;
		float horizontalPadding = HORIZONTAL_PADDING * scale;
		float verticalPadding = VERTICAL_PADDING * scale;
		float iconTextGap = ICON_TEXT_GAP * scale;
		float valueSuffixGap = VALUE_SUFFIX_GAP * scale;
		float segmentGap = SEGMENT_GAP * scale;
		// Text sits on a baseline placed 80% down the text height below the top padding, while
		// icons are centered on the panel's vertical midpoint instead.
		float baseline = y + verticalPadding + textHeight * 0.80f;
		float cursorX = x + horizontalPadding;
		int resolvedIconColor = resolveColor(iconColor);
		int resolvedSuffixColor = resolveColor(suffixColor);
		int resolvedValueColor = resolveColor(valueColor);

		lastPickerZones.clear();

		for (int index = 0; index < segments.size(); index++) {
			Segment segment = segments.get(index);
			float iconWidth = renderer.measureText(iconFont, segment.icon(), iconSize).width;
			float iconBaseline =
					y
							+ (height * 0.5f)
							+ FontRegistry.centeredBaselineOffset(iconFont, segment.icon().codePointAt(0), iconSize);
			renderer.text(iconFont, cursorX, iconBaseline, iconSize, segment.icon(), resolvedIconColor, "l");
			// Each icon, value and suffix records its horizontal span together with the color
			// setting that tints it.
			lastPickerZones.add(new PickerZone(cursorX, cursorX + iconWidth, iconColor));
			cursorX += iconWidth + iconTextGap;

			float valueStartX = cursorX;
			renderer.text(valueFont, cursorX, baseline, textSize, segment.value(), resolvedValueColor, "l");
			cursorX += renderer.measureText(valueFont, segment.value(), textSize).width;
			lastPickerZones.add(new PickerZone(valueStartX, cursorX, valueColor));

			// A null or blank suffix is skipped entirely, and measureSegmentWidth applies the same
			// test so the two widths agree.
			if (segment.suffix() != null && !segment.suffix().isBlank()) {
				cursorX += valueSuffixGap;
				float suffixStartX = cursorX;
				renderer.text(valueFont, cursorX, baseline, textSize, segment.suffix(), resolvedSuffixColor, "l");
				cursorX += renderer.measureText(valueFont, segment.suffix(), textSize).width;
				lastPickerZones.add(new PickerZone(suffixStartX, cursorX, suffixColor));
			}

			// The gap goes only between segments, never after the last one, matching the width
			// loop.
			if (index + 1 < segments.size()) {
				cursorX += segmentGap;
			}
		}
	}

	private float measureSegmentWidth(
			Renderer2D renderer,
			FontObject valueFont,
			FontObject iconFont,
			Segment segment,
			float textSize,
			float iconSize,
			float iconTextGap,
			float valueSuffixGap) {
		float iconWidth = renderer.measureText(iconFont, segment.icon(), iconSize).width;
		float valueWidth = renderer.measureText(valueFont, segment.value(), textSize).width;
		float suffixWidth =
				segment.suffix() == null || segment.suffix().isBlank()
						? 0.0f
						: valueSuffixGap + renderer.measureText(valueFont, segment.suffix(), textSize).width;
		// Returns icon width, gap, value width, and the suffix width plus its gap only when a
		// suffix is present.
		return iconWidth + iconTextGap + valueWidth + suffixWidth;
	}

	private List<Segment> buildSegments(class_310 client) {
		List<Segment> segments = new ArrayList<>(3);
		for (String type : resolveSegmentOrder()) {
			Segment segment = switch (type) {
				case SEGMENT_CPS -> new Segment(CPS_ICON, Integer.toString(MetricsHudTracker.getCps()), "c/s");
				case SEGMENT_BPS -> new Segment(BPS_ICON, MetricsHudTracker.formatOneDecimal(MetricsHudTracker.getBps()), "b/s");
				case SEGMENT_TPS -> new Segment(TPS_ICON, MetricsHudTracker.formatOneDecimal(MetricsHudTracker.getTps(client)), "t/s");
				// Unknown sequence entries become null here and are removed below, while
				// duplicated entries produce duplicated segments in the listed order.
				default -> null;
			};
			segments.add(segment);
		}
		segments.removeIf(Objects::isNull);
		return segments;
	}

	/** @return the configured segment order, or an empty list when none is configured */
	private List<String> resolveSegmentOrder() {
		// A null value is treated the same as an empty list.
		List<String> configured = sequence.getValue();
		if (configured != null && !configured.isEmpty()) {
			return configured;
		}
		return List.of();
	}

	private void renderFacetBackground(
			RenderEvent event, Renderer2D renderer, float x, float y, float width, float height, float alpha) {
		float contentAlpha = alpha;
		// Layers are drawn bottom to top: shadow, base fill, the clipped corner gradient, optional
		// blur, then a tinted overlay over everything.
		HudBlurSupport.renderHudShadow(renderer, x, y, width, height, RADIUS, 4.0f, 0.0f, PANEL_SHADOW_COLOR, contentAlpha);
		renderer.rect(x, y, width, height, RADIUS, PANEL_BASE_COLOR);
		renderer.pushRoundedClipRect(x, y, width, height, RADIUS, RADIUS, RADIUS, RADIUS);
		try {
			renderer.gradient(
					x, y, width, height, RADIUS,
					PANEL_TOP_LEFT, PANEL_TOP_RIGHT, PANEL_BOTTOM_RIGHT, PANEL_BOTTOM_LEFT);
		} finally {
			renderer.popClipRect();
		}
		// Blur is drawn only when the background switch is on and the menu settings allow it.
		if (background.getValue() && shouldRenderBlur()) {
			HudBlurSupport.renderRegionBlur(
					renderer,
					event.viewportWidth(),
					event.viewportHeight(),
					x,
					y,
					width,
					height,
					RADIUS,
					contentAlpha,
					BLUR_STRENGTH);
		}
		renderer.rect(x, y, width, height, RADIUS, PANEL_OVERLAY);
	}

	private int resolveColor(ColorSetting setting) {
		ColorSetting.ColorValue value = setting.getValue();
		// Falls back to the setting's default when no value is set.
		if (value == null) {
			value = setting.getDefaultValue();
		}
		return value.toRgba();
	}

	public ColorSetting resolveChatPickerSetting(float framebufferX, float framebufferY) {
		// Edges are inclusive and the bounds come from the last drawn frame; before the first draw
		// all four are zero, so only the point (0, 0) passes.
		if (framebufferX < lastPanelX
				|| framebufferX > lastPanelX + lastPanelWidth
				|| framebufferY < lastPanelY
				|| framebufferY > lastPanelY + lastPanelHeight) {
			return null;
		}
		// Zones are checked in insertion order, so on a shared edge the earlier one wins: with a
		// value zone 100–120 and a suffix zone 120–135, x = 120 returns valueColor.
		for (PickerZone zone : lastPickerZones) {
			if (framebufferX >= zone.startX() && framebufferX <= zone.endX()) {
				return zone.setting();
			}
		}
		// Points inside the panel but outside every zone, such as padding or gaps, default to the
		// value color.
		return valueColor;
	}

	private boolean shouldRenderBlur() {
		MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
		// Blur stays on when no MenuSettingsModule instance is available.
		return menuSettings == null || menuSettings.isHudBlurEnabled();
	}

	private void unsubscribe() {
		if (renderSubscription == null) {
			return;
		}
		try {
			// Close failures are ignored and the field is cleared anyway, so a later enable always
			// subscribes again.
			renderSubscription.close();
		} catch (Exception ignored) {
		}
		renderSubscription = null;
	}

	@Environment(EnvType.CLIENT)
	private record Segment(String icon, String value, String suffix) {
	}

	@Environment(EnvType.CLIENT)
	private record PickerZone(float startX, float endX, ColorSetting setting) {
	}
}
