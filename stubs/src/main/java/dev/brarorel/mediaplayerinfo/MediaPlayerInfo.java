// Part of the stand-in host: stands in for the media-session library's MediaPlayerInfo (the operating system's media sessions).
package dev.brarorel.mediaplayerinfo;

import java.util.List;

public interface MediaPlayerInfo {
    /** The sessions come from the JSON file named by the system property {@code mediaplayerinfo.sessions}. */
    MediaPlayerInfo INSTANCE = new StandInMediaSessions();

    List<IMediaSession> getMediaSessions();
}
