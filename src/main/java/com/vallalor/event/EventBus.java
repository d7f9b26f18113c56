package com.vallalor.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A channel of events. Listeners run synchronously on the publishing thread, highest priority first (in subscription
 * order among equals), and a cancelled event still reaches later listeners. Listeners may subscribe or unsubscribe
 * while an event is being published; once unsubscribe returns, the listener is not called again.
 */
@Environment(EnvType.CLIENT)
public final class EventBus<T> {
    private static final int DEFAULT_PRIORITY = 0;

    private final List<EventSubscription> subscriptions = new CopyOnWriteArrayList<>();

    public EventSubscription subscribe(Consumer<? super T> listener) {
        return subscribe(listener, DEFAULT_PRIORITY);
    }

    public synchronized EventSubscription subscribe(Consumer<? super T> listener, int priority) {
        EventSubscription subscription = new EventSubscription(this, listener, priority);
        int index = 0;
        while (index < subscriptions.size() && subscriptions.get(index).priority >= priority) {
            index++;
        }
        subscriptions.add(index, subscription);
        return subscription;
    }

    @SuppressWarnings("unchecked")
    public void publish(T event) {
        for (EventSubscription subscription : subscriptions) {
            if (subscription.active) {
                ((Consumer<? super T>) subscription.listener).accept(event);
            }
        }
    }

    public boolean hasSubscribers() {
        return !subscriptions.isEmpty();
    }

    /** A listener's registration; closing or unsubscribing it more than once is harmless. */
    public static final class EventSubscription implements AutoCloseable {
        private final EventBus<?> bus;
        private final Consumer<?> listener;
        private final int priority;
        private volatile boolean active = true;

        private EventSubscription(EventBus<?> bus, Consumer<?> listener, int priority) {
            this.bus = bus;
            this.listener = listener;
            this.priority = priority;
        }

        public void unsubscribe() {
            active = false;
            bus.subscriptions.remove(this);
        }

        @Override
        public void close() {
            unsubscribe();
        }
    }
}
