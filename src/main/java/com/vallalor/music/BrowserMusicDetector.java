/*
 * Finds a track that is playing in a browser or other window by reading window titles on Windows
 * through JNA. getAllWindows collects each visible top-level window's title with its owning
 * process name, and detectBrowserMusic scans that list in order. For each window it first tries to
 * split the title itself into artist and track for a known platform; for browser processes it then
 * falls back to BrowserTabDetector, which looks at every window of that process. The first match
 * wins and comes back as a MusicInfo with its browser field filled in, and null means nothing
 * matched.
 */
package com.vallalor.music;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class BrowserMusicDetector {
    
    private BrowserMusicDetector() {}
    
    /**
     * Snapshot of one window: its title as read at enumeration time, the owning process's
     * executable file name (or "unknown"), and its process id.
     */
    @Environment(EnvType.CLIENT)
    public static final class WindowInfo {
        public String title;
        public String processName;
        public int processId;
        
        public WindowInfo(String title, String processName, int processId) {
            this.title = title;
            this.processName = processName;
            this.processId = processId;
        }
    }
    
    /**
     * Result of a detection; browser is not set by the constructor and stays null until
     * detectBrowserMusic assigns it.
     */
    @Environment(EnvType.CLIENT)
    public static final class MusicInfo {
        public String artist;
        public String title;
        public String platform;
        public String browser;
        
        public MusicInfo(String artist, String title, String platform) {
            this.artist = artist;
            this.title = title;
            this.platform = platform;
        }
    }
    
    /**
     * Size in chars of the buffers handed to GetWindowText and QueryFullProcessImageName; longer
     * titles or paths are cut to fit.
     */
    private static final int MAX_TITLE_LENGTH = 1024;
    
    /**
     * Never throws: any Exception or LinkageError from the native calls, such as a failure to load
     * the native library, is swallowed, and the windows gathered so far are returned, possibly
     * none.
     */
    public static List<WindowInfo> getAllWindows() {
        List<WindowInfo> windows = new ArrayList<>();
        
        try {
            User32.INSTANCE.EnumWindows((hWnd, data) -> {
                // Hidden windows are skipped, and so are those whose title is empty or only
                // whitespace.
                if (User32.INSTANCE.IsWindowVisible(hWnd)) {
                    char[] buffer = new char[MAX_TITLE_LENGTH];
                    User32.INSTANCE.GetWindowText(hWnd, buffer, MAX_TITLE_LENGTH);
                    // Native.toString stops at the first NUL, so the unused tail of the buffer is
                    // dropped.
                    String title = Native.toString(buffer);
                    
                    if (title != null && !title.trim().isEmpty()) {
                        IntByReference pid = new IntByReference();
                        User32.INSTANCE.GetWindowThreadProcessId(hWnd, pid);
                        
                        String processName = getProcessName(pid.getValue());
                        windows.add(new WindowInfo(title, processName, pid.getValue()));
                    }
                }
                // Returning true keeps EnumWindows going over all remaining top-level windows.
                return true;
            }, null);
        } catch (Exception | LinkageError e) {
        }
        
        return windows;
    }
    
    public static MusicInfo detectBrowserMusic() {
        List<WindowInfo> windows = getAllWindows();
        
        for (WindowInfo window : windows) {
            // getProcessName never returns null, so lowering the name is safe here.
            String processLower = window.processName.toLowerCase();
            String titleLower = window.title.toLowerCase();
            
            // The lowered title picks the platform, while the original keeps artist and track in
            // their real case.
            MusicInfo music = parseMusicFromTitle(titleLower, window.title);
            
            if (music != null) {
                // A window whose title parsed but whose process is not a browser still counts,
                // with browser set to "unknown".
                music.browser = isBrowserProcess(processLower) ? detectBrowser(processLower) : "unknown";
                return music;
            }
            
            // Only reached when the window's own title did not parse; the tab scan looks at every
            // window of the same process id.
            if (isBrowserProcess(processLower)) {
                music = BrowserTabDetector.detectMusicInTabs(window.processId);
                if (music != null) {
                    music.browser = detectBrowser(processLower);
                    return music;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Substring match, so any name containing one of these words counts; "browser" alone accepts
     * names like somebrowser.exe, which detectBrowser then reports as "unknown".
     */
    private static boolean isBrowserProcess(String process) {
        String lower = process.toLowerCase();
        return lower.contains("chrome") ||
               lower.contains("firefox") ||
               lower.contains("opera") ||
               lower.contains("msedge") ||
               lower.contains("edge") ||
               lower.contains("yandex") ||
               lower.contains("brave") ||
               lower.equals("browser.exe") ||
               lower.contains("browser");
    }
    
    /**
     * Order decides ties: "chrome" is tested first, so a name holding both "chrome" and "edge"
     * gives "chrome". Example: "msedge.exe" gives "edge" and "browser.exe" gives "yandex".
     */
    private static String detectBrowser(String process) {
        String lower = process.toLowerCase();
        if (lower.contains("chrome")) return "chrome";
        if (lower.contains("firefox")) return "firefox";
        if (lower.contains("opera")) return "opera";
        if (lower.contains("msedge") || lower.contains("edge")) return "edge";
        if (lower.contains("yandex") || lower.equals("browser.exe")) return "yandex";
        if (lower.contains("brave")) return "brave";
        return "unknown";
    }
    
    /**
     * Platforms are tried in a fixed order: Yandex, SoundCloud, YouTube, Spotify. A Yandex title
     * that fails both separators falls through to the later checks, while a SoundCloud title
     * returns the SoundCloud result even when that result is null.
     */
    private static MusicInfo parseMusicFromTitle(String titleLower, String originalTitle) {
        // Yandex needs both a Yandex word and a music word in the title before it is parsed.
        if (titleLower.contains("яндекс") || titleLower.contains("yandex")) {
            if (titleLower.contains("муз") || titleLower.contains("music")) {
                MusicInfo music = parseMusicPattern(originalTitle, " - ", "yandex_music");
                if (music != null) return music;
                
                // Tried second with an em dash, for titles that use it instead of a hyphen.
                music = parseMusicPattern(originalTitle, " — ", "yandex_music");
                if (music != null) return music;
            }
        }
        
        if (titleLower.contains("soundcloud")) {
            return parseSoundCloudTitle(originalTitle);
        }
        
        if (titleLower.contains("youtube")) {
            MusicInfo music = parseMusicPattern(originalTitle, " - ", "youtube");
            if (music != null) return music;
            
            music = parseMusicPattern(originalTitle, " — ", "youtube");
            if (music != null) return music;
        }
        
        if (titleLower.contains("spotify")) {
            MusicInfo music = parseMusicPattern(originalTitle, " - ", "spotify");
            if (music != null) return music;
            
            music = parseMusicPattern(originalTitle, " — ", "spotify");
            if (music != null) return music;
        }
        
        return null;
    }
    
    /**
     * String.split takes a regex, but both separators used are plain text with no special
     * characters. Example: "Artist - Song - YouTube" splits into three parts, giving artist
     * "Artist" and track "Song"; anything after the second part is dropped.
     */
    private static MusicInfo parseMusicPattern(String title, String separator, String platform) {
        String[] parts = title.split(separator);
        if (parts.length >= 2) {
            String artist = parts[0].trim();
            String trackTitle = parts[1].trim();
            
            if (parts.length > 2) {
                trackTitle = parts[1].trim();
            }
            
            // Rejects a blank artist or track, and any track part containing "браузер".
            if (!artist.isEmpty() && !trackTitle.isEmpty() && 
                !trackTitle.toLowerCase().contains("браузер")) {
                return new MusicInfo(artist, trackTitle, platform);
            }
        }
        return null;
    }
    
    /**
     * Example: "Song by Artist | Listen" finds " by " at index 4, giving track "Song" and artist
     * "Artist" once the text from " | " on is cut. A title starting with " by " (index 0) or
     * lacking it returns null.
     */
    private static MusicInfo parseSoundCloudTitle(String title) {
        int byIndex = title.toLowerCase().indexOf(" by ");
        if (byIndex > 0) {
            String trackTitle = title.substring(0, byIndex).trim();
            String artist = title.substring(byIndex + 4).trim();
            
            int pipeIndex = artist.indexOf(" | ");
            if (pipeIndex > 0) {
                artist = artist.substring(0, pipeIndex).trim();
            }
            
            return new MusicInfo(artist, trackTitle, "soundcloud");
        }
        return null;
    }
    
    /**
     * Always returns a file name or "unknown", never null. The ProcessHandle command path is tried
     * first; the Win32 image-name query is the fallback when that is empty or the process is gone.
     */
    private static String getProcessName(int pid) {
        try {
            ProcessHandle handle = ProcessHandle.of(pid).orElse(null);
            if (handle != null && handle.info().command().isPresent()) {
                String path = handle.info().command().get();
                // Takes the later of the last slash and backslash; with neither, lastSlash is -1
                // and the whole string is kept. Example: C:\Apps\chrome.exe gives chrome.exe.
                int lastSlash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
                return path.substring(lastSlash + 1);
            }
            
            // Fallback: open the process with the access rights noted below and ask for its full
            // image path.
            Kernel32 kernel32 = Kernel32.INSTANCE;
            // PROCESS_QUERY_INFORMATION | PROCESS_VM_READ
            WinNT.HANDLE process = kernel32.OpenProcess(
                0x0410,
                false,
                pid
            );
            
            if (process == null) {
                return "unknown";
            }
            
            try {
                char[] buffer = new char[MAX_TITLE_LENGTH];
                // Holds the buffer capacity going in; the call writes the path into buffer.
                IntByReference size = new IntByReference(buffer.length);
                
                // Flag 0 asks for the path in Win32 form, with drive letter and backslashes.
                if (kernel32.QueryFullProcessImageName(process, 0, buffer, size)) {
                    String fullPath = Native.toString(buffer);
                    int lastSlash = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
                    return fullPath.substring(lastSlash + 1);
                }
                return "unknown";
            } finally {
                // Runs on both the success and failure returns, so the handle opened above is
                // closed either way.
                kernel32.CloseHandle(process);
            }
        } catch (Exception e) {
            return "unknown";
        }
    }
}
