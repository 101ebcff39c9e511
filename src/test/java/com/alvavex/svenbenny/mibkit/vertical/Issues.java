/*
 * A JUnit rule that builds an issue in a temporary folder and shows its vertical. write puts
 * v/vertical.xml in place, show hosts a VerticalFragment in HostActivity through an
 * ActivityController and keeps both for later calls, and view looks up views by their string ids.
 * post and select deliver sticky EventBus events and run the main looper so the events are handled
 * at once. Tests that need a second issue call after and then create, which tears down the
 * activity and starts a fresh folder.
 */
package com.alvavex.svenbenny.mibkit.vertical;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.bookmarks.BookmarkStore;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.ViewIdResolver;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.greenrobot.event.EventBus;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: an issue folder with the vertical "v", shown in a FragmentActivity as a reader app
 * does. After each test the activity is destroyed and the sticky events are cleared.
 */
public class Issues extends TemporaryFolder {
    /**
     * Id of the host's FrameLayout. The fragment is added into it and found again by it after a
     * configuration change.
     */
    public static final int CONTAINER = 0x7f0f0001;

    /**
     * Set by show and read by after, and by tests that drive the activity's lifecycle; null until
     * show runs.
     */
    ActivityController<HostActivity> controller;
    VerticalFragment fragment;

    /**
     * A reader app's activity, with a container for the vertical.
     */
    public static class HostActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }
    }

    /**
     * Writes v/vertical.xml, a vertical named "Cover" with the given attributes and body.
     */
    void write(String verticalAttributes, String body) throws IOException {
        File folder = new File(getRoot(), "v");
        folder.mkdirs();
        // The attributes are pasted into the root element as given, so they must already be valid
        // XML attribute text.
        Files.write(new File(folder, "vertical.xml").toPath(), ("<vertical name=\"Cover\" " + verticalAttributes + ">" + body + "</vertical>").getBytes(StandardCharsets.UTF_8));
    }

    VerticalFragment show(BookmarkStore store, boolean bookmarkEnabled, boolean hideIfInvalidOrientation) {
        // Only create runs before the fragment is added. start, resume and visible follow, and the
        // final idle runs any work the fragment posted to the main looper.
        controller = Robolectric.buildActivity(HostActivity.class).create();
        // The fragment is made with 0 and "issue1" as its first and fourth arguments; select and
        // the tests' events address it with the same values.
        fragment = VerticalFragment.newInstance(0, new File(getRoot(), "v").getPath(), store, "issue1", getRoot().getPath(), 0f, "Cover", new IssueSize(1024, 768), false, bookmarkEnabled, "1", hideIfInvalidOrientation);
        controller.get().getSupportFragmentManager().beginTransaction().add(CONTAINER, fragment).commit();
        controller.start().resume().visible();
        shadowOf(getMainLooper()).idle();
        return fragment;
    }

    VerticalFragment show() {
        return show(null, false, false);
    }

    /**
     * The view of a block or media item of the shown vertical.
     */
    <T extends View> T view(String id) {
        // ViewIdResolver turns the XML id into the view's id; findViewById gives null when the
        // activity has no such view.
        return controller.get().findViewById(ViewIdResolver.getViewId(id));
    }

    static void post(Object event) {
        EventBus.getDefault().postSticky(event);
        // Idling runs the main-thread subscribers before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    static void select(int position) {
        VerticalSelectedEvent event = new VerticalSelectedEvent();
        // Position 0 selects the shown fragment. Any other position with the same issue id tells
        // it another vertical was selected, which the media tests use to leave it.
        event.mPosition = position;
        event.mIssueGUID = "issue1";
        post(event);
    }

    @Override
    protected void after() {
        if (controller != null) {
            // Sticky events stay on the default bus after the activity is gone, so they are
            // cleared here or the next show would receive them; super.after then deletes the
            // folder.
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
        super.after();
    }
}
