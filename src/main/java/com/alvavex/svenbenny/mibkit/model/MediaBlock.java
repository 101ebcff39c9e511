/*
 * A media item of a block: its source, its kind and its playback flags, as VerticalParser reads
 * them.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.net.Uri;

public class MediaBlock extends AbstractBlockItem {
    public static final int ONCE_PER_ISSUE = 2;
    public static final int ONCE_PER_VERTICAL = 3;

    /**
     * VerticalParser sets mediaId to the same value as id.
     */
    public String id;
    public String mediaId;
    public BlockType type;
    /**
     * An http(s) url, or the file uri of a file of the issue.
     */
    public String src;
    /**
     * 0: no autoplay, 1: always, else ONCE_PER_ISSUE or ONCE_PER_VERTICAL.
     */
    public int autoplay;
    public boolean loop;
    public boolean playlist;
    public boolean persistent;
    public boolean stopOnToggle;

    public Uri getUri() {
        // Parsed afresh on each call. For a source from VerticalParser.path, the result is either
        // the http(s) url or a file uri inside the issue folder.
        return Uri.parse(src);
    }
}
