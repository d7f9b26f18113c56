/*
 * Keeps the client's marker state in a singleton that holds two maps: locally placed markers and
 * friend markers. applyFriendMarkers replaces the friend map in full each time it is called. Every
 * method that reads or writes the maps is synchronized on the instance and hands out copies.
 * Expired entries are pruned lazily whenever local markers are added, listed or gathered for
 * drawing. render filters markers to the current world and server fingerprint, skips those out of
 * range, projects each anchor to the screen and draws a rounded label with a pin, the owner name
 * and the rounded distance.
 */
package com.vallalor.marker;

import com.vallalor.event.render.RenderEvent;
import com.vallalor.friends.FriendSocialModels;
import com.vallalor.mixin.GameRendererAccessor;
import com.vallalor.presence.ServerFingerprintResolver;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_408;
import net.minecraft.class_4184;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
public final class MarkerManager {
	private static final float MAX_DISTANCE = 131072.0F;
	private static final float SCREEN_MARGIN_X = 8.0F;
	private static final float SCREEN_MARGIN_TOP = 8.0F;
	private static final float SCREEN_MARGIN_BOTTOM = 8.0F;
	private static final float LABEL_TEXT_SIZE = 14.5F;
	private static final float LABEL_PADDING_X = 7.0F;
	private static final float LABEL_PADDING_Y = 4.0F;
	private static final float LABEL_RADIUS = 7.0F;
	private static final float PIN_RADIUS = 5.5F;
	/**
	 * Only addLocalMarker enforces this cap, through its eviction loop.
	 */
	private static final int MAX_LOCAL_MARKERS = 5;
	private static final int LABEL_FILL = Color.getRGB(0x050505, 0.42D);
	private static final int LABEL_OUTLINE = Color.getRGB(0xFFFFFF, 0.13D);
	private static final int LABEL_TEXT = 0xFFF5F2ED;

	private static final MarkerManager INSTANCE = new MarkerManager();

	private final AtomicBoolean initialized = new AtomicBoolean(false);
	/**
	 * Maps are keyed by marker id, and LinkedHashMap keeps insertion order for iteration. Access
	 * goes only through synchronized methods.
	 */
	private final Map<String, MarkerDefinition> localMarkers = new LinkedHashMap<>();
	private final Map<String, MarkerDefinition> friendMarkers = new LinkedHashMap<>();

	private MarkerManager() {
	}

	public static MarkerManager getInstance() {
		return INSTANCE;
	}

	public void initialize() {
		// compareAndSet makes repeated calls harmless because only the first call changes the
		// flag.
		this.initialized.compareAndSet(false, true);
	}

	public synchronized MarkerDefinition addLocalMarker(
			double x,
			double y,
			double z,
			String worldId,
			String serverFingerprint,
			long lifetimeMillis
	) {
		long now = System.currentTimeMillis();
		// Pruning first frees slots held by expired markers, so a live marker is evicted only when
		// five live ones remain.
		this.pruneExpired(now);
		// Evicts the marker with the smallest createdAtMillis until a slot is free. With five live
		// markers, the oldest is removed and the new one becomes the fifth.
		while (this.localMarkers.size() >= MAX_LOCAL_MARKERS) {
			String oldest = this.localMarkers.values()
					.stream()
					.min(Comparator.comparingLong(MarkerDefinition::createdAtMillis))
					.map(MarkerDefinition::id)
					.orElse(null);
			// min over a non-empty map always finds an entry, so this check only ensures the loop
			// cannot spin.
			if (oldest == null) {
				break;
			}
			this.localMarkers.remove(oldest);
		}
		// Lifetime is floored at one second, so a lifetime of 0 or less still yields a marker that
		// lives 1000 ms.
		MarkerDefinition marker = new MarkerDefinition(
				UUID.randomUUID().toString(),
				"",
				"Mark",
				false,
				x,
				y,
				z,
				worldId,
				serverFingerprint,
				now,
				now + Math.max(1_000L, lifetimeMillis)
		);
		this.localMarkers.put(marker.id(), marker);
		return marker.copy();
	}

