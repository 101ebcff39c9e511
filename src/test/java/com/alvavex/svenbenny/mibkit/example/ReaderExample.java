/*
 * Runs the kit as a reader app would, inside a Robolectric test: it subscribes to the kit's events
 * on the default EventBus, extracts the MIB file named by the mib system property and waits for
 * the done event. It then puts a VerticalFragment for each folder holding a vertical.xml into the
 * host activity, posts a sticky VerticalSelectedEvent, steps the deck through its slides, and
 * prints the slides, the tower, any playing media and any started activities. The main looper is
 * idled after each step so the work the kit posted runs before the next read.
 */
package com.alvavex.svenbenny.mibkit.example;

import android.content.Intent;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.bookmarks.BookmarkStore;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.utils.DecompressScheduler;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.vertical.Issues;
import com.alvavex.svenbenny.mibkit.vertical.VerticalFragment;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a reader app does with the kit: extracts a MIB file, then shows and selects each vertical
 * of the issue in turn, printing what the kit did. Run it with
 * mvn test -Dtest=ReaderExample -Dmib=target/sample.mib
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
public class ReaderExample {
    /**
     * onEvent may run on the scheduler's worker thread, so a blocking queue hands done events over
     * to read().
     */
    private final LinkedBlockingQueue<DecompressEvent> done = new LinkedBlockingQueue<>();

    public void onEvent(DecompressEvent event) {
        // Only done events are queued; start events are printed and progress events dropped.
        if (event.isDone) {
            done.add(event);
        } else if (event.isStarted) {
            System.out.println("extracting " + event.mNumOfEntries + " entries of " + event.mMIBPath);
        }
    }

    public void onEvent(AnalyticsEvent event) {
        System.out.println("  analytics: " + event.mEventDescription + " " + event.mParameters);
    }

    public void onEvent(AudioPlaylistEvent event) {
        System.out.println("  playlist: " + event.mAction + " " + event.mUri);
    }

    @Test
    public void read() throws Exception {
        // Registered before enqueue so neither the start nor the done event is missed.
        EventBus.getDefault().register(this);
        // Robolectric plays no real media: every source plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The second argument is the preparation delay, so every source is ready at once.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        // -Dmib must be set; without it System.getProperty returns null and the File constructor
        // throws.
        File mib = new File(System.getProperty("mib")).getAbsoluteFile();
        // A null output folder extracts beside the MIB under its name, and false keeps the MIB
        // file afterwards.
        new DecompressScheduler(RuntimeEnvironment.getApplication()).enqueue(mib.getPath(), null, false);
        // Waits up to 60 seconds; poll returns null when no done event came by then.
        DecompressEvent event = done.poll(60, TimeUnit.SECONDS);
        System.out.println("extracted into " + event.mDecompressPath + ": " + event.result);
        if (!event.result) {
            return;
        }

        File issue = new File(event.mDecompressPath);
        Issues.HostActivity activity = Robolectric.buildActivity(Issues.HostActivity.class).setup().get();
        BookmarkStore bookmarks = new BookmarkStore(activity);
        // Only folders with a vertical.xml count as verticals; sorting by path fixes their
        // positions.
        File[] folders = issue.listFiles(new FileFilter() {
            @Override
            public boolean accept(File folder) {
                return new File(folder, "vertical.xml").exists();
            }
        });
        Arrays.sort(folders);
        for (int position = 0; position < folders.length; position++) {
            System.out.println("vertical " + position + ": " + folders[position].getName());
            // The issue folder's name serves as the issue guid, the same one the selected event
            // carries below.
            VerticalFragment fragment = VerticalFragment.newInstance(position, folders[position].getPath(), bookmarks, issue.getName(),
                    issue.getPath(), 0f, folders[position].getName(), new IssueSize(1024, 768), false, true, "1");
            // Replacing the container removes the previous vertical's fragment, so one vertical is
            // shown at a time.
            activity.getSupportFragmentManager().beginTransaction().replace(Issues.CONTAINER, fragment).commit();
            // Runs the queued commit and the fragment's view creation before the selection is
            // posted.
            shadowOf(getMainLooper()).idle();
            VerticalSelectedEvent selected = new VerticalSelectedEvent();
            selected.mPosition = position;
            selected.mIssueGUID = issue.getName();
            // Sticky, so a subscriber that registers after the post still gets it.
            EventBus.getDefault().postSticky(selected);
            shadowOf(getMainLooper()).idle();

            DeckViewPager deck = activity.findViewById(R.id.deckViewPager);
            for (int slide = 0; slide < deck.getCount(); slide++) {
                // Idling after each page change lets the kit react to the new slide before it is
                // printed.
                deck.setCurrentItem(slide);
                shadowOf(getMainLooper()).idle();
                System.out.println("  slide " + deck.getCurrentSlide().id + " with " + deck.getCurrentSlide().blocks.size() + " blocks");
            }
            if (fragment.vertical.getTower() != null) {
                System.out.println("  tower of " + fragment.vertical.getTower().blocks.size() + " blocks");
            }
            // Reports only what is still playing on the shared media state after the last slide.
            if (fragment.mediaState.isPlaying()) {
                System.out.println("  playing " + fragment.mediaState.getCurrentUri());
            }
            // Drains the intents of every activity started while this vertical was shown.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started " + started);
            }
        }
    }
}
