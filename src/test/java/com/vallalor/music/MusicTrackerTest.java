/*
 * Checks MusicTracker end to end by rewriting the sessions JSON file it reads, whose path goes out
 * through the mediaplayerinfo.sessions system property, and then polling the tracker's getters
 * until the expected state shows up or ten seconds pass. Lyrics lookups go to an HttpServer on the
 * loopback address, published through anoma.lyrics.base-url before the class_310 is built. That
 * server counts each search query in a shared map, so a test can check how often a track was
 * looked up. Tests change state only through play and observe it mostly through await, so most
 * checks wait for the tracker's next poll rather than expecting an immediate result.
 */
package com.vallalor.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Music tracking as `.musicinfo` reads it: MusicTracker polls the stand-in media-session service, whose sessions the
 * tests put in its JSON file; lyrics come from a loopback server standing in for Genius.
 */
class MusicTrackerTest {
    @TempDir
    static Path dir;
    private static HttpServer genius;
    /**
     * Keyed by the decoded query text. It is written from the server's handler and read from the
     * test thread, hence the concurrent map.
     */
    private static final Map<String, Integer> searches = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which start reads back from getAddress() when
        // it builds the base URL.
        genius = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        genius.createContext("/", exchange -> {
            String reply = null;
            if (exchange.getRequestURI().getPath().equals("/api/search/song")) {
                String raw = exchange.getRequestURI().getRawQuery();
                // Takes everything after the first "q=" as the query. For example, a raw query of
                // "q=Lyrical+Band+Sung+Song" decodes to "Lyrical Band Sung Song", because
                // URLDecoder turns '+' into a space.
                String query = URLDecoder.decode(raw.substring(raw.indexOf("q=") + 2), StandardCharsets.UTF_8);
                searches.merge(query, 1, Integer::sum);
                // Only this artist and title pair gets a hit. Any other query falls through with
                // reply still null and is answered with a 500, which is how the "Lost Song" lookup
                // fails.
                if (query.equals("Lyrical Band Sung Song")) {
                    reply = "{\"response\":{\"sections\":[{\"hits\":[{\"result\":{\"path\":\"/sung-song-lyrics\"}}]}]}}";
                }
            } else if (exchange.getRequestURI().getPath().equals("/sung-song-lyrics")) {
                // The page has a <br/>, an italic span and an &amp; entity, all of which the
                // tracker must reduce to the plain "La la\nla & lo" that the lyrics test expects.
                reply = "<div data-lyrics-container=\"true\">La la<br/><i>la &amp; lo</i></div>";
            }
            byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows. Every unknown path and every
            // unmatched search ends here with status 500 and an empty body.
            exchange.sendResponseHeaders(reply == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        genius.start();
        System.setProperty("anoma.lyrics.base-url", "http://" + genius.getAddress().getAddress().getHostAddress() + ":" + genius.getAddress().getPort());
        System.setProperty("mediaplayerinfo.sessions", dir.resolve("sessions.json").toString());
        new class_310(null, class_310.standInSession("Tester"));
    }

    @AfterAll
    static void stop() {
        System.clearProperty("mediaplayerinfo.sessions");
        genius.stop(0);
    }

    @Test
    void whenThePlayerStopsNothingIsPlaying() throws Exception {
        play(session("Spotify.exe", "Band", "Song", null));
        await(() -> "Band - Song".equals(nowPlaying()));

        // With no arguments play writes "[]", so the tracker sees an empty session list and
        // nowPlaying must drop back to null.
        play();
        await(() -> nowPlaying() == null);
    }

    @Test
    void musicAppIsPreferredOverBrowser() throws Exception {
        // The browser session is listed first, so the app session wins by its owner and not by its
        // position.
        play(session("chrome.exe", "Web Artist", "Web Song - YouTube Music", null),
            session("Spotify.exe", "App Artist", "App Song", null));
        await(() -> "App Artist - App Song".equals(nowPlaying()));
    }

    @Test
    void browserSessionCountsOnlyOnMusicSite() throws Exception {
        // The two sessions listed first have titles that name no music site, so only the third may
        // be reported.
        play(session("firefox.exe", "Music Forum", "Best riffs thread", null),
            session("firefox.exe", "Cooking Channel", "Pasta at home", null),
            session("firefox.exe", "Cloud Band", "Drift on SoundCloud", null));
        await(() -> "Cloud Band - Drift on SoundCloud".equals(nowPlaying()));
    }

    @Test
    void artworkColourIsTheAverageOfItsPng() throws Exception {
        // Spotify artwork loses 11% at each side and 22% at the bottom (the red frame here); a clear pixel is skipped.
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // With the side and bottom crops applied, only 0xFF204080 pixels remain, which is
                // why the expected average is exactly that colour.
                image.setRGB(x, y, x == 0 || x == 9 || y >= 8 ? 0xFFFF0000 : 0xFF204080);
            }
        }
        // Pixel (4, 4) becomes fully transparent. Because a clear pixel is skipped, it does not
        // pull the average toward black.
        image.setRGB(4, 4, 0);
        ImageIO.write(image, "png", dir.resolve("cover.png").toFile());

        play(session("Spotify.exe", "Art Band", "Cover Song", "cover.png"));
        // The wait ends only when both the colour and an image whose method_12832() starts with
        // "temp/" have appeared.
        await(() -> MusicTracker.getInstance().getMediaColor() == 0xFF204080
            && MusicTracker.getInstance().getImage().method_12832().startsWith("temp/"));
    }

