package com.alvavex.svenbenny.mibkit.vertical;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.bookmarks.BookmarkStore;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Test helper: writes a vertical into an issue folder and shows it in a FragmentActivity, as a
 * reader app does.
 */
final class Issues {
    static final int CONTAINER = 0x7f0f0001;

    final File issueFolder;
    ActivityController<FragmentActivity> controller;
    VerticalFragment fragment;

    Issues(File issueFolder) {
        this.issueFolder = issueFolder;
    }

    /**
     * Writes vertical.xml of the vertical "v" with the given body (deck and tower elements).
     */
    File write(String verticalAttributes, String body) throws IOException {
        File folder = new File(issueFolder, "v");
        folder.mkdirs();
        Files.write(new File(folder, "vertical.xml").toPath(), ("<vertical name=\"Cover\" " + verticalAttributes + ">" + body + "</vertical>").getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    VerticalFragment show(int position, BookmarkStore store, boolean bookmarkEnabled, boolean hideIfInvalidOrientation) {
        controller = Robolectric.buildActivity(FragmentActivity.class).create();
        FrameLayout container = new FrameLayout(controller.get());
        container.setId(CONTAINER);
        controller.get().setContentView(container);
        fragment = VerticalFragment.newInstance(position, new File(issueFolder, "v").getPath(), store, "issue1", issueFolder.getPath(), 0f, "Cover", new IssueSize(1024, 768), false, bookmarkEnabled, "1", hideIfInvalidOrientation);
        controller.get().getSupportFragmentManager().beginTransaction().add(CONTAINER, fragment).commit();
        controller.start().resume().visible();
        shadowOf(getMainLooper()).idle();
        return fragment;
    }

    VerticalFragment show() {
        return show(0, null, false, false);
    }

    static void select(int position) {
        VerticalSelectedEvent event = new VerticalSelectedEvent();
        event.mPosition = position;
        event.mIssueGUID = "issue1";
        EventBus.getDefault().postSticky(event);
        shadowOf(getMainLooper()).idle();
    }
}
