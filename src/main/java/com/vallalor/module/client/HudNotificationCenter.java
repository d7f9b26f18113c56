/*
 * Buffers notifications published from anywhere until a consumer takes them all at once with
 * drainPending. All three operations synchronize on the class, so publishing and draining from
 * different threads cannot interleave. The queue holds at most 32 entries and discards the oldest
 * to admit a new one.
 */
package com.vallalor.module.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Simple bounded queue for pending HUD notifications.
 */
@Environment(EnvType.CLIENT)
public final class HudNotificationCenter {
    private static final int MAX_PENDING = 32;
    private static final List<NotificationEntry> PENDING = new ArrayList<>();

    private HudNotificationCenter() {
    }

    public static synchronized void publish(NotificationEntry entry) {
        Objects.requireNonNull(entry, "entry");
        // At capacity the oldest entry is dropped, so a burst of 40 publishes keeps only the last
        // 32.
        if (PENDING.size() >= MAX_PENDING) {
            PENDING.removeFirst();
        }
        PENDING.add(entry);
    }

    public static synchronized List<NotificationEntry> drainPending() {
        if (PENDING.isEmpty()) {
            return List.of();
        }

        // The returned list is an unmodifiable copy, so later publishes never appear in a batch
        // already drained.
        List<NotificationEntry> snapshot = List.copyOf(PENDING);
        PENDING.clear();
        return snapshot;
    }

    public static synchronized void clear() {
        PENDING.clear();
    }

    @Environment(EnvType.CLIENT)
    public record NotificationEntry(
            String title,
            String message,
            Level level,
            Integer colorOverride,
            String dedupeKey,
            long durationMs
    ) {
        /**
         * A blank title becomes "Notification" and a blank message becomes empty; any other title
         * or message is trimmed. A null level becomes INFO and a blank dedupe key becomes null.
         * Durations below 1200 ms, including zero or negative ones, are raised to 1200.
         * colorOverride is kept as given, null included.
         */
        public NotificationEntry {
            title = sanitize(title, "Notification");
            message = sanitize(message, "");
            level = level == null ? Level.INFO : level;
            dedupeKey = dedupeKey == null || dedupeKey.isBlank() ? null : dedupeKey;
            durationMs = Math.max(1200L, durationMs);
        }

        public static NotificationEntry of(String title, String message, Level level, String dedupeKey, long durationMs) {
            return new NotificationEntry(title, message, level, null, dedupeKey, durationMs);
        }

        public static NotificationEntry of(String title, String message, Level level, Integer colorOverride, String dedupeKey, long durationMs) {
            return new NotificationEntry(title, message, level, colorOverride, dedupeKey, durationMs);
        }

        private static String sanitize(String value, String fallback) {
            if (value == null || value.isBlank()) {
                return fallback;
            }
            return value.trim();
        }
    }

    @Environment(EnvType.CLIENT)
    public enum Level {
        INFO,
        SUCCESS,
        WARNING,
        ERROR
    }
}
