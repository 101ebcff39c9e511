/*
 * Holds a playing flag for one VerticalFragment's media, kept together with the fragment it
 * belongs to.
 */
package com.alvavex.svenbenny.mibkit.vertical;

/**
 * Whether a media block of the fragment played when its slide was left.
 */
public class MediaPlaybackState {
    final VerticalFragment fragment;
    public boolean playing;

    public MediaPlaybackState(VerticalFragment fragment) {
        this.fragment = fragment;
    }
}
