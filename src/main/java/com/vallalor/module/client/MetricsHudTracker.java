/*
 * Measures left-click rate over a one-second window and horizontal speed averaged over recent
 * client ticks. ensureInitialized subscribes the mouse and tick handlers once. The handlers and
 * the CPS and BPS readers share the static deques and last-position fields under the class lock
 * taken by the synchronized methods. Tick rate and server label are read straight from the client
 * and touch no shared state.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.input.MouseButtonEvent;
import com.vallalor.event.lifecycle.ClientTickEvent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_642;

@Environment(EnvType.CLIENT)
final class MetricsHudTracker {
    private static final long CPS_WINDOW_MS = 1000L;
    private static final int SPEED_SAMPLE_LIMIT = 5;

    private static boolean initialized;

    /**
     * Oldest timestamp first, so pruning only removes from the head.
     */
    private static final Deque<Long> clickTimestamps = new ArrayDeque<>();
    private static final Deque<Double> bpsSamples = new ArrayDeque<>();

    /**
     * MIN_VALUE stands for no player seen yet, so the first tick with a player takes the reset
     * branch.
     */
    private static int lastObservedPlayerId = Integer.MIN_VALUE;
    private static double lastX;
    private static double lastZ;
    private static double lastBps;

    private MetricsHudTracker() {
    }

    static synchronized void ensureInitialized() {
        if (initialized) {
            return;
        }

        initialized = true;
        Events.MOUSE_BUTTON.subscribe(MetricsHudTracker::handleMouseButton);
        Events.CLIENT_TICK.subscribe(MetricsHudTracker::handleClientTick);
    }

    /**
     * Prunes before counting, so old clicks drop out even when no new click or tick arrives.
     */
    static synchronized int getCps() {
        pruneClicks(System.currentTimeMillis());
        return clickTimestamps.size();
    }

    static synchronized double getBps() {
        return Math.max(0.0D, lastBps);
    }

    static synchronized float getTps(class_310 client) {
        if (client == null || client.field_1687 == null) {
            return 20.0F;
        }

        return Math.max(0.0F, client.field_1687.method_54719().method_54748());
    }

    static String getServerLabel(class_310 client) {
        if (client == null) {
            return "singleplayer";
        }

        if (client.method_1542() || client.method_1496()) {
            return "singleplayer";
        }

        class_642 info = client.method_1558();
        if (info != null && info.field_3761 != null && !info.field_3761.isBlank()) {
            return info.field_3761;
        }

        return "multiplayer";
    }

    static String formatOneDecimal(double value) {
        return String.format(Locale.US, "%.1f", Math.max(0.0D, value));
    }

    private static synchronized void handleMouseButton(MouseButtonEvent event) {
        if (!event.isPress() || event.button() != 0) {
            return;
        }

        long now = System.currentTimeMillis();
        clickTimestamps.addLast(now);
        pruneClicks(now);
    }

    private static synchronized void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        if (client.field_1724 == null) {
            lastObservedPlayerId = Integer.MIN_VALUE;
            lastBps = 0.0D;
            bpsSamples.clear();
            return;
        }

        pruneClicks(System.currentTimeMillis());

        // A new id from method_5628 resets the position baseline and returns without a sample, so
        // the gap between two entities' positions never becomes a speed reading.
        if (client.field_1724.method_5628() != lastObservedPlayerId) {
            lastObservedPlayerId = client.field_1724.method_5628();
            lastX = client.field_1724.method_23317();
            lastZ = client.field_1724.method_23321();
            lastBps = 0.0D;
            bpsSamples.clear();
            return;
        }

        double dx = client.field_1724.method_23317() - lastX;
        double dz = client.field_1724.method_23321() - lastZ;
        lastX = client.field_1724.method_23317();
        lastZ = client.field_1724.method_23321();

        // Horizontal distance for one tick times 20, so moving 0.2 units in a tick gives 4.0;
        // vertical movement is ignored.
        double instantBps = Math.hypot(dx, dz) * 20.0D;
        bpsSamples.addLast(instantBps);

        // Keeps at most five samples, so lastBps is a moving mean: samples 4, 4, 4, 4, 0 give 3.2.
        while (bpsSamples.size() > SPEED_SAMPLE_LIMIT) {
            bpsSamples.removeFirst();
        }

        double sum = 0.0D;
        for (double sample : bpsSamples) {
            sum += sample;
        }

        lastBps = bpsSamples.isEmpty() ? 0.0D : (sum / bpsSamples.size());
    }

    /**
     * Not synchronized itself; each caller already holds the class lock. A click exactly 1000 ms
     * old still counts because the test is strictly greater than.
     */
    private static void pruneClicks(long now) {
        while (!clickTimestamps.isEmpty() && now - clickTimestamps.peekFirst() > CPS_WINDOW_MS) {
            clickTimestamps.removeFirst();
        }
    }
}
