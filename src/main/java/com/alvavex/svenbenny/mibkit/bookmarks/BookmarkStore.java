/*
 * Keeps one SharedPreferences entry per bookmarked vertical. Adding, removing and checking all
 * build the same key, so a vertical counts as bookmarked exactly while its key is present.
 */
package com.alvavex.svenbenny.mibkit.bookmarks;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The bookmarked verticals, kept in SharedPreferences under "issueGuid/verticalName" with their
 * titles.
 */
public class BookmarkStore {
    private final SharedPreferences preferences;

    public BookmarkStore(Context context) {
        preferences = context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    }

    public void addBookmark(String issueGuid, String verticalName, String title) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // isBookmarked sees the change right away. Adding an existing bookmark again replaces its
        // title.
        preferences.edit().putString(issueGuid + "/" + verticalName, title).apply();
    }

    public void removeBookmark(String issueGuid, String verticalName) {
        preferences.edit().remove(issueGuid + "/" + verticalName).apply();
    }

    public boolean isBookmarked(String issueGuid, String verticalName) {
        return preferences.contains(issueGuid + "/" + verticalName);
    }
}
