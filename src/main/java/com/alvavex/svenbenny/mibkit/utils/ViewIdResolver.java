/*
 * Static helpers for view layout: a process-wide map from string names to generated view ids, and
 * the scale at which an issue fits the screen.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.DisplayMetrics;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public final class ViewIdResolver {
    /**
     * Only getViewId touches this map, and it is synchronized, so callers on different threads
     * share one mapping.
     */
    private static final Map<String, Integer> ids = new HashMap<>();

    /**
     * The same view id for the same string, for as long as the process lives.
     */
    public static synchronized int getViewId(String name) {
        Integer id = ids.get(name);
        if (id == null) {
            id = View.generateViewId();
            ids.put(name, id);
        }
        return id;
    }

    /**
     * The largest scale at which the whole issue fits the display.
     */
    public static float calculateScale(DisplayMetrics metrics, IssueSize size) {
        // Example: a 768 by 1024 display and a 1024 by 768 issue give min(0.75, 1.333) = 0.75, so
        // the width limits the scale.
        return Math.min((float) metrics.widthPixels / size.width, (float) metrics.heightPixels / size.height);
    }
}
