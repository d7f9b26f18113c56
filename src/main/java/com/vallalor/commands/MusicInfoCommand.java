/*
 * Builds one multi-section chat message and sends it through the command context. The message
 * lists the music sources the tracker picks up on its own, the sources that need a browser
 * extension, two clickable install links, and the currently detected track. Each section is a
 * styled literal piece appended to a single root component, so the order of the appends is the
 * order the lines appear. Line breaks are embedded at the ends of the literals rather than added
 * as separate pieces. The only live data read is the music tracker singleton.
 */
package com.vallalor.commands;

import com.vallalor.music.MusicTracker;

import java.net.URI;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

/**
 * Shows detailed music tracking support information.
 */
@Environment(EnvType.CLIENT)
public final class MusicInfoCommand implements Command {

    @Override
    public String name() {
        return "musicinfo";
    }

    @Override
    public List<String> aliases() {
        // These are accepted in addition to the name returned by name(), and one of them is
        // written in Cyrillic.
        return List.of("музыка", "music", "musichelp");
    }

    @Override
    public String usage() {
        return ".musicinfo";
    }

    @Override
    public String description() {
        return "Shows music support information.";
    }

    @Override
    public void execute(CommandContext ctx, String arguments) {
        // The root starts as an empty literal with its own formatting, and every later piece is
        // appended to it as a sibling that sets its own formatting.
        class_5250 info = class_2561.method_43470("").method_27692(class_124.field_1080);
        
        // Header
        info.method_10852(class_2561.method_43470("================================================\n")
                .method_27692(class_124.field_1063));
        // Heading pieces pass an array of two formatting values, while plain lines pass a single
        // one.
        info.method_10852(class_2561.method_43470("Music support in Anoma\n")
                .method_27695(new class_124[]{class_124.field_1065, class_124.field_1067}));
        info.method_10852(class_2561.method_43470("================================================\n\n")
                .method_27692(class_124.field_1063));
        
        // Supported by default
        info.method_10852(class_2561.method_43470("Works without extra setup:\n")
                .method_27695(new class_124[]{class_124.field_1060, class_124.field_1067}));
        info.method_10852(class_2561.method_43470("  - Spotify (app and web)\n")
                .method_27692(class_124.field_1068));
        info.method_10852(class_2561.method_43470("  - YouTube Music\n")
                .method_27692(class_124.field_1068));
        info.method_10852(class_2561.method_43470("  - Yandex Music (app)\n")
                .method_27692(class_124.field_1068));
        info.method_10852(class_2561.method_43470("  - Desktop music players\n\n")
                .method_27692(class_124.field_1068));
        
        // Extensions
        info.method_10852(class_2561.method_43470("Requires extension for browser media session:\n")
                .method_27695(new class_124[]{class_124.field_1054, class_124.field_1067}));
        info.method_10852(class_2561.method_43470("  - Yandex Music (browser)\n")
                .method_27692(class_124.field_1068));
        info.method_10852(class_2561.method_43470("  - SoundCloud (browser)\n\n")
                .method_27692(class_124.field_1068));

        info.method_10852(class_2561.method_43470("Install extensions:\n")
                .method_27695(new class_124[]{class_124.field_1075, class_124.field_1067}));

        // The link is a separate component whose style carries a click action that opens a URI, a
        // hover text and one boolean style flag. URI.create throws IllegalArgumentException on a
        // malformed literal, which would abort the whole command before anything is sent.
        class_5250 chromeLink = class_2561.method_43470("  [Chrome/Opera/Edge] ")
                .method_27692(class_124.field_1076)
                .method_10862(class_2583.field_24360
                        .method_10958(new class_2558.class_10608(URI.create("https://chromewebstore.google.com/detail/mediasession-provider/ejiigemgllfgaaandolnapdilkgohkhg")))
                        .method_10949(new class_2568.class_10613(class_2561.method_43470("Open Chrome Web Store").method_27692(class_124.field_1054)))
                        .method_30938(true));
        info.method_10852(chromeLink);
        // The label continues on the same line as the link because the link text ends with a space
        // and no newline.
        info.method_10852(class_2561.method_43470("MediaSession Provider\n")
                .method_27692(class_124.field_1068));

        class_5250 firefoxLink = class_2561.method_43470("  [Firefox] ")
                .method_27692(class_124.field_1076)
                .method_10862(class_2583.field_24360
                        .method_10958(new class_2558.class_10608(URI.create("https://addons.mozilla.org/en-US/firefox/addon/mediasession-provider/")))
                        .method_10949(new class_2568.class_10613(class_2561.method_43470("Open Firefox Add-ons").method_27692(class_124.field_1054)))
                        .method_30938(true));
        info.method_10852(firefoxLink);
        // The doubled newline leaves a blank line before the now-playing section.
        info.method_10852(class_2561.method_43470("MediaSession Provider\n\n")
                .method_27692(class_124.field_1068));
        
        // Current session
        info.method_10852(class_2561.method_43470("Now playing: ")
                .method_27695(new class_124[]{class_124.field_1078, class_124.field_1067}));
        
        // Both the active-session flag and the session reference are checked, so a set flag with a
        // null session still falls through to the no-music line.
        if (MusicTracker.getInstance().haveActiveSession() && MusicTracker.getInstance().getSession() != null) {
            String title = MusicTracker.getInstance().getSession().getMedia().getTitle();
            String artist = MusicTracker.getInstance().getSession().getMedia().getArtist();
            // Artist and title are joined with a dash, so artist A with title B prints as "A - B".
            info.method_10852(class_2561.method_43470(artist + " - " + title + "\n")
                    .method_27692(class_124.field_1068));
        } else {
            info.method_10852(class_2561.method_43470("No music detected\n")
                    .method_27692(class_124.field_1061));
        }
        
        // The closing rule has no trailing newline because nothing is appended after it.
        info.method_10852(class_2561.method_43470("================================================")
                .method_27692(class_124.field_1063));
        
        // The fully assembled component is sent once, as a single info message.
        ctx.sendInfo(info);
    }
}
