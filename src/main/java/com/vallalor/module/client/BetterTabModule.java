/*
 * Limits the player list to a scrollable window of entries and works out the screen rectangle that
 * list covers. The constructor stores the newest module in a static field, and the static entry
 * points read it from there. An outside caller reports list visibility through
 * setPlayerListVisible. Mouse-scroll events then move a shared scrollOffset one entry at a time,
 * and sliceEntries cuts the entry list at that offset before it is drawn. resolvePlayerListBounds
 * repeats the column layout math to give a rectangle in viewport pixels. It still works when the
 * module is missing or disabled, because the fallback visibility flag is set either way.
 */
package com.vallalor.module.client;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.input.MouseScrollEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_640;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
/**
 * Keeps player info lists visible by scrolling through players above the on-screen cap.
 */
public final class BetterTabModule extends com.vallalor.module.Module {

    /**
     * Static entry points copy this into a local once, so the null check and every later use see
     * the same module.
     */
    private static volatile BetterTabModule instance;
    private static volatile boolean fallbackPlayerListVisible;

    /**
     * The slider allows 5 to 400 with a default of 20 and a step of 1; resolveVisibleEntryCount
     * rounds the value and bounds it to 1..400 again before use.
     */
    private final SliderSetting visibleEntries = addSetting(new SliderSetting(
        "Visible Entries",
        5.0,
        400.0,
        20.0,
        1.0,
        value -> String.format(Locale.US, "%.0f", value)
    ));
    private final SwitchSetting numericalPing = addSetting(new SwitchSetting("Numerical Ping", true));
    private EventBus.EventSubscription mouseScrollSubscription;
    /**
     * Index of the first listed entry to show; it is pulled back into 0..(total - visible) by
     * clampScrollOffset, sliceEntries and the scroll handler.
     */
    private int scrollOffset;
    /**
     * Set only through setPlayerListVisible and only true while the module is enabled; the scroll
     * handler ignores input while it is false.
     */
    private boolean playerListVisible;

    public BetterTabModule() {
        super(
            "BetterTab",
            "anomatweaks:icons/module/tab_detector",
            "Makes the tab overlay scrollable so long prefixes do not overlap.",
            ModuleCategory.MISC,
            new KeyBinding(GLFW.GLFW_KEY_UNKNOWN)
        );
        instance = this;
    }

    @Override
    protected void onEnable() {
        // The null check keeps a second enable without a disable from adding a second scroll
        // listener.
        if (mouseScrollSubscription == null) {
            mouseScrollSubscription = Events.MOUSE_SCROLL.subscribe(this::handleMouseScroll);
        }

        // Bounds any kept offset against the number of players listed right now.
        clampScrollOffset(resolveTotalListedPlayers());
    }

    @Override
    protected void onDisable() {
        if (mouseScrollSubscription != null) {
            mouseScrollSubscription.unsubscribe();
            mouseScrollSubscription = null;
        }
        // Resetting here makes the next enable start from the first entry.
        scrollOffset = 0;
        playerListVisible = false;
    }

    public static void setPlayerListVisible(boolean visible) {
        // Stored before the instance check, so resolvePlayerListBounds can report the default
        // list's area even with no module.
        fallbackPlayerListVisible = visible;
        BetterTabModule module = instance;
        if (module == null) {
            return;
        }

        // Visibility counts only while enabled; hiding the list or disabling the module resets the
        // offset, so the list reopens at the top.
        module.playerListVisible = visible && module.isEnabled();
        if (!module.playerListVisible) {
            module.scrollOffset = 0;
            return;
        }

        module.clampScrollOffset(module.resolveTotalListedPlayers());
    }

    /**
     * Applies the scrollable slice to the vanilla player-list entries before rendering.
     */
    public static List<class_640> sliceEntries(List<class_640> entries) {
        BetterTabModule module = instance;
        if (module == null || !module.isEnabled() || entries == null || entries.isEmpty()) {
            return entries;
        }

        // The window size comes from the slider alone; the entry count only matters for the empty
        // case, which returned early above.
        int visibleCount = module.resolveVisibleEntryCount(entries.size());
        if (entries.size() <= visibleCount) {
            module.scrollOffset = 0;
            return entries;
        }

        // Example: 50 entries with 20 visible give maxOffset 30; a stored offset of 35 is pulled
        // back to 30, and the slice is entries 30 to 49.
        int maxOffset = Math.max(0, entries.size() - visibleCount);
        int offset = class_3532.method_15340(module.scrollOffset, 0, maxOffset);
        if (offset != module.scrollOffset) {
            module.scrollOffset = offset;
        }

        // List.copyOf returns an unmodifiable copy, not a view backed by the caller's list.
        return List.copyOf(entries.subList(offset, offset + visibleCount));
    }

    /**
     * Returns whether the better tab overlay should render numerical ping values.
     */
    public static boolean shouldShowNumericalPing() {
        BetterTabModule module = instance;
        return module != null && module.isEnabled() && Boolean.TRUE.equals(module.numericalPing.getValue());
    }

