/*
 * Tests the Friends tab through MenuHarness against the FriendsManager instance. Names are added
 * with the field and the Add button and removed with a row's Remove button, and a name that
 * differs only in case is refused. The list is cleared before the menu opens and after each test,
 * so no test sees another's friends.
 */
package com.vallalor.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vallalor.friends.FriendsManager;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Friends tab: a name field with Add above the list (rows 72 apart from y 380 with a Remove button). */
class FriendsWorkspaceTest {
    private final FriendsManager friends = FriendsManager.getInstance();
    private MenuHarness game;

    @BeforeEach
    void openFriendsTab() {
        game = new MenuHarness();
        friends.clearFriends();
        game.openMenu();
        game.rootTab(2);
    }

    @AfterEach
    void clear() {
        friends.clearFriends();
    }

    private void add(String name) {
        game.click(313.0, 281.0);
        game.type(name);
        game.click(137.0, 340.0);
    }

    @Test
    void aFriendAddedByNameIsListedAndRemovedFromItsRow() {
        add("Alex");
        add("Steve");
        assertEquals(List.of("Alex", "Steve"), friends.getFriends());

        // This is the second row's Remove button: 380 + 72 moves down one row and + 32 lands
        // inside it. The list keeps the order in which names were added, so that row is Steve's.
        game.click(498.0, 380.0 + 72.0 + 32.0);
        assertEquals(List.of("Alex"), friends.getFriends(), "the second row was Steve's");
        game.click(498.0, 380.0 + 32.0);
        assertEquals(List.of(), friends.getFriends());
    }

    @Test
    void aNameAlreadyInTheListIsRefused() {
        add("Alex");
        add("alex");
        assertEquals(List.of("Alex"), friends.getFriends());
    }
}
