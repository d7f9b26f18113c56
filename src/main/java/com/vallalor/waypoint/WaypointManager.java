/*
 * Client-side singleton that keeps two sets of waypoints: persistent ones, stored in global.json
 * under the Fabric config directory, and temporary ones that exist only in memory. initialize must
 * run first: it reads the file and then subscribes handleRender, which each frame draws a distance
 * label for every enabled waypoint in the player's current dimension. Public methods are
 * synchronized on the instance and hand out copies, so callers change stored state only through
 * the save, delete and enable methods. Every change clears a per-dimension cache that the render
 * path rebuilds lazily, and changes to persistent waypoints rewrite the whole file.
 */
package com.vallalor.waypoint;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.mixin.GameRendererAccessor;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.text.TextRenderer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
public final class WaypointManager {
    private static final Logger LOGGER = LogManager.getLogger("AnomaWaypoints");
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create();

    /**
     * Written as the top-level "version" field of every saved file.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Colours are ARGB; the 0xB0 alpha makes the label background partly transparent.
     */
    private static final int LABEL_BACKGROUND = 0xB0000000;
    private static final int LABEL_OUTLINE = 0x30FFFFFF;
    private static final int LABEL_TEXT = 0xFFFFFFFF;
    private static final float LABEL_FONT_SIZE = 15.0f;
    private static final float LABEL_PADDING_X = 5.0f;
    private static final float LABEL_PADDING_Y = 3.0f;
    private static final float LABEL_RADIUS = 4.0f;
    private static final float LABEL_OFFSET_Y = 10.0f;
    private static final float SCREEN_MARGIN_X = 8.0f;
    private static final float SCREEN_MARGIN_TOP = 8.0f;
    private static final float SCREEN_MARGIN_BOTTOM = 8.0f;
    /**
     * 131072 blocks; handleRender compares it squared (about 1.72e10) so no square root is needed
     * per waypoint.
     */
    private static final float MAX_DISTANCE = 128.0f * 1024.0f;

    private static final WaypointManager INSTANCE = new WaypointManager();

    /**
     * compareAndSet on this flag lets initialize run its body once, even if it is called from
     * several threads.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final Path rootDirectory = FabricLoader.getInstance().getConfigDir().resolve("anoma_waypoints");
    /**
     * Insertion-ordered and keyed by id; writeFile saves entries in this order, so the file keeps
     * a stable order across saves.
     */
    private final Map<UUID, WaypointDefinition> waypoints = new LinkedHashMap<>();
    /**
     * Never written to disk; these entries are lost when the game closes.
     */
    private final Map<UUID, WaypointDefinition> temporaryWaypoints = new LinkedHashMap<>();
    /**
     * Keyed by sanitized dimension id, holding immutable lists of copies; only valid while
     * waypointCacheDirty is false.
     */
    private final Map<String, List<WaypointDefinition>> dimensionWaypointCache = new LinkedHashMap<>();
    private EventBus.EventSubscription renderSubscription;
    /**
     * Starts true so the first dimension lookup builds the cache.
     */
    private boolean waypointCacheDirty = true;

    private WaypointManager() {}

    public static WaypointManager getInstance() {
        return INSTANCE;
    }

    /**
     * The file is loaded before the render subscription exists, so the first rendered frame
     * already sees saved waypoints; later calls return at once and do not reload.
     */
    public void initialize() {
        if (!this.initialized.compareAndSet(false, true)) {
            return;
        }

        this.loadWaypoints();
        this.renderSubscription = Events.RENDER.subscribe(this::handleRender, 1000);
    }

    /**
     * Merges copies from both maps and sorts by creation time; the sort is stable, so on equal
     * timestamps persistent entries come before temporary ones.
     */
    public synchronized List<WaypointDefinition> getWaypoints() {
        List<WaypointDefinition> list = new ArrayList<>(this.waypoints.size() + this.temporaryWaypoints.size());
        for (WaypointDefinition waypoint : this.waypoints.values()) {
            list.add(waypoint.copy());
        }
        for (WaypointDefinition waypoint : this.temporaryWaypoints.values()) {
            list.add(waypoint.copy());
        }
        list.sort(Comparator.comparingLong(WaypointDefinition::getCreatedAtMillis));
        return list;
    }

