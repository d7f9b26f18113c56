/*
 * Maps a media session to a platform id string, or null when none fits. The owner name is checked
 * first for a dedicated Yandex Music, Spotify or SoundCloud app. When the owner looks like a
 * browser, the lowercased track title and artist are searched for platform names instead.
 */
package com.vallalor.music;

import dev.brarorel.mediaplayerinfo.IMediaSession;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MusicPlatformDetector {
    
    private MusicPlatformDetector() {}
    
    /**
     * A null session gives null, and a session without media is judged with an empty title and
     * artist. Example: owner "Spotify.exe" returns "spotify", while owner "chrome.exe" with title
     * "Song - YouTube" returns "youtube".
     */
    public static String detectPlatform(IMediaSession session) {
        if (session == null) return null;
        
        String owner = session.getOwner().toLowerCase();
        String title = "";
        String artist = "";
        
        if (session.getMedia() != null) {
            title = session.getMedia().getTitle().toLowerCase();
            artist = session.getMedia().getArtist().toLowerCase();
        }
        
        // Yandex is tested before isBrowser, which also matches "yandex", so an owner like
        // "yandexmusic.exe" is treated as the app while "yandex browser" drops through to the
        // browser check.
        if (isYandexMusicApp(owner)) {
            return "yandex_music";
        }
        
        if (isSpotifyApp(owner)) {
            return "spotify";
        }
        
        if (isSoundCloudApp(owner)) {
            return "soundcloud";
        }
        
        if (isBrowser(owner)) {
            return detectBrowserPlatform(title, artist);
        }
        
        return null;
    }
    
    private static boolean isYandexMusicApp(String owner) {
        // Excludes owners that also name browser, chrome or chromium.
        return (owner.contains("yandex") || owner.contains("яндекс")) &&
               !owner.contains("browser") && !owner.contains("chrome") && !owner.contains("chromium");
    }
    
    private static boolean isSpotifyApp(String owner) {
        return owner.contains("spotify") && !isBrowser(owner);
    }
    
    private static boolean isSoundCloudApp(String owner) {
        return owner.contains("soundcloud") && !isBrowser(owner);
    }
    
    private static boolean isBrowser(String owner) {
        return owner.contains("chrome") || owner.contains("chromium") || 
               owner.contains("firefox") || owner.contains("opera") ||
               owner.contains("brave") || owner.contains("edge") ||
               owner.contains("yandex") || owner.contains("browser");
    }
    
    /**
     * The first match wins, in the order Yandex Music, SoundCloud, YouTube, Spotify.
     */
    private static String detectBrowserPlatform(String title, String artist) {
        // Joined with a space, so a title ending in "yandex" and an artist starting with "music"
        // together match "yandex music".
        String combined = (title + " " + artist).toLowerCase();
        
        if (isYandexMusic(combined)) {
            return "yandex_music";
        }
        
        if (isSoundCloud(combined, title, artist)) {
            return "soundcloud";
        }
        
        if (isYouTube(combined, title, artist)) {
            return "youtube";
        }
        
        if (isSpotify(combined, title, artist)) {
            return "spotify";
        }
        
        return null;
    }
    
    /**
     * && binds tighter than ||, so this is four alternatives, the last two each needing both words
     * anywhere in the text.
     */
    private static boolean isYandexMusic(String combined) {
        return combined.contains("music.yandex") || 
               combined.contains("yandex music") ||
               combined.contains("yandex") && combined.contains("music") ||
               combined.contains("яндекс") && combined.contains("муз");
    }
    
    private static boolean isSoundCloud(String combined, String title, String artist) {
        return combined.contains("soundcloud") || 
               combined.contains("sound cloud") ||
               title.contains("soundcloud") ||
               artist.contains("soundcloud");
    }
    
    private static boolean isYouTube(String combined, String title, String artist) {
        return combined.contains("youtube") || 
               combined.contains("ютуб") ||
               title.contains("youtube") ||
               artist.contains("youtube");
    }
    
    private static boolean isSpotify(String combined, String title, String artist) {
        return combined.contains("spotify") || 
               title.contains("spotify") ||
               artist.contains("spotify");
    }
}
