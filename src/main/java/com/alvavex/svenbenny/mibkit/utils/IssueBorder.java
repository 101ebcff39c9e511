/*
 * Computes both margins once, in the constructor, from the display size and the issue size.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.DisplayMetrics;

/**
 * The margins that centre the issue on the display: top above it and side left and right of it.
 */
public class IssueBorder {
    public final int top;
    public final int side;

    public IssueBorder(DisplayMetrics metrics, int orientation, int issueHeight, int issueWidth) {
        // For example, a 1280 px high display and a 1024 px high issue give (1280 - 1024) / 2 =
        // 128. An issue larger than the display gives 0, never a negative margin.
        top = Math.max(0, (metrics.heightPixels - issueHeight) / 2);
        side = Math.max(0, (metrics.widthPixels - issueWidth) / 2);
    }
}