    /**
     * Persistent entries are checked first, so an id present in both maps yields the persistent
     * one; the copy keeps callers from editing stored state.
     */
    public synchronized WaypointDefinition getWaypoint(UUID id) {
        if (id == null) {
            return null;
        }
        WaypointDefinition waypoint = this.waypoints.get(id);
        if (waypoint == null) {
            waypoint = this.temporaryWaypoints.get(id);
        }
        return waypoint == null ? null : waypoint.copy();
    }

    /**
     * Works on a copy, stamps the current time when createdAtMillis is zero or negative, and
     * validates before touching any map, so an IllegalArgumentException leaves state unchanged. An
     * id known only as temporary is updated in place and stays unsaved; any other id is added to
     * or replaced in the persistent map and the file is rewritten.
     */
    public synchronized void saveWaypoint(WaypointDefinition waypoint) {
        Objects.requireNonNull(waypoint, "waypoint");
        WaypointDefinition stored = waypoint.copy();
        if (stored.getCreatedAtMillis() <= 0L) {
            stored.setCreatedAtMillis(System.currentTimeMillis());
        }
        this.validateWaypoint(stored);
        if (this.temporaryWaypoints.containsKey(stored.getId()) && !this.waypoints.containsKey(stored.getId())) {
            this.temporaryWaypoints.put(stored.getId(), stored);
            this.invalidateCaches();
            return;
        }
        this.waypoints.put(stored.getId(), stored);
        this.invalidateCaches();
        this.persist();
    }

    /**
     * Always stores into the temporary map without writing the file; an id that is already
     * persistent then exists in both maps.
     */
    public synchronized void saveTemporaryWaypoint(WaypointDefinition waypoint) {
        Objects.requireNonNull(waypoint, "waypoint");
        WaypointDefinition stored = waypoint.copy();
        if (stored.getCreatedAtMillis() <= 0L) {
            stored.setCreatedAtMillis(System.currentTimeMillis());
        }
        this.validateWaypoint(stored);
        this.temporaryWaypoints.put(stored.getId(), stored);
        this.invalidateCaches();
    }

    /**
     * Removes the id from both maps; the file is rewritten only if a persistent entry was removed,
     * and nothing happens if neither map held it.
     */
    public synchronized void deleteWaypoint(UUID id) {
        if (id == null) {
            return;
        }

        boolean removedPersistent = this.waypoints.remove(id) != null;
        boolean removedTemporary = this.temporaryWaypoints.remove(id) != null;
        if (!removedPersistent && !removedTemporary) {
            return;
        }
        this.invalidateCaches();
        if (removedPersistent) {
            this.persist();
        }
    }

    /**
     * Touches only the temporary map and never the file.
     */
    public synchronized void deleteTemporaryWaypoint(UUID id) {
        if (id == null) {
            return;
        }
        if (this.temporaryWaypoints.remove(id) != null) {
            this.invalidateCaches();
        }
    }

    public synchronized void clearTemporaryWaypoints() {
        if (this.temporaryWaypoints.isEmpty()) {
            return;
        }
        this.temporaryWaypoints.clear();
        this.invalidateCaches();
    }

    public synchronized boolean isTemporaryWaypoint(UUID id) {
        return id != null && this.temporaryWaypoints.containsKey(id);
    }

    /**
     * Unlike the save methods, this mutates the stored object directly; a missing or null id
     * returns silently, and only persistent changes are written to disk.
     */
    public synchronized void setWaypointEnabled(UUID id, boolean enabled) {
        WaypointDefinition waypoint = this.waypoints.get(id);
        boolean persistent = true;
        if (waypoint == null) {
            waypoint = this.temporaryWaypoints.get(id);
            persistent = false;
        }
        if (waypoint == null) {
            return;
        }
        waypoint.setEnabled(enabled);
        this.invalidateCaches();
        if (persistent) {
            this.persist();
        }
    }

