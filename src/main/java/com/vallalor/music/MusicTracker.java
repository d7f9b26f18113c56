/*
 * Keeps the current track, its lyrics, its artwork texture and the artwork's average color up to
 * date on a background daemon thread that polls every 100 ms. Each poll picks a session by
 * priority and hands it to setSession: a desktop music player first, then a browser media session
 * whose title or artist points to a music site, then a track parsed from window titles by
 * BrowserMusicDetector. The tracker thread writes the volatile session, lyrics and mediaColor
 * fields and the two hash-keyed caches, while getSession, getLyrics, getImage and getMediaColor
 * read them for other callers. Texture registration and release are queued onto the class_310
 * executor rather than done on the tracker thread.
 */
package com.vallalor.music;

import dev.brarorel.mediaplayerinfo.IMediaSession;
import dev.brarorel.mediaplayerinfo.MediaPlayerInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class MusicTracker {
    /**
     * Created eagerly, so the polling thread starts when the class is first initialized; as a
     * daemon it does not keep the JVM alive.
     */
    private static final MusicTracker INSTANCE = new MusicTracker();
    private static final Random RANDOM = new Random();
    private final Thread thread;
    // No music placeholder image
    private static final class_2960 NO_IMAGE = class_2960.method_60655("anomatweaks", "icons/music/no_image.png");
    
    /**
     * Both caches are keyed by Arrays.hashCode of the artwork PNG bytes and are cleared whenever a
     * new image is processed, so each holds at most one entry.
     */
    private final Map<Integer, class_2960> textureCache = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> colorCache = new ConcurrentHashMap<>();
    private volatile IMediaSession session;
    private volatile String lyrics = "";
    private volatile String lastTrack = "";
    /**
     * -1 means no color: no artwork, all pixels fully transparent, or nothing computed yet.
     */
    private volatile int mediaColor = -1;
    /**
     * Time in ms when sessions were first found missing; -1 while a session is set. It is only set
     * when still -1, so it keeps the start of the gap.
     */
    private volatile long noSessionStartTime = -1;

    private MusicTracker() {
        this.thread = new Thread(this::runLoop, "anoma-music-tracker");
        this.thread.setDaemon(true);
        this.thread.start();
    }
    
    public static MusicTracker getInstance() {
        return INSTANCE;
    }
    
    private void runLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Sleeps before each poll, so the first check comes 100 ms after start.
                Thread.sleep(100L);
                this.onScheduleTask();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the while condition ends the loop; any other
                // Throwable is dropped and polling continues.
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
            }
        }
    }


    private void onScheduleTask() {
        try {
            List<IMediaSession> sessions = MediaPlayerInfo.INSTANCE.getMediaSessions();
            
            // Desktop players win over browsers; within each pass the first session in
            // getMediaSessions order is taken.
            IMediaSession desktopApp = sessions.stream()
                .filter(this::hasValidMedia)
                .filter(s -> isMusicApp(s.getOwner()))
                .findFirst()
                .orElse(null);
            
            if (desktopApp != null) {
                setSession(desktopApp);
                return;
            }
            
            IMediaSession browserMusic = sessions.stream()
                .filter(this::hasValidMedia)
                .filter(s -> isBrowser(s.getOwner()))
                .filter(s -> isMusicSite(s.getMedia().getTitle(), s.getMedia().getArtist()))
                .findFirst()
                .orElse(null);
            
            if (browserMusic != null) {
                setSession(browserMusic);
                return;
            }
            
            BrowserMusicDetector.MusicInfo musicInfo = BrowserMusicDetector.detectBrowserMusic();
            
            if (musicInfo != null) {
                // The browser name plus ".exe" becomes the owner, e.g. "chrome.exe", so
                // owner-based checks such as isBrowser match it.
                IMediaSession browserSession = new BrowserMediaSession(
                    musicInfo.artist, 
                    musicInfo.title, 
                    musicInfo.browser + ".exe"
                );
                setSession(browserSession);
                return;
            }
            
            // Nothing found: the session clears, while lyrics, lastTrack and mediaColor keep their
            // last values.
            this.session = null;
            if (noSessionStartTime == -1) {
                noSessionStartTime = System.currentTimeMillis();
            }
        } catch (Throwable t) {
        }
    }
    
    /**
     * Runs on every poll that finds a session, even an unchanged one; updateLyrics and
     * ensureArtwork return early when the track or image is the same.
     */
    private void setSession(IMediaSession newSession) {
        this.session = newSession;
        this.noSessionStartTime = -1;
        updateLyrics(newSession.getMedia().getArtist(), newSession.getMedia().getTitle());
        ensureArtwork(newSession);
    }

    private boolean hasValidMedia(IMediaSession session) {
        // Requires media with a non-empty artist and title.
        return session != null && session.getMedia() != null &&
               !session.getMedia().getArtist().isEmpty() &&
               !session.getMedia().getTitle().isEmpty();
    }
    
    private boolean isMusicApp(String owner) {
        // Null owners count as empty and match nothing; "music" alone is enough, so any owner
        // containing it is treated as a player.
        String lower = owner == null ? "" : owner.toLowerCase();
        return lower.contains("spotify") || lower.contains("music") || lower.contains("яндекс") 
            || lower.contains("aimp") || lower.contains("foobar") || lower.contains("winamp")
            || lower.contains("vlc");
    }
    
    private boolean isBrowser(String owner) {
        String lower = owner == null ? "" : owner.toLowerCase();
        return lower.contains("chrome") || lower.contains("firefox") || lower.contains("edge")
            || lower.contains("opera") || lower.contains("yandex") || lower.contains("browser")
            || lower.contains("brave");
    }
    
    private boolean isMusicSite(String title, String artist) {
        String combined = (title + " " + artist).toLowerCase();
        // Exclusion words are checked first, so a title like "Music forum" is rejected even though
        // it contains "music".
        if (combined.contains("forum") || combined.contains("game.") || combined.contains(".biz")) {
            return false;
        }
        return combined.contains("soundcloud") || combined.contains("youtube music") 
            || combined.contains("spotify") || combined.contains("music")
            || combined.contains("яндекс");
    }

    private void updateLyrics(String artist, String title) {
        // Tracks are identified by "artist - title"; a repeat of the same pair skips the fetch.
        String trackId = artist + " - " + title;
        if (!trackId.equals(this.lastTrack)) {
            this.lastTrack = trackId;
            // Cleared before fetching, so while the fetch runs readers see an empty string rather
            // than the previous track's lyrics; the fetch runs on the tracker thread, and the next
            // poll waits for it.
            this.lyrics = "";
            
            String fetchedLyrics = LyricsFetcher.fetchFromGenius(artist, title);
            // A null result leaves lyrics empty; lastTrack is already set, so the same track is
            // not fetched again.
            if (fetchedLyrics != null) {
                this.lyrics = fetchedLyrics;
            }
        }
    }
    
    private void ensureArtwork(IMediaSession s) {
        try {
            if (s == null || s.getMedia() == null) {
                return;
            }
            
            var png = s.getMedia().getArtworkPng();

            // Missing artwork resets the color to -1 but leaves the cached texture in place.
            if (png == null || png.length == 0) {
                mediaColor = -1;
                return;
            }

            // Image identity is a content hash, so identical bytes on a later poll hit the caches;
            // getImage recomputes the same hash to find the texture.
            int imageHash = Arrays.hashCode(png);
            
            // A cache hit restores the color and stops before any texture work, reusing the
            // texture cached with it.
            Integer cachedColor = colorCache.get(imageHash);
            if (cachedColor != null) {
                mediaColor = cachedColor;
                return;
            }
            
            class_2960 id = textureCache.get(imageHash);
            if (id != null) {
                return;
            }

            // Builds the image from the PNG bytes; a failure throws and is swallowed by the catch
            // at the end, leaving the color and caches untouched.
            class_1011 originalImage = class_1011.method_49277(png);
            class_1011 finalImage = originalImage;
            
            // Spotify is judged from the session owner, not from any platform string.
            boolean isSpotify = s.getOwner() != null && 
                               s.getOwner().toLowerCase().contains("spotify");
            
            // Crop the sides and bottom of Spotify artwork
            if (isSpotify) {
                int fullWidth = originalImage.method_4307();
                int fullHeight = originalImage.method_4323();
                
                final int sideCropPercent = 11;
                final int bottomCropPercent = 22;
                
                // Example: a 640 by 640 image loses 70 pixels on each side (640 × 0.11 = 70.4,
                // truncated) and 140 at the bottom (640 × 0.22 = 140.8), leaving 500 by 500.
                int cropLeft = (int)(fullWidth * ((double)sideCropPercent / 100));
                int cropRight = (int)(fullWidth * ((double)sideCropPercent / 100));
                int cropBottom = (int)(fullHeight * ((double)bottomCropPercent / 100));
                
                int newWidth = fullWidth - cropLeft - cropRight;
                int newHeight = fullHeight - cropBottom;
                
                // If the crop would leave nothing, the uncropped image is used.
                if (newWidth > 0 && newHeight > 0) {
                    class_1011 croppedImage = new class_1011(originalImage.method_4318(), newWidth, newHeight, false);
                    
                    for (int y = 0; y < newHeight; y++) {
                        for (int x = 0; x < newWidth; x++) {
                            // Reading starts at x + cropLeft and y = 0, so the top rows are kept
                            // and only the bottom band is removed.
                            int argb = originalImage.method_61940(x + cropLeft, y);
                            croppedImage.method_61941(x, y, argb);
                        }
                    }
                    
                    // The source is closed once copied; from here on only finalImage is used.
                    originalImage.close();
                    finalImage = croppedImage;
                }
            }
            
            // A step of 1 samples every pixel.
            int averageColor = getAverageColor(finalImage, 1);

            this.mediaColor = averageColor;
            // Old texture ids are copied before the clear so they can still be released on the
            // client thread.
            List<class_2960> oldTextures = List.copyOf(textureCache.values());
            textureCache.clear();
            colorCache.clear();
            colorCache.put(imageHash, averageColor);


            // Each new image gets a fresh random path under temp/, so it registers under its own
            // id.
            class_2960 textureId = class_2960.method_60655("anomatweaks", "temp/" + randomString());

            class_310 mc = class_310.method_1551();
            if (mc != null) {
                class_1011 finalImageForTexture = finalImage;
                // Release of the old textures and registration of the new one are queued together
                // as one task on the client executor.
                mc.execute(() -> {
                    for (class_2960 oldTexture : oldTextures) {
                        mc.method_1531().method_4615(oldTexture);
                    }
                    mc.method_1531().method_4616(textureId, new class_1043(() -> "anoma-music-art", finalImageForTexture));
                });

                // The id is cached as soon as the task is queued, before the queued registration
                // has necessarily run.
                textureCache.put(imageHash, textureId);
            } else {
                // With no class_310 instance the image is closed and no texture is cached, though
                // the color has already been set.
                finalImage.close();
            }

        } catch (IOException ignored) {
        } catch (Throwable ignored) {
        }
    }
        
    /**
     * Hex of a random long, up to 16 lowercase digits with no leading zeros; a negative value
     * gives all 16.
     */
    private String randomString() {
        long value = RANDOM.nextLong();
        return Long.toHexString(value);
    }
    
    /**
     * Averages each ARGB channel over the sampled pixels, stepping blurSize in both directions and
     * skipping fully transparent pixels. Example: pixels 0xFF102030 and 0xFF304050 average to
     * 0xFF203040.
     */
    private int getAverageColor(class_1011 image, int blurSize) {
        int width = image.method_4307();
        int height = image.method_4323();
        
        long totalA = 0;
        long totalR = 0;
        long totalG = 0;
        long totalB = 0;
        int count = 0;
        
        for (int y = 0; y < height; y += blurSize) {
            for (int x = 0; x < width; x += blurSize) {
                int argb = image.method_61940(x, y);
                int a = (argb >>> 24) & 0xFF;
                
                if (a == 0) continue;
                
                totalA += a;
                totalR += (argb >>> 16) & 0xFF;
                totalG += (argb >>> 8) & 0xFF;
                totalB += argb & 0xFF;
                count++;
            }
        }
        
        // An empty or fully transparent image gives -1, the same value mediaColor uses for no
        // color.
        if (count == 0) return -1;
        
        int avgA = (int)(totalA / count);
        int avgR = (int)(totalR / count);
        int avgG = (int)(totalG / count);
        int avgB = (int)(totalB / count);
        
        // Each average is at most 255, so the channels fit back into their own bytes without
        // overlap.
        return (avgA << 24) | (avgR << 16) | (avgG << 8) | avgB;
    }

    public IMediaSession getSession() {
        return this.session;
    }

    public boolean haveActiveSession() {
        return this.session != null;
    }

    public String getLyrics() {
        return lyrics != null ? lyrics : "";
    }

    public class_2960 getImage() {
        // Read once into a local so the later checks and the lookup use one session even if the
        // tracker replaces it meanwhile.
        IMediaSession currentSession = this.session;
        if (currentSession == null || currentSession.getMedia() == null) {
            return NO_IMAGE;
        }

        byte[] artworkPng = currentSession.getMedia().getArtworkPng();
        if (artworkPng == null || artworkPng.length == 0) {
            return NO_IMAGE;
        }

        // Recomputes the hash of the current artwork; only the most recently processed image is
        // cached, so any other image, or one whose texture was never cached, gives NO_IMAGE.
        int imageHash = Arrays.hashCode(artworkPng);
        class_2960 textureId = textureCache.get(imageHash);
        return textureId != null ? textureId : NO_IMAGE;
    }

    /**
     * -1 when no color is known, as set by ensureArtwork or returned by getAverageColor.
     */
    public int getMediaColor() {
        return this.mediaColor;
    }

}
