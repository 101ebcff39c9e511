/*
 * Whether a clickable area is shown. The parser picks Visible only for visibility="visible" and
 * Hidden otherwise.
 */
package com.alvavex.svenbenny.mibkit.model;

public enum VisibilityMode {
    Visible, Hidden
}