    /**
     * Unknown world keys fall back to the overworld list through fromWorldKey; the returned list
     * is the cached immutable one, or an empty List.of() when the dimension has no enabled
     * waypoints.
     */
    public synchronized List<WaypointDefinition> getWaypointsForDimension(class_5321<class_1937> worldKey) {
        String dimensionId = WaypointDimension.fromWorldKey(worldKey).id();
        this.rebuildDimensionCacheIfNeeded();
        return this.dimensionWaypointCache.getOrDefault(dimensionId, List.of());
    }

    /**
     * Clears only the persistent map, so temporary waypoints survive a reload; invalidating on
     * both sides of the read keeps any cache built in between from staying live.
     */
    private synchronized void loadWaypoints() {
        this.waypoints.clear();
        this.invalidateCaches();
        this.readFile(this.resolveGlobalFile());
        this.invalidateCaches();
    }

    /**
     * A missing file means no waypoints. A non-object root, or a missing or non-array "waypoints"
     * field, loads nothing. Non-object entries are skipped, and a duplicate id replaces the
     * earlier entry's value but keeps its map position. On an I/O or parse error, entries already
     * read stay loaded and the file is copied to global.json.bak, replacing any older backup, so
     * its content survives the next persist, which overwrites the file.
     */
    private void readFile(Path file) {
        if (!Files.exists(file)) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement rootElement = JsonParser.parseReader(reader);
            if (!rootElement.isJsonObject()) {
                return;
            }

            JsonObject root = rootElement.getAsJsonObject();
            JsonElement waypointsElement = root.get("waypoints");
            if (!(waypointsElement instanceof JsonArray array)) {
                return;
            }

            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    continue;
                }

