/*
 * The kinds a media item can be; only INLINE gets a view inside its block.
 */
package com.alvavex.svenbenny.mibkit.model;

public enum BlockType {
    INLINE, FULLSCREEN, POPUP, AUDIO, SOUNDEFFECT
}
