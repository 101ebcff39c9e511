/*
 * A holder naming the shown vertical by its position and its issue GUID.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * The vertical at mPosition of issue mIssueGUID is now the one shown; every other one is left.
 */
public class VerticalSelectedEvent {
    public int mPosition;
    public String mIssueGUID;
}
