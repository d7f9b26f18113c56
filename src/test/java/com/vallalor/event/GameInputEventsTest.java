package com.vallalor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vallalor.event.input.KeyInputEvent;
import com.vallalor.event.input.MouseButtonEvent;
import com.vallalor.event.input.MouseScrollEvent;
import com.vallalor.event.input.MouseUpdateEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Input and frames through the stand-in game reach the event channels. */
class GameInputEventsTest {
    private static class_310 worldClient() {
        class_310 client = new class_310(null, class_310.standInSession("Tester"));
        client.joinStandInWorld();
        return client;
    }

    @Test
    void keyPressReachesListenersByPriorityAndCancellingStopsTheGame() {
        class_310 client = worldClient();
        List<String> calls = new ArrayList<>();
        // The 1_000_000 priority runs before the -1000 listener. The later listener is still
        // called and sees isCancelled() as true.
        try (AutoCloseable first = Events.KEY_INPUT.subscribe(e -> { calls.add("menu"); e.cancel(); }, 1_000_000);
             AutoCloseable last = Events.KEY_INPUT.subscribe(e -> calls.add("binds " + e.isCancelled() + " " + e.key()), -1000)) {
            client.field_1774.method_1466(0L, GLFW.GLFW_PRESS, new class_11908(GLFW.GLFW_KEY_T, 20, 0));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertEquals(List.of("menu", "binds true " + GLFW.GLFW_KEY_T), calls);
        // Because the key was cancelled, field_1755 stays null.
        assertNull(client.field_1755, "a cancelled T does not open the chat");

        // The same press with no listeners left opens a class_408 in field_1755. That shows the
        // null above came from the cancel.
        client.field_1774.method_1466(0L, GLFW.GLFW_PRESS, new class_11908(GLFW.GLFW_KEY_T, 20, 0));
        assertInstanceOf(class_408.class, client.field_1755);
    }

    @Test
    void mouseClickScrollAndMoveReachTheirChannels() throws Exception {
        class_310 client = worldClient();
        client.field_1729.method_1610();
        List<Object> seen = new ArrayList<>();
        try (AutoCloseable a = Events.MOUSE_BUTTON.subscribe(seen::add);
             AutoCloseable b = Events.MOUSE_SCROLL.subscribe(seen::add);
             AutoCloseable c = Events.MOUSE_UPDATE.subscribe(e -> { seen.add(e); e.cancel(); });
             AutoCloseable d = Events.CURSOR_LOCK.subscribe(e -> e.cancel())) {
            // The cursor moves to (40, 30) before the click, so the button event carries that
            // position.
            client.field_1729.method_1600(0L, 40.0, 30.0);
            client.field_1729.method_1601(0L, new class_11910(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
            client.field_1729.method_1598(0L, 0.0, -2.0);
            client.field_1729.method_1612();
            client.field_1729.method_55793();
        }
        // seen holds one entry per channel in the order the calls were made: button, scroll, then
        // update.
        MouseButtonEvent click = (MouseButtonEvent) seen.get(0);
        assertEquals(40.0, click.cursorX());
        assertEquals(30.0, click.cursorY());
        assertEquals(-2.0, ((MouseScrollEvent) seen.get(1)).vertical());
        assertInstanceOf(MouseUpdateEvent.class, seen.get(2));
        // Cancelling the lock keeps method_1613 false after the calls above.
        assertFalse(client.field_1729.method_1613(), "a cancelled cursor lock keeps the cursor free");
    }

    @Test
    void worldFramePublishesWorldRenderThenLate() throws Exception {
        class_310 client = worldClient();
        List<String> passes = new ArrayList<>();
        // The WORLD_RENDER listener records whether the event carries a non-null vertex consumer
        // source.
        try (AutoCloseable early = Events.WORLD_RENDER.subscribe(e -> passes.add("world " + (e.consumers() != null)));
             AutoCloseable late = Events.WORLD_RENDER_LATE.subscribe(e -> passes.add("late"))) {
            client.method_1523(true);
        }
        assertEquals(List.of("world true", "late"), passes);
    }
}
