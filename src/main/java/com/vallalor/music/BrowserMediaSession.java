package com.vallalor.music;

import dev.brarorel.mediaplayerinfo.IMediaSession;
import dev.brarorel.mediaplayerinfo.MediaInfo;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A session made up from a browser window's title when the browser reports no media session itself.
 */
@Environment(EnvType.CLIENT)
public final class BrowserMediaSession implements IMediaSession {
    private final String owner;
    private final MediaInfo media;

    public BrowserMediaSession(String artist, String title, String owner) {
        this.owner = owner;
        this.media = new MediaInfo(title, artist, new byte[0]);
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public MediaInfo getMedia() {
        return media;
    }
}