	public synchronized MarkerDefinition addCoordinateMarker(
			String ownerName,
			double x,
			double y,
			double z,
			String worldId,
			String serverFingerprint,
			long lifetimeMillis
	) {
		long now = System.currentTimeMillis();
		// A blank owner name becomes "Coords". The marker goes into the same local map, but this
		// method does not prune and does not run the eviction loop.
		MarkerDefinition marker = new MarkerDefinition(
				UUID.randomUUID().toString(),
				"",
				ownerName == null || ownerName.isBlank() ? "Coords" : ownerName,
				false,
				x,
				y,
				z,
				worldId,
				serverFingerprint,
				now,
				now + Math.max(1_000L, lifetimeMillis)
		);
		this.localMarkers.put(marker.id(), marker);
		return marker.copy();
	}

	public synchronized void applyFriendMarkers(List<FriendSocialModels.SharedMarker> markers) {
		// The map is cleared before the list is checked, so a null or empty list removes every
		// friend marker.
		this.friendMarkers.clear();
		if (markers == null || markers.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		for (FriendSocialModels.SharedMarker marker : markers) {
			// Entries already expired when they arrive are dropped. friendMarker is forced true so
			// that render picks friendColor.
			if (marker == null || marker.expiresAt() <= now) {
				continue;
			}
			MarkerDefinition definition = new MarkerDefinition(
					marker.id(),
					marker.ownerUuid(),
					marker.ownerName(),
					true,
					marker.x(),
					marker.y(),
					marker.z(),
					marker.worldId(),
					marker.serverFingerprint(),
					marker.createdAt(),
					marker.expiresAt()
			);
			// If the list repeats an id, the later entry's data wins, while the key keeps its
			// first position in iteration order.
			this.friendMarkers.put(definition.id(), definition);
		}
	}

	public synchronized List<MarkerDefinition> getLocalMarkers() {
		this.pruneExpired(System.currentTimeMillis());
		// toList returns an unmodifiable list of copies, so callers cannot change the stored map
		// through it.
		return this.localMarkers.values().stream().map(MarkerDefinition::copy).toList();
	}

	public synchronized List<MarkerDefinition> getFriendMarkers() {
		this.pruneExpired(System.currentTimeMillis());
		return this.friendMarkers.values().stream().map(MarkerDefinition::copy).toList();
	}

	/**
	 * render itself is not synchronized. It takes a snapshot through the synchronized
	 * visibleMarkers and then draws the copies without holding the lock.
	 */
	public void render(RenderEvent event, int ownColor, int friendColor, boolean showFriendMarkers) {
		class_310 client = event.client();
		class_746 player = client.field_1724;
		class_638 world = client.field_1687;
		// Returns early when the player, the world or field_1773 is missing, or when
		// client.field_1690.field_1842 is set.
		if (player == null || world == null || client.field_1690.field_1842 || client.field_1773 == null) {
			return;
		}
		// While a screen is open, drawing continues only if that screen is a class_408.
		if (client.field_1755 != null && !(client.field_1755 instanceof class_408)) {
			return;
		}

		List<MarkerDefinition> visible = this.visibleMarkers(
				world.method_27983(),
				currentFingerprint(client),
				showFriendMarkers
		);
		if (visible.isEmpty()) {
			return;
		}

		class_4184 camera = client.field_1773.method_19418();
		class_243 playerPos = player.method_73189();
		Renderer2D renderer = event.renderer();
		for (MarkerDefinition marker : visible) {
			class_243 anchor = marker.anchorPosition();
			// Compares squared distances to avoid a square root. The limit is 131072 squared,
			// which equals 2^34 and is exact as a float.
			if (player.method_33571().method_1025(anchor) > MAX_DISTANCE * MAX_DISTANCE) {
				continue;
			}
			// Friend markers get friendColor and local markers get ownColor.
			this.renderMarker(
					renderer,
					marker,
					playerPos,
					camera,
					event.viewportWidth(),
					event.viewportHeight(),
					client,
					marker.friendMarker() ? friendColor : ownColor
			);
		}
	}

	private synchronized List<MarkerDefinition> visibleMarkers(
			class_5321<class_1937> worldKey,
			String serverFingerprint,
			boolean includeFriendMarkers
	) {
		this.pruneExpired(System.currentTimeMillis());
		// A null key falls back to the same world id that MarkerDefinition uses for blank input,
		// so markers stored with that default still match.
		String worldId = worldKey == null ? "minecraft:overworld" : worldKey.method_29177().toString();
		List<MarkerDefinition> visible = new ArrayList<>();
		appendVisible(visible, this.localMarkers, worldId, serverFingerprint);
		if (includeFriendMarkers) {
			appendVisible(visible, this.friendMarkers, worldId, serverFingerprint);
		}
		// The sort is stable, so ties keep local markers ahead of friend markers, and newer
		// markers are drawn later.
		visible.sort(Comparator.comparingLong(MarkerDefinition::createdAtMillis));
		return visible;
	}

	private static void appendVisible(
			List<MarkerDefinition> output,
			Map<String, MarkerDefinition> markers,
			String worldId,
			String serverFingerprint
	) {
		for (MarkerDefinition marker : markers.values()) {
			// Both checks are exact string matches. A marker stored with the "unknown" fingerprint
			// shows only when currentFingerprint also returns "unknown".
			if (!marker.worldId().equals(worldId) || !marker.serverFingerprint().equals(serverFingerprint)) {
				continue;
			}
			output.add(marker.copy());
		}
	}

	private void renderMarker(
			Renderer2D renderer,
			MarkerDefinition marker,
			class_243 playerPos,
			class_4184 camera,
			int viewportWidth,
			int viewportHeight,
			class_310 client,
			int markerColor
	) {
		if (camera == null || client.field_1773 == null) {
			return;
		}

		Vector4f clip = project(marker.anchorPosition(), camera, client);
		if (!isProjectedPointValid(clip)) {
			return;
		}

		// Converts clip coordinates to pixels: x/w in [-1,1] maps to 0..width, and y is inverted.
		// Example: x/w = 0 on a 1920-wide viewport gives 960.
		float screenX = (clip.x() / clip.w() * 0.5F + 0.5F) * viewportWidth;
		float screenY = (1.0F - (clip.y() / clip.w() * 0.5F + 0.5F)) * viewportHeight;
		if (!Float.isFinite(screenX) || !Float.isFinite(screenY)) {
			return;
		}

		// Clamps the point inside 8 px margins, so a marker that projects off-screen stays pinned
		// to the edge.
		screenX = class_3532.method_15363(screenX, SCREEN_MARGIN_X, viewportWidth - SCREEN_MARGIN_X);
		screenY = class_3532.method_15363(screenY, SCREEN_MARGIN_TOP, viewportHeight - SCREEN_MARGIN_BOTTOM);

		// Distance is measured from playerPos to the marker's raw coordinates, not to the offset
		// anchor used for the range check.
		double dx = playerPos.field_1352 - marker.x();
		double dy = playerPos.field_1351 - marker.y();
		double dz = playerPos.field_1350 - marker.z();
		String distance = marker.ownerName() + " [" + formatDistance(Math.sqrt(dx * dx + dy * dy + dz * dz)) + "]";
		float textWidth = renderer.measureText(FontRegistry.INTER_MEDIUM, distance, LABEL_TEXT_SIZE).width;
		// Label height is never smaller than the text size.
		float textHeight = Math.max(LABEL_TEXT_SIZE, renderer.measureText(FontRegistry.INTER_MEDIUM, distance, LABEL_TEXT_SIZE).height);
		// The width is the pin diameter 11, plus an 8 px gap, plus the text width, plus 14 px of
		// padding. Text 60 px wide gives 93.
		float labelWidth = PIN_RADIUS * 2.0F + 8.0F + textWidth + LABEL_PADDING_X * 2.0F;
		// The height is the larger of 19 (pin plus padding) and the text height plus 8.
		float labelHeight = Math.max(PIN_RADIUS * 2.0F + LABEL_PADDING_Y * 2.0F, textHeight + LABEL_PADDING_Y * 2.0F);
		float labelX = screenX - labelWidth * 0.5F;
		// The label is centred horizontally on the projected point and sits 12 px above it.
		float labelY = screenY - labelHeight - 12.0F;

		renderer.shadow(labelX, labelY, labelWidth, labelHeight, LABEL_RADIUS, 5.0F, 1.0F, 0x26000000);
		renderer.rect(labelX, labelY, labelWidth, labelHeight, LABEL_RADIUS, LABEL_FILL);
		renderer.rectOutline(labelX, labelY, labelWidth, labelHeight, LABEL_RADIUS, LABEL_OUTLINE, 1.0F);

		float pinCenterX = labelX + LABEL_PADDING_X + PIN_RADIUS;
		float pinCenterY = labelY + labelHeight * 0.5F - 1.0F;
		renderer.circle(pinCenterX, pinCenterY, PIN_RADIUS, 0.0F, 1.0F, markerColor);
		// Draws an inner circle in the label fill colour over the pin head, then a small rounded
		// bar below the head in the marker colour.
		renderer.circle(pinCenterX, pinCenterY, PIN_RADIUS * 0.45F, 0.0F, 1.0F, LABEL_FILL);
		renderer.rect(pinCenterX - 2.0F, pinCenterY + PIN_RADIUS * 0.35F, 4.0F, 7.5F, 2.0F, markerColor);

		float textX = pinCenterX + PIN_RADIUS + 8.0F;
		float textY = labelY + LABEL_PADDING_Y + textHeight - 2.0F;
		renderer.text(FontRegistry.INTER_MEDIUM, textX, textY, LABEL_TEXT_SIZE, distance, LABEL_TEXT, "l");
	}

	private static Vector4f project(class_243 anchor, class_4184 camera, class_310 client) {
		class_757 gameRenderer = client.field_1773;
		class_243 cameraPos = camera.method_71156();
		float tickDelta = client.method_61966().method_60637(true);
		// The field of view comes through the mixin accessor, and the projection matrix is built
		// from that value.
		float fov = ((GameRendererAccessor) gameRenderer).anoma$getFov(camera, tickDelta, true);
		Matrix4f projectionMatrix = gameRenderer.method_22973(fov);
		// Rotates about X by method_19329 and about Y by method_19330, both converted from
		// degrees, then translates by the negated camera position so the camera sits at the
		// origin.
		Matrix4f viewMatrix = new Matrix4f()
				.identity()
				.rotateX((float) Math.toRadians(camera.method_19329()))
				.rotateY((float) Math.toRadians(camera.method_19330()))
				.translate(
						(float) -cameraPos.field_1352,
						(float) -cameraPos.field_1351,
						(float) -cameraPos.field_1350
				);
		// The anchor height is mirrored around the camera height before projecting.
		Vector4f clip = new Vector4f(
				(float) anchor.field_1352,
				(float) (anchor.field_1351 - 2.0D * (anchor.field_1351 - cameraPos.field_1351)),
				(float) anchor.field_1350,
				1.0F
		);
		// The view matrix is applied before the projection matrix. renderMarker divides the
		// resulting clip vector by w.
		viewMatrix.transform(clip);
		projectionMatrix.transform(clip);
		return clip;
	}

	/**
	 * removeIf on the values view deletes the entries from the maps themselves. Calls from other
	 * synchronized methods re-enter the same monitor.
	 */
	private synchronized void pruneExpired(long now) {
		this.localMarkers.values().removeIf(marker -> marker.isExpired(now));
		this.friendMarkers.values().removeIf(marker -> marker.isExpired(now));
	}

	/**
	 * Only points with all four components finite and with a negative w pass this check. Every
	 * other point is skipped.
	 */
	private static boolean isProjectedPointValid(Vector4f clip) {
		if (clip == null) {
			return false;
		}
		if (!Float.isFinite(clip.x()) || !Float.isFinite(clip.y()) || !Float.isFinite(clip.z()) || !Float.isFinite(clip.w())) {
			return false;
		}
		return clip.w() < 0.0F;
	}

	private static String currentFingerprint(class_310 client) {
		// Passes "unknown" as the fallback, which is the same default MarkerDefinition uses for a
		// blank fingerprint.
		return ServerFingerprintResolver.stabilizeForActiveSession(ServerFingerprintResolver.resolve(client), "unknown");
	}

	private static String formatDistance(double distance) {
		// Adds 0.5 before calling method_15357, clamps the result at zero and appends "m".
		int rounded = Math.max(0, class_3532.method_15357(distance + 0.5D));
		return rounded + "m";
	}
}
