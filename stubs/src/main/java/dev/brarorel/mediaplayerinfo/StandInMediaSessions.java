// Part of the stand-in host: stands in for the operating system's media-session service behind MediaPlayerInfo.
package dev.brarorel.mediaplayerinfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports the sessions listed in the JSON file named by {@code -Dmediaplayerinfo.sessions}, read anew on every call:
 * {@code [{"owner": "Spotify.exe", "artist": "...", "title": "...", "artwork": "cover.png"}]}, the artwork being a PNG
 * file relative to the JSON file. No property, no file or a file that does not parse: no sessions.
 */
final class StandInMediaSessions implements MediaPlayerInfo {
    @Override
    public List<IMediaSession> getMediaSessions() {
        String file = System.getProperty("mediaplayerinfo.sessions");
        List<IMediaSession> sessions = new ArrayList<>();
        if (file == null || file.isBlank()) return sessions;
        try {
            Path path = Path.of(file);
            for (JsonElement element : JsonParser.parseString(Files.readString(path)).getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                byte[] artwork = new byte[0];
                if (json.has("artwork")) {
                    Path png = path.resolveSibling(json.get("artwork").getAsString());
                    if (Files.isRegularFile(png)) artwork = Files.readAllBytes(png);
                }
                String owner = string(json, "owner");
                MediaInfo media = new MediaInfo(string(json, "title"), string(json, "artist"), artwork);
                sessions.add(new IMediaSession() {
                    @Override public String getOwner() { return owner; }
                    @Override public MediaInfo getMedia() { return media; }
                });
            }
        } catch (Exception e) {
            sessions.clear();
        }
        return sessions;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }
}
