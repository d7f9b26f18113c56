/*
 * Collects the window titles belonging to one process id and searches them for a title naming a
 * music platform. getBrowserTabs walks every top-level window, keeping the titled windows of that
 * process along with the titles of their child windows. detectMusicInTabs returns the first of
 * those titles that splits into artist and track, tagged with a platform by detectPlatform.
 */
package com.vallalor.music;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class BrowserTabDetector {
    
    private BrowserTabDetector() {}
    
    private static final int MAX_TITLE_LENGTH = 1024;
    
    /**
     * Unlike getAllWindows, visibility is not checked, so hidden windows of the process are
     * included. Each matching parent title is added before its children's titles. Exceptions are
     * swallowed and the titles gathered so far are returned.
     */
    public static List<String> getBrowserTabs(int pid) {
        List<String> tabs = new ArrayList<>();
        
        try {
            User32.INSTANCE.EnumWindows((hWnd, data) -> {
                IntByReference windowPid = new IntByReference();
                User32.INSTANCE.GetWindowThreadProcessId(hWnd, windowPid);
                
                if (windowPid.getValue() == pid) {
                    char[] buffer = new char[MAX_TITLE_LENGTH];
                    User32.INSTANCE.GetWindowText(hWnd, buffer, MAX_TITLE_LENGTH);
                    String title = Native.toString(buffer);
                    
                    if (title != null && !title.trim().isEmpty()) {
                        tabs.add(title);
                        // Child windows are only read under parents that have a non-blank title.
                        enumChildWindows(hWnd, tabs);
                    }
                }
                return true;
            }, null);
        } catch (Exception e) {
        }
        
        return tabs;
    }
    
    private static void enumChildWindows(WinDef.HWND parent, List<String> tabs) {
        try {
            // EnumChildWindows also reaches descendants of children, not only direct children;
            // blank titles are skipped.
            User32.INSTANCE.EnumChildWindows(parent, (hWnd, data) -> {
                char[] buffer = new char[MAX_TITLE_LENGTH];
                User32.INSTANCE.GetWindowText(hWnd, buffer, MAX_TITLE_LENGTH);
                String title = Native.toString(buffer);
                
                if (title != null && !title.trim().isEmpty()) {
                    tabs.add(title);
                }
                return true;
            }, null);
        } catch (Exception e) {
        }
    }
    
    public static BrowserMusicDetector.MusicInfo detectMusicInTabs(int browserPid) {
        List<String> tabs = getBrowserTabs(browserPid);
        
        for (String tab : tabs) {
            String tabLower = tab.toLowerCase();
            
            // Yandex is matched only by its Cyrillic name here, not by "yandex".
            if (tabLower.contains("яндекс") || tabLower.contains("soundcloud") || 
                tabLower.contains("youtube") || tabLower.contains("spotify")) {
                
                if (tab.contains(" - ") || tab.contains(" — ")) {
                    // Regex alternation splits on either separator. Example: "Artist — Track —
                    // Яндекс Музыка" gives artist "Artist" and track "Track", and detectPlatform
                    // then returns "yandex_music".
                    String[] parts = tab.split(" - | — ");
                    if (parts.length >= 2) {
                        String artist = parts[0].trim();
                        String title = parts[1].trim();
                        
                        // Skips a first part equal to "главная" in any case and a track containing
                        // "браузер"; the loop then moves to the next title.
                        if (!artist.isEmpty() && !title.isEmpty() && 
                            !artist.equalsIgnoreCase("главная") &&
                            !title.toLowerCase().contains("браузер")) {
                            
                            String platform = detectPlatform(tabLower);
                            return new BrowserMusicDetector.MusicInfo(artist, title, platform);
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Checked in this order, so a title naming two platforms gets the earlier one;
     * detectMusicInTabs only calls this for titles holding one of these words.
     */
    private static String detectPlatform(String tabLower) {
        if (tabLower.contains("яндекс")) return "yandex_music";
        if (tabLower.contains("soundcloud")) return "soundcloud";
        if (tabLower.contains("youtube")) return "youtube";
        if (tabLower.contains("spotify")) return "spotify";
        return "unknown";
    }
}