    @Test
    void lyricsAreLookedUpOncePerNewTrackAndAFailedLookupLeavesThemEmpty() throws Exception {
        play(session("Spotify.exe", "Lyrical Band", "Sung Song", null));
        await(() -> MusicTracker.getInstance().getLyrics().equals("La la\nla & lo"));
        Thread.sleep(500); // the tracker polls the same track several more times
        // Only one search after several polls of the same track shows that a lookup is tied to the
        // track changing.
        assertEquals(1, searches.get("Lyrical Band Sung Song"));

        play(session("Spotify.exe", "Lyrical Band", "Lost Song", null));
        // The test waits for the search itself, because a failed lookup leaves no lyrics to wait
        // for. The 300 ms pause then gives the tracker time to handle the 500 reply.
        await(() -> searches.containsKey("Lyrical Band Lost Song"));
        Thread.sleep(300);
        assertEquals("", MusicTracker.getInstance().getLyrics());
        assertEquals(1, searches.get("Lyrical Band Lost Song"));
    }

    /** What `.musicinfo` shows after "Now playing: ", or null for "No music detected". */
    private static String nowPlaying() {
        MusicTracker tracker = MusicTracker.getInstance();
        // Null when either check fails. Otherwise the result is artist, " - ", title, for example
        // "Band - Song".
        if (!tracker.haveActiveSession() || tracker.getSession() == null) return null;
        return tracker.getSession().getMedia().getArtist() + " - " + tracker.getSession().getMedia().getTitle();
    }

    private static JsonObject session(String owner, String artist, String title, String artwork) {
        JsonObject session = new JsonObject();
        session.addProperty("owner", owner);
        session.addProperty("artist", artist);
        session.addProperty("title", title);
        if (artwork != null) session.addProperty("artwork", artwork);
        return session;
    }

    private static void play(JsonObject... sessions) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonObject session : sessions) list.add(session);
        // The list is written to sessions.next and moved over sessions.json with ATOMIC_MOVE, so a
        // polling reader sees either the whole old list or the whole new one, never a half-written
        // file.
        Path next = Files.writeString(dir.resolve("sessions.next"), list.toString());
        Files.move(next, dir.resolve("sessions.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms and returns as soon as the condition holds; after 10 s the test
        // fails.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.getAsBoolean()) return;
        }
        fail("the tracker did not get there within 10 s");
    }
}
