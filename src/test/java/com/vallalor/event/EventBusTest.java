/*
 * Checks EventBus ordering and changes made during a publish. Listeners run from highest priority
 * down, and an unprioritised one sits between 1000 and -1000. A listener removed during a publish
 * is skipped in that same publish. One added during a publish first runs in the next.
 */
package com.vallalor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventBusTest {
    @Test
    void listenersRunByPriorityAndMayChangeTheBusDuringPublish() {
        EventBus<String> bus = new EventBus<>();
        List<String> calls = new ArrayList<>();
        EventBus.EventSubscription[] low = new EventBus.EventSubscription[1];
        bus.subscribe(e -> calls.add("default"));
        bus.subscribe(e -> {
            calls.add("high");
            // low[0] is set only after this listener is subscribed, and is first read during
            // publish, so the array can hold the forward reference.
            low[0].unsubscribe();
            bus.subscribe(x -> calls.add("added"), 5);
        }, 1000);
        low[0] = bus.subscribe(e -> calls.add("low"), -1000);

        bus.publish("first");
        // low was removed before its turn, and added was subscribed mid-publish, so neither ran.
        assertEquals(List.of("high", "default"), calls);

        calls.clear();
        // Closing a subscription already unsubscribed is allowed.
        low[0].close();
        bus.publish("second");
        // Only the first three calls are checked, because the high listener subscribes another
        // added listener on each publish.
        assertEquals(List.of("high", "added", "default"), calls.subList(0, 3));
    }

    @Test
    void closedSubscriptionLeavesNoSubscriber() {
        EventBus<String> bus = new EventBus<>();
        EventBus.EventSubscription subscription = bus.subscribe(e -> { });
        subscription.close();
        // close and unsubscribe may both be called on one subscription.
        subscription.unsubscribe();
        assertFalse(bus.hasSubscribers());
    }
}
