/*
 * Popup animations. The parser upper-cases the attribute, so "zoom" becomes ZOOM.
 */
package com.alvavex.svenbenny.mibkit.model;

public enum PopupAnimation {
    ZOOM, FLIP
}
