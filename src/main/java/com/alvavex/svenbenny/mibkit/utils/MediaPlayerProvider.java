/*
 * Declares one factory method through which callers obtain an AudioPlayer.
 */
package com.alvavex.svenbenny.mibkit.utils;

public interface MediaPlayerProvider {
    AudioPlayer createPlayer();
}
