/*
 * A holder of three public fields: the vertical's position, the target block and the toggle
 * action, all set by the sender.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Moves the vertical at mPosition to a block ("$top", "$bottom" or a block id), toggling it when
 * it is openable (mAction "open", "close" or null).
 */
public class ScrollToBlockEvent {
    public int mPosition;
    public String mBlockID;
    public String mAction;
}
