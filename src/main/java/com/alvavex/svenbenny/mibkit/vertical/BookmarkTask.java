/*
 * Reads the issue guid and vertical name when the task is built, on the calling thread, then
 * queries the fragment's static bookmark store on a worker thread and sets the icon's selected
 * state on the main thread.
 */
package com.alvavex.svenbenny.mibkit.vertical;

import android.os.AsyncTask;

/**
 * Asks the bookmark store, off the main thread, whether the fragment's vertical is bookmarked, and
 * selects its bookmark icon when it is.
 */
public class BookmarkTask extends AsyncTask<String, Void, Boolean> {
    private final VerticalFragment fragment;
    private final String issueGuid;
    private final String verticalName;

    public BookmarkTask(VerticalFragment fragment) {
        this.fragment = fragment;
        // The fragment's arguments must carry issueGuid, and its vertical must already be loaded,
        // or reading its name throws.
        issueGuid = fragment.getArguments().getString("issueGuid");
        verticalName = fragment.vertical.name;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Runs on the worker thread; the params passed to execute are not read.
        return VerticalFragment.bookmarks.isBookmarked(issueGuid, verticalName);
    }

    @Override
    protected void onPostExecute(Boolean bookmarked) {
        fragment.bookmarkIcon.setSelected(bookmarked);
    }
}