    /**
     * Resolves the current tab overlay bounds in viewport pixels.
     */
    public static TabBounds resolvePlayerListBounds(int viewportWidth, int viewportHeight) {
        // Null means there is no overlay to bound, so callers must check for it.
        if (viewportWidth <= 0 || viewportHeight <= 0 || !fallbackPlayerListVisible) {
            return null;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1755 != null || client.field_1724 == null || client.field_1724.field_3944 == null) {
            return null;
        }

        int totalEntries = client.field_1724.field_3944.method_45732().size();
        if (totalEntries <= 0) {
            return null;
        }

        BetterTabModule module = instance;
        boolean useBetterTabLimit = module != null && module.isEnabled();
        int renderedEntries = totalEntries;
        if (useBetterTabLimit) {
            // Enabled: the slider count, capped by the player total. Disabled: the total capped at
            // 80.
            renderedEntries = Math.min(totalEntries, module.resolveVisibleEntryCount(totalEntries));
        } else {
            renderedEntries = Math.min(totalEntries, 80);
        }
        if (renderedEntries <= 0) {
            return null;
        }

        // No column may hold more than 20 rows; columns are added until a ceiling division fits.
        // Example: 45 entries give 23 rows with 2 columns and 15 with 3, so the result is 3
        // columns of 15.
        int rows = renderedEntries;
        int columns = 1;
        while (rows > 20) {
            columns++;
            rows = (renderedEntries + columns - 1) / columns;
        }

        class_1041 window = client.method_22683();
        // Sizes are at least 1 so the scale divisions below never divide by zero; with no window
        // the scale is 1.
        int guiWidth = window == null ? viewportWidth : Math.max(1, window.method_4486());
        int guiHeight = window == null ? viewportHeight : Math.max(1, window.method_4502());
        float scaleX = viewportWidth / (float) guiWidth;
        float scaleY = viewportHeight / (float) guiHeight;

        int columnWidth = 160;
        int columnSpacing = 5;
        // Each column is min(160, (guiWidth - 50) / columns) wide, with 5 units between columns.
        // Example: guiWidth 480 and 3 columns give 143 * 3 + 2 * 5 = 439, so x = 240 - 219 = 21.
        int overlayWidth = Math.min(columnWidth, Math.max(1, guiWidth - 50) / columns) * columns + (columns - 1) * columnSpacing;
        int x = guiWidth / 2 - overlayWidth / 2;
        int y = 10;
        // Each row is 9 units tall, starting 10 units from the top.
        int height = rows * 9;

        // These margins enlarge the box on every side, with extra room at the bottom.
        float safetyX = 2.0f;
        float safetyTop = 2.0f;
        float safetyBottom = 16.0f;

        // After scaling, the minimum edges are floored at 0 and the maximum edges are capped at
        // the viewport size.
        return new TabBounds(
            Math.max(0.0f, (x - safetyX) * scaleX),
            Math.max(0.0f, (y - safetyTop) * scaleY),
            Math.min(viewportWidth, (x + overlayWidth + safetyX) * scaleX),
            Math.min(viewportHeight, (y + height + safetyBottom) * scaleY)
        );
    }

    private void handleMouseScroll(MouseScrollEvent event) {
        if (event == null || !playerListVisible) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1755 != null || client.field_1724 == null || client.field_1724.field_3944 == null) {
            return;
        }

        double vertical = event.vertical();
        // Vertical deltas this close to zero are treated as no scroll.
        if (Math.abs(vertical) <= 0.0001) {
            return;
        }

        int totalEntries = resolveTotalListedPlayers();
        int visibleCount = resolveVisibleEntryCount(totalEntries);
        int maxOffset = Math.max(0, totalEntries - visibleCount);
        // When every entry fits there is nothing to scroll; the event is left for other listeners.
        if (maxOffset <= 0) {
            scrollOffset = 0;
            return;
        }

        // A positive vertical delta moves one entry toward the start and a negative one moves one
        // entry toward the end, whatever the delta's size.
        int delta = vertical > 0.0 ? -1 : 1;
        int nextOffset = class_3532.method_15340(scrollOffset + delta, 0, maxOffset);
        // At either end the event is not cancelled, so other listeners still receive the scroll.
        if (nextOffset == scrollOffset) {
            return;
        }

        scrollOffset = nextOffset;
        event.cancel();
    }

    /**
     * Returns 0 only for an empty list; otherwise it returns the rounded slider value bounded to
     * 1..400, which does not depend on the total.
     */
    private int resolveVisibleEntryCount(int totalEntries) {
        if (totalEntries <= 0) {
            return 0;
        }
        return class_3532.method_15340((int) Math.round(visibleEntries.getValue().doubleValue()), 1, 400);
    }

    private void clampScrollOffset(int totalEntries) {
        int visibleCount = resolveVisibleEntryCount(totalEntries);
        int maxOffset = Math.max(0, totalEntries - visibleCount);
        scrollOffset = class_3532.method_15340(scrollOffset, 0, maxOffset);
    }

    /**
     * Returns 0 when the client, its field_1724 or that object's field_3944 is missing; otherwise
     * it returns the size of the list from method_45732.
     */
    private int resolveTotalListedPlayers() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1724.field_3944 == null) {
            return 0;
        }

        return client.field_1724.field_3944.method_45732().size();
    }

    /**
     * Screen-space bounds for the tab overlay in viewport coordinates.
     */
    @Environment(EnvType.CLIENT)
    public record TabBounds(float minX, float minY, float maxX, float maxY) {
        /**
         * Width and height are never negative, and isValid requires both to be positive.
         */
        public float width() {
            return Math.max(0.0f, maxX - minX);
        }

        public float height() {
            return Math.max(0.0f, maxY - minY);
        }

        public boolean isValid() {
            return width() > 0.0f && height() > 0.0f;
        }
    }
}
