/*
 * Implements MediaPlayerInfo with no sessions at all: getMediaSessions returns
 * Collections.emptyList, an immutable empty list, so callers iterate over nothing.
 */
package dev.brarorel.mediaplayerinfo.impl;

import dev.brarorel.mediaplayerinfo.IMediaSession;
import dev.brarorel.mediaplayerinfo.MediaPlayerInfo;

import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class DummyMediaPlayerInfo implements MediaPlayerInfo {
   @Override
   public List<IMediaSession> getMediaSessions() {
      return Collections.emptyList();
   }
}