                WaypointDefinition waypoint = this.fromJson(element.getAsJsonObject());
                if (waypoint != null) {
                    this.waypoints.put(waypoint.getId(), waypoint);
                }
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load waypoints from {}", file, exception);
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyException) {
                LOGGER.error("Failed to back up waypoints file {}", file, copyException);
            }
        }
    }

    /**
     * Only persistent waypoints are written, synchronously, while the caller holds the instance
     * lock.
     */
    private void persist() {
        this.writeFile(this.resolveGlobalFile(), this.waypoints.values());
    }

    /**
     * The whole JSON tree is built before the file is opened with TRUNCATE_EXISTING. Write errors
     * are only logged, so in-memory changes stand even when the disk copy is stale.
     */
    private void writeFile(Path file, Collection<WaypointDefinition> values) {
        JsonObject root = new JsonObject();
        root.addProperty("version", FILE_VERSION);

        JsonArray array = new JsonArray();
        for (WaypointDefinition waypoint : values) {
            array.add(this.toJson(waypoint));
        }
        root.add("waypoints", array);

        try {
            Files.createDirectories(file.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(
                file,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            )) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            LOGGER.error("Failed to save waypoints to {}", file, exception);
        }
    }

    /**
     * Uses the same keys that fromJson reads, so a saved entry loads back with the same values.
     */
    private JsonObject toJson(WaypointDefinition waypoint) {
        JsonObject object = new JsonObject();
        object.addProperty("id", waypoint.getId().toString());
        object.addProperty("name", waypoint.getName());
        object.addProperty("enabled", waypoint.isEnabled());
        object.addProperty("x", waypoint.getX());
        object.addProperty("y", waypoint.getY());
        object.addProperty("z", waypoint.getZ());
        object.addProperty("dimensionId", waypoint.getDimensionId());
        object.addProperty("createdAtMillis", waypoint.getCreatedAtMillis());
        return object;
    }

    /**
     * Missing fields get defaults: a random id, y 64, enabled, overworld and the current time. For
     * example, {"name":"Base","x":10} loads at 10, 64, 0. A malformed UUID or non-numeric
     * coordinate throws inside the try and the entry is skipped; a blank name also yields null.
     */
    private WaypointDefinition fromJson(JsonObject object) {
        try {
            UUID id = UUID.fromString(readString(object, "id", UUID.randomUUID().toString()));
            String name = readString(object, "name", "");
            boolean enabled = readBoolean(object, "enabled", true);
            double x = readDouble(object, "x", 0.0d);
            double y = readDouble(object, "y", 64.0d);
            double z = readDouble(object, "z", 0.0d);
            String dimensionId = readString(object, "dimensionId", "minecraft:overworld");
            long createdAtMillis = readLong(object, "createdAtMillis", System.currentTimeMillis());

            WaypointDefinition waypoint = new WaypointDefinition(id, name, enabled, x, y, z, dimensionId, createdAtMillis);
            return waypoint.getName().isBlank() ? null : waypoint;
        } catch (RuntimeException exception) {
            LOGGER.warn("Skipping invalid waypoint entry: {}", exception.getMessage());
            return null;
        }
    }

    /**
     * Rejects blank names and NaN or infinite coordinates; the save methods call it after copying,
     * so invalid input never reaches the maps.
     */
    private void validateWaypoint(WaypointDefinition waypoint) {
        if (waypoint.getName().isBlank()) {
            throw new IllegalArgumentException("Name is required");
        }

        if (!Double.isFinite(waypoint.getX()) || !Double.isFinite(waypoint.getY()) || !Double.isFinite(waypoint.getZ())) {
            throw new IllegalArgumentException("Coordinates must be finite");
        }
    }

    private Path resolveGlobalFile() {
        return this.rootDirectory.resolve("global.json");
    }

    /**
     * Draws nothing when the player or world is null, client.field_1690.field_1842 is true,
     * field_1773 is null, or field_1755 holds a screen that is not a class_408.
     */
    private void handleRender(RenderEvent event) {
        class_310 client = event.client();
        class_746 player = client.field_1724;
        class_638 world = client.field_1687;
        if (player == null
            || world == null
            || client.field_1690.field_1842
            || client.field_1773 == null
            || client.field_1755 != null && !(client.field_1755 instanceof class_408)) {
            return;
        }

        List<WaypointDefinition> visibleWaypoints = this.getWaypointsForDimension(world.method_27983());
        if (visibleWaypoints.isEmpty()) {
            return;
        }

        Renderer2D renderer = event.renderer();
        int viewportWidth = event.viewportWidth();
        int viewportHeight = event.viewportHeight();
        class_243 playerPos = player.method_73189();
        class_4184 camera = client.field_1773.method_19418();

        for (WaypointDefinition waypoint : visibleWaypoints) {
            class_243 anchor = waypoint.getAnchorPosition();
            // A waypoint is skipped when method_1025 between player.method_33571() and its anchor
            // exceeds MAX_DISTANCE squared.
            if (player.method_33571().method_1025(anchor) > MAX_DISTANCE * MAX_DISTANCE) {
                continue;
            }
            this.renderWaypointLabel(renderer, waypoint, playerPos, camera, viewportWidth, viewportHeight, client);
        }
    }

    /**
     * Builds a view matrix by rotating by camera.method_19329 around X and method_19330 around Y,
     * then translating by the negative camera position. It projects a point half a block into the
     * waypoint's cell and one block above it, converts it to pixels, clamps it to the screen
     * margins and draws a rounded box with the name and distance above that point.
     */
    private void renderWaypointLabel(
        Renderer2D renderer,
        WaypointDefinition waypoint,
        class_243 playerPos,
        class_4184 camera,
        int viewportWidth,
        int viewportHeight,
        class_310 client
    ) {
        if (camera == null || client.field_1773 == null) {
            return;
        }

        class_757 gameRenderer = client.field_1773;
        class_243 cameraPos = camera.method_71156();
        float tickDelta = client.method_61966().method_60637(true);
        float fov = ((GameRendererAccessor) gameRenderer).anoma$getFov(camera, tickDelta, true);
        Matrix4f projectionMatrix = gameRenderer.method_22973(fov);
        Matrix4f viewMatrix = new Matrix4f()
            .identity()
            .rotateX((float) Math.toRadians(camera.method_19329()))
            .rotateY((float) Math.toRadians(camera.method_19330()))
            .translate((float) -cameraPos.field_1352, (float) -cameraPos.field_1351, (float) -cameraPos.field_1350);

        class_243 labelPos = new class_243(
            waypoint.getX() + 0.5d,
            waypoint.getY() + 1.0d,
            waypoint.getZ() + 0.5d
        );

        // The label's height is mirrored around the camera height before projection.
        Vector4f clip = new Vector4f((float) labelPos.field_1352, (float) (labelPos.field_1351 - 2.0d * (labelPos.field_1351 - cameraPos.field_1351)), (float) labelPos.field_1350, 1.0f);
        // The mirror turns height around the camera: with a label at y 70 and the camera at y 64,
        // the projected y is 70 - 2 * 6 = 58.
        viewMatrix.transform(clip);
        projectionMatrix.transform(clip);

        // Only points that pass isProjectedPointValid, which requires w below zero, are placed on
        // screen.
        if (!isProjectedPointValid(clip)) {
            return;
        }

        float ndcX = clip.x() / clip.w();
        float ndcY = clip.y() / clip.w();
        // NDC is mapped to pixels with y flipped: on a 1920x1080 viewport, NDC (0.5, -0.5) gives x
        // (0.25 + 0.5) * 1920 = 1440 and y (1 - 0.25) * 1080 = 810.
        float screenX = (ndcX * 0.5f + 0.5f) * viewportWidth;
        float screenY = (1.0f - (ndcY * 0.5f + 0.5f)) * viewportHeight;

        if (!Float.isFinite(screenX) || !Float.isFinite(screenY)) {
            return;
        }

        // Clamping keeps labels at the screen edge instead of dropping them; on a 1920-wide
        // viewport x stays within 8 to 1912.
        screenX = class_3532.method_15363(screenX, SCREEN_MARGIN_X, viewportWidth - SCREEN_MARGIN_X);
        screenY = class_3532.method_15363(screenY, SCREEN_MARGIN_TOP, viewportHeight - SCREEN_MARGIN_BOTTOM);

        double dx = playerPos.field_1352 - waypoint.getX();
        double dy = playerPos.field_1351 - waypoint.getY();
        double dz = playerPos.field_1350 - waypoint.getZ();
        // Measured from the player position to the waypoint's raw coordinates, not to the offset
        // label point.
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        String labelText = waypoint.getName() + " [" + formatDistance(distance) + "]";
        TextRenderer.TextMetrics metrics = renderer.measureText(FontRegistry.INTER_MEDIUM, labelText, LABEL_FONT_SIZE);
        float labelWidth = metrics.width;
        // The font size is a floor on height, so a short measured height cannot shrink the box.
        float labelHeight = Math.max(metrics.height, LABEL_FONT_SIZE);
        float boxWidth = labelWidth + LABEL_PADDING_X * 2.0f;
        float boxHeight = labelHeight + LABEL_PADDING_Y * 2.0f;
        float boxX = screenX - boxWidth * 0.5f;
        // The box is centred on the point and sits LABEL_OFFSET_Y above it: with text 80 wide at
        // (500, 300), the box is 90 by 21 at (455, 269).
        float boxY = screenY - boxHeight - LABEL_OFFSET_Y;

        renderer.rect(boxX, boxY, boxWidth, boxHeight, LABEL_RADIUS, LABEL_BACKGROUND);
        renderer.rectOutline(boxX, boxY, boxWidth, boxHeight, LABEL_RADIUS, LABEL_OUTLINE, 1.0f);
        // The text y is placed at the bottom of the text area less 2 pixels.
        renderer.text(FontRegistry.INTER_MEDIUM, boxX + LABEL_PADDING_X, boxY + LABEL_PADDING_Y + labelHeight - 2.0f, LABEL_FONT_SIZE, labelText, LABEL_TEXT);
    }

    /**
     * Rejects a null vector or any non-finite component, then accepts only a negative w.
     */
    private static boolean isProjectedPointValid(Vector4f clip) {
        if (clip == null) {
            return false;
        }

        if (!Float.isFinite(clip.x())
            || !Float.isFinite(clip.y())
            || !Float.isFinite(clip.z())
            || !Float.isFinite(clip.w())) {
            return false;
        }

        return clip.w() < 0.0f;
    }

    /**
     * Rounds each axis with Math.round, so (-1.5, 64.4, 2.5) becomes "-1, 64, 3"; null gives "0,
     * 0, 0".
     */
    public static String formatCoordinates(WaypointDefinition waypoint) {
        if (waypoint == null) {
            return "0, 0, 0";
        }

        return Math.round(waypoint.getX()) + ", " + Math.round(waypoint.getY()) + ", " + Math.round(waypoint.getZ());
    }

    /**
     * Adds 0.5 before method_15357 and clamps the result at zero, so the shown value is never
     * negative.
     */
    private static String formatDistance(double distance) {
        int rounded = Math.max(0, class_3532.method_15357(distance + 0.5d));
        return rounded + "m";
    }

    /**
     * Groups copies of enabled waypoints by sanitized dimension id, persistent first, then
     * temporary. A waypoint is found by getWaypointsForDimension only if its sanitized id equals a
     * WaypointDimension id. Each list is sorted by creation time, stably, and frozen with
     * List.copyOf, so lists handed to the render path cannot be changed.
     */
    private synchronized void rebuildDimensionCacheIfNeeded() {
        if (!this.waypointCacheDirty) {
            return;
        }

        this.dimensionWaypointCache.clear();
        for (WaypointDefinition waypoint : this.waypoints.values()) {
            if (!waypoint.isEnabled()) {
                continue;
            }

            String dimensionId = WaypointDefinition.sanitizeDimensionId(waypoint.getDimensionId());
            this.dimensionWaypointCache.computeIfAbsent(dimensionId, ignored -> new ArrayList<>()).add(waypoint.copy());
        }

        for (WaypointDefinition waypoint : this.temporaryWaypoints.values()) {
            if (!waypoint.isEnabled()) {
                continue;
            }

            String dimensionId = WaypointDefinition.sanitizeDimensionId(waypoint.getDimensionId());
            this.dimensionWaypointCache.computeIfAbsent(dimensionId, ignored -> new ArrayList<>()).add(waypoint.copy());
        }

        for (Map.Entry<String, List<WaypointDefinition>> entry : this.dimensionWaypointCache.entrySet()) {
            entry.getValue().sort(Comparator.comparingLong(WaypointDefinition::getCreatedAtMillis));
            entry.setValue(List.copyOf(entry.getValue()));
        }

        this.waypointCacheDirty = false;
    }

    /**
     * Clearing the map as well as setting the flag drops stale lists at once instead of at the
     * next rebuild.
     */
    private synchronized void invalidateCaches() {
        this.waypointCacheDirty = true;
        this.dimensionWaypointCache.clear();
    }

    /**
     * Each read helper accepts only JSON primitives; absent keys, null, objects and arrays fall
     * back to the default. A wrongly typed primitive, such as "abc" read as a number, throws, and
     * fromJson catches it and skips the entry.
     */
    private static String readString(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static boolean readBoolean(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    private static double readDouble(JsonObject object, String key, double fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
    }

    private static long readLong(JsonObject object, String key, long fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsLong() : fallback;
    }
}
