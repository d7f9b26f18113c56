// Part of the stand-in host: stands in for the media-session library's IMediaSession (one player's session).
package dev.brarorel.mediaplayerinfo;

public interface IMediaSession {
    /** The player's process, e.g. "Spotify.exe". */
    String getOwner();

    MediaInfo getMedia();
}
