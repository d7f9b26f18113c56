package com.vallalor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_433;

import org.junit.jupiter.api.Test;

/** A client tick reaches CLIENT_TICK only in a world and while the game is not paused. */
class ClientTickTest {
    @Test
    void tickIsPublishedInAWorldButNotWhilePausedOrWithoutOne() throws Exception {
        class_310 client = new class_310(null, class_310.standInSession("Tester"));
        client.joinStandInWorld();
        List<class_310> ticks = new ArrayList<>();
        // The try block closes the subscription, so the listener does not stay on the shared
        // CLIENT_TICK bus for later tests.
        try (AutoCloseable listener = Events.CLIENT_TICK.subscribe(event -> ticks.add(event.client()))) {
            client.method_1574();
            assertEquals(List.of(client), ticks);

            client.method_1507(new class_433(true));
            client.method_1574();
            client.method_1507(null);
            client.method_72099();
            client.method_1574();
            // Both later ticks are checked at once: the count stays at 1 across the paused tick
            // and the tick after leaving.
            assertEquals(1, ticks.size(), "no tick while paused or after leaving the world");
        }
    }
}
