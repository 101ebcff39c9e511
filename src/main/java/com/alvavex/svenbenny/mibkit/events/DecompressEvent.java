/*
 * Reports extraction of the MIB at mMIBPath into mDecompressPath. mProgress counts entries against
 * mNumOfEntries, and result is read once isDone is set.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Progress of one MIB extraction: a start event, one progress event per entry, then a done event.
 */
public class DecompressEvent {
    public boolean isStarted;
    public boolean isDone;
    public boolean result;
    public int mNumOfEntries;
    public int mProgress;
    public String mMIBPath;
    public String mDecompressPath;
}
