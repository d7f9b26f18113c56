/*
 * A fixed-height settings card that takes files dropped onto its inner drop zone and passes each
 * regular file to the cape module's importCape. layout has to run before render or handleFileDrop,
 * because both read the rectangles it computes, and until then both rectangles are zero-sized.
 * updateHoverState stores the pointer so that render can highlight the drop zone. Clicks are never
 * consumed, and the card exposes no Setting.
 */
package com.vallalor.menu.settings;

import com.vallalor.menu.GlassTheme;
import com.vallalor.module.client.CapeModule;
import com.vallalor.module.setting.Setting;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CapeImportWidget implements SettingWidget {

	/**
	 * Card height: layout places the drop zone 56 units below the top and makes it 224 tall, which
	 * leaves 20 units beneath it.
	 */
	private static final float HEIGHT = 300.0F;

	private static final float TITLE_SIZE = 19.0F;
	private static final float PADDING = 12.0F;

	/**
	 * Both rectangles stay EMPTY until the first layout call.
	 */
	private Rect bounds = Rect.EMPTY;
	private Rect dropZoneBounds = Rect.EMPTY;

	private boolean hovered;
	private double mouseX;
	private double mouseY;

	@Override
	public void updateState() {
	}

	@Override
	public void layout(float panelX, float top, float panelWidth) {
		bounds = new Rect(panelX, top, panelWidth, HEIGHT);
		// Leaves room above the zone for the title, whose text is drawn at top + 26.
		float contentTop = top + 56.0F;
		// Inset by PADDING on both sides; for example, a panel width of 400 gives a zone 376 wide
		// starting at panelX + 12.
		dropZoneBounds = new Rect(panelX + PADDING, contentTop, panelWidth - (PADDING * 2.0F), 224.0F);
	}

	@Override
	public float getHeight() {
		return HEIGHT;
	}

	@Override
	public void render(Renderer2D renderer, float alphaMultiplier, float expansionProgress, float scrollOffset) {
		// Expansion progress is clamped to [0,1] so the card fades with its parent, and a zero
		// result skips all drawing.
		float alpha = alphaMultiplier * clamp01(expansionProgress);
		if (alpha <= 0.0F) {
			return;
		}

		renderer.rect(bounds.x, bounds.y, bounds.width, bounds.height, 18.0F, Color.modulateAlpha(GlassTheme.SURFACE, alpha));
		renderer.rectOutline(bounds.x, bounds.y, bounds.width, bounds.height, 18.0F, Color.modulateAlpha(GlassTheme.OUTLINE, alpha), 1.0F);

		renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.x + 16.0F, bounds.y + 26.0F, TITLE_SIZE, "Import Cape", Color.modulateAlpha(GlassTheme.TEXT_PRIMARY, alpha), "l");

		// hovered only says the pointer is inside the card, so the stored coordinates are checked
		// again against the smaller drop zone.
		boolean hover = hovered && inside(mouseX, mouseY, dropZoneBounds.x, dropZoneBounds.y, dropZoneBounds.width, dropZoneBounds.height);
		int fill = Color.modulateAlpha(Color.lerp(GlassTheme.SURFACE, GlassTheme.SURFACE_HOVER, hover ? 0.84F : 0.35F), alpha);
		int border = Color.modulateAlpha(hover ? GlassTheme.OUTLINE_ACTIVE : GlassTheme.OUTLINE, alpha);
		renderer.rect(dropZoneBounds.x, dropZoneBounds.y, dropZoneBounds.width, dropZoneBounds.height, 14.0F, fill);
		renderer.rectOutline(dropZoneBounds.x, dropZoneBounds.y, dropZoneBounds.width, dropZoneBounds.height, 14.0F, border, 1.0F);

		renderer.text(
				FontRegistry.INTER_SEMIBOLD,
				dropZoneBounds.x + dropZoneBounds.width * 0.5F,
				dropZoneBounds.y + dropZoneBounds.height * 0.45F,
				15.5F,
				"Drop PNG / GIF",
				Color.modulateAlpha(GlassTheme.TEXT_PRIMARY, alpha),
				"c"
		);
	}

	@Override
	public void updateHoverState(double mouseX, double mouseY) {
		// Coordinates are kept because render needs them to test the drop zone, not just the card.
		this.hovered = contains(bounds, mouseX, mouseY);
		this.mouseX = mouseX;
		this.mouseY = mouseY;
	}

	@Override
	public boolean handleMouseClick(double mouseX, double mouseY, int button) {
		return false;
	}

	@Override
	public boolean handleFileDrop(double mouseX, double mouseY, List<Path> paths) {
		// A drop anywhere outside the drop zone is declined by returning false.
		if (!contains(bounds, mouseX, mouseY) || !inside(mouseX, mouseY, dropZoneBounds.x, dropZoneBounds.y, dropZoneBounds.width, dropZoneBounds.height)) {
			return false;
		}
		if (paths == null || paths.isEmpty()) {
			return false;
		}

		CapeModule module = CapeModule.getInstance();
		if (module == null) {
			return false;
		}

		boolean imported = false;
		for (Path path : paths) {
			// Null entries and paths that are not regular files, such as directories or missing
			// paths, are skipped.
			if (path == null || !Files.isRegularFile(path)) {
				continue;
			}
			// The |= keeps trying every remaining path after a failed import, and the result is
			// true if at least one import succeeded.
			imported |= module.importCape(path);
		}

		return imported;
	}

	@Override
	public Setting<?> getSetting() {
		return null;
	}

	/**
	 * Edges are inclusive, so a point exactly on the border counts as inside.
	 */
	private static boolean inside(double px, double py, float x, float y, float w, float h) {
		return px >= x && px <= x + w && py >= y && py <= y + h;
	}

	private static boolean contains(Rect rect, double px, double py) {
		return px >= rect.x && px <= rect.x + rect.width && py >= rect.y && py <= rect.y + rect.height;
	}

	/**
	 * Limits value to [0,1].
	 */
	private static float clamp01(float value) {
		return Math.max(0.0F, Math.min(1.0F, value));
	}

	/**
	 * Immutable rectangle; EMPTY is the placeholder used before layout.
	 */
	@Environment(EnvType.CLIENT)
	private record Rect(float x, float y, float width, float height) {
		private static final Rect EMPTY = new Rect(0.0F, 0.0F, 0.0F, 0.0F);
	}
}
