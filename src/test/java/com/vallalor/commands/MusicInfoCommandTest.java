/*
 * Runs .musicinfo against a media-session list read from a temporary JSON file named by a system
 * property. With one session written, the answer must list players by setup needed and name the
 * track as "artist - title". The file is then emptied. Once the tracker reports no active session,
 * the alias .music must answer that no music is detected. The property is cleared after all tests.
 */
package com.vallalor.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.music.MusicTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** `.musicinfo` typed in the stand-in chat, with the media-session service reporting a Spotify session, then nothing. */
class MusicInfoCommandTest {
    private static Path sessions;

    @BeforeAll
    static void pointTheMediaServiceAtAFile() throws Exception {
        sessions = Files.createTempDirectory("anoma-music").resolve("sessions.json");
        // Set in @BeforeAll, before ChatPlayer.join starts the mod, so the tracker reads this
        // file.
        System.setProperty("mediaplayerinfo.sessions", sessions.toString());
    }

    @AfterAll
    static void clear() {
        System.clearProperty("mediaplayerinfo.sessions");
    }

    @Test
    void musicInfoListsThePlayersAndNamesWhatIsPlayingFromTheFirstCommand() throws Exception {
        // One session with artist "Band" and title "Song", expected as "Band - Song".
        Files.writeString(sessions, "[{\"owner\":\"Spotify.exe\",\"artist\":\"Band\",\"title\":\"Song\"}]");
        ChatPlayer player = ChatPlayer.join();
        Thread.sleep(1000L); // the game runs a moment; the tracker polls the service every 100 ms
        player.say(".musicinfo");
        // The answer spans several chat lines, so all visible lines are joined before searching.
        String answer = String.join("\n", player.chat());
        assertTrue(answer.contains("Works without extra setup:") && answer.contains("Requires extension"), answer);
        assertTrue(answer.contains("Now playing: Band - Song"), answer);

        Files.writeString(sessions, "[]");
        // Checks every 20 ms for up to 10 s, so the second command runs only after the empty list
        // has been read.
        for (long end = System.currentTimeMillis() + 10_000; MusicTracker.getInstance().haveActiveSession()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // until the tracker has seen the player stop
        }
        player.say(".music");
        assertTrue(String.join("\n", player.chat()).contains("No music detected"), String.join("\n", player.chat()));
        // Neither command reached the server.
        assertEquals(List.of(), player.sent(), "commands never reach the server");
    }
}
