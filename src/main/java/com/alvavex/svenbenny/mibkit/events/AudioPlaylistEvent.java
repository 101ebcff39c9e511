/*
 * A holder for a track uri, an action and a loop flag, for the host's playlist player.
 */
package com.alvavex.svenbenny.mibkit.events;

import android.net.Uri;

/**
 * Asks the host's playlist player to play, pause or stop a track (mAction null toggles).
 */
public class AudioPlaylistEvent {
    public Uri mUri;
    public String mAction;
    public boolean mLoop;
}
