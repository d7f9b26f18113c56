// Part of the stand-in host: stands in for the media-session library's media type (what a session is playing).
package dev.brarorel.mediaplayerinfo;

public class MediaInfo {
    private final String title;
    private final String artist;
    private final byte[] artworkPng;

    public MediaInfo(String title, String artist, byte[] artworkPng) {
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.artworkPng = artworkPng == null ? new byte[0] : artworkPng;
    }

    public String getTitle() { return title; }
    public String getArtist() { return artist; }
    /** The artwork as PNG bytes; empty when the player gives none. */
    public byte[] getArtworkPng() { return artworkPng; }
}
