/*
 * A holder with one public field, mPosition, which the sender fills in.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A double tap on the vertical at mPosition.
 */
public class DoubleTapEvent {
    public int mPosition;
}
