/*
 * Drives the media of one vertical through EventBus selection, paging, direct handleMediaEvent
 * calls, pause and resume, and configuration changes. It checks the fragment's audio player, its
 * list of pending players, the playing state of the inline videos and the activities it starts.
 * Every media file gets a 10-second media info before the vertical is shown, and the test
 * registers itself on the default bus to collect the analytics and playlist events the fragment
 * posts. Started activities are read from the host's shadow, one intent per read.
 */
package com.alvavex.svenbenny.mibkit.vertical;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media of a vertical: autoplay on selection, paging, media actions, pause and rotation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1124dp-port-mdpi")
public class MediaTest {
    /**
     * Each name gets a 10000 ms media info in setUp; tv.mp4 serves both tower blocks.
     */
    static final String[] MEDIA = {"song.mp3", "fx.mp3", "clip.mp4", "full.mp4", "tap.mp4", "once.mp4", "tv.mp4", "pl.mp3", "pop.mp4", "stop.mp4", "fade.mp3"};
    /**
     * Slide s1 holds one block per media type and action style, and slide s2 a video that
     * autoplays once per issue. The tower holds a once-per-vertical video and a hidden inline
     * popup whose video autoplays only when the popup is open. Blocks without width and height
     * carry audio, sound effects, or video shown in another activity.
     */
    static final String VERTICAL = "<deck><slide id=\"s1\">"
            + "<block id=\"ba\"><media id=\"song\" type=\"audio\" src=\"song.mp3\" autoplay=\"always\"/></block>"
            + "<block id=\"bx\"><media id=\"fx\" type=\"soundeffect\" src=\"fx.mp3\" autoplay=\"always\"/></block>"
            + "<block id=\"bv\" width=\"100\" height=\"100\"><media id=\"clip\" type=\"inline\" src=\"clip.mp4\" autoplay=\"always\"/></block>"
            + "<block id=\"bf\"><media id=\"full\" type=\"fullscreen\" src=\"full.mp4\" autoplay=\"always\"/></block>"
            + "<block id=\"b0\" width=\"100\" height=\"100\"><media id=\"tap\" type=\"inline\" src=\"tap.mp4\"/></block>"
            + "<block id=\"bp\"><media id=\"pl\" type=\"audio\" src=\"pl.mp3\" playlist=\"true\" loop=\"true\"/></block>"
            + "<block id=\"bq\"><media id=\"pop\" type=\"popup\" src=\"pop.mp4\"/></block>"
            + "<block id=\"bs\" width=\"100\" height=\"100\"><media id=\"stop\" type=\"inline\" src=\"stop.mp4\" stopOnToggle=\"true\"/></block>"
            + "<block id=\"bw\"><media id=\"fade\" type=\"audio\" src=\"fade.mp3\" stopOnToggle=\"true\"/></block>"
            + "</slide><slide id=\"s2\">"
            + "<block id=\"bo\" width=\"100\" height=\"100\"><media id=\"once\" type=\"inline\" src=\"once.mp4\" autoplay=\"once-per-issue\"/></block>"
            + "</slide></deck>"
            + "<tower><block id=\"bt\" y=\"1500\" width=\"100\" height=\"100\"><media id=\"tv\" type=\"inline\" src=\"tv.mp4\" autoplay=\"once-per-vertical\"/></block>"
            + "<block id=\"bh\" y=\"1600\" width=\"100\" height=\"100\" popup=\"inline\"><media id=\"th\" type=\"inline\" src=\"tv.mp4\" autoplay=\"always\"/></block></tower>";

    @Rule
    public Issues issues = new Issues();

    /**
     * Filled by the onEvent methods below, which the default EventBus calls by name.
     */
    private final List<AnalyticsEvent> analytics = new ArrayList<>();
    private final List<AudioPlaylistEvent> playlist = new ArrayList<>();
    private VerticalFragment fragment;

    public void onEvent(AnalyticsEvent event) {
        analytics.add(event);
    }

    public void onEvent(AudioPlaylistEvent event) {
        playlist.add(event);
    }

    @Before
    public void setUp() throws Exception {
        for (String name : MEDIA) {
            // Registered before the fragment is shown, so every player it prepares finds its
            // media.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(issues.getRoot(), name))), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // Registering before show lets the lists catch events posted while the vertical is made
        // and first selected.
        EventBus.getDefault().register(this);
        issues.write("", VERTICAL);
        fragment = issues.show();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private boolean playing(String id) {
        return issues.<AlvaVexVideoView>view(id).isPlaying();
    }

    /**
     * Each call takes the next started intent off the shadow's queue, so a second call gives null
     * unless another activity was started.
     */
    private Intent startedActivity() {
        return shadowOf(issues.controller.get()).getNextStartedActivity();
    }

    private void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private DeckViewPager pager() {
        return issues.controller.get().findViewById(R.id.deckViewPager);
    }

    @Test
    public void selectionAutoplaysTheSlideAndTowerAndLeavingStopsAndReports() {
        // Selecting position 0 autoplays every "always" item of the current slide and the tower.
        // The song goes to mediaState, the sound effect to pendingMediaStates, the inline videos
        // play and the fullscreen video starts MediaActivity.
        Issues.select(0);

        assertTrue(fragment.mediaState.isPlaying());
        assertTrue(fragment.mediaState.getCurrentUri().getPath().endsWith("song.mp3"));
        // The first playlist event posted on selection carries the action "pause".
        assertEquals("pause", playlist.get(0).mAction);
        assertEquals(1, fragment.pendingMediaStates.size());
        assertTrue(fragment.pendingMediaStates.get(0).isPlaying());
        assertEquals(View.VISIBLE, issues.view("clip").getVisibility());
        assertTrue(playing("clip"));
        assertTrue(playing("tv"));
        // th autoplays always, but it sits in a popup block that starts hidden.
        assertFalse("a hidden popup waits until it opens", playing("th"));
        assertEquals(MediaActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertEquals("Article Entered", analytics.get(analytics.size() - 1).mEventDescription);

        // Five seconds on the vertical before leaving is reported in the Article Viewed event as a
        // duration of "5".
        idle(5000);
        Issues.select(1);
        assertFalse(fragment.mediaState.isPlaying());
        assertFalse(playing("clip"));
        assertFalse(playing("tv"));
        // Leaving releases the sound effect players as well as the main audio.
        assertTrue(fragment.pendingMediaStates.isEmpty());
        AnalyticsEvent viewed = analytics.get(analytics.size() - 1);
        assertEquals("Article Viewed", viewed.mEventDescription);
        assertEquals("5", viewed.mParameters.get("duration"));

        Issues.select(0);
        assertTrue(playing("clip"));
        // tv autoplays once per vertical and already played on the first selection. The fullscreen
        // video is not launched again on reselection; the pause test shows that onResume launches
        // it once more.
        assertFalse("once per vertical", playing("tv"));
        assertNull("fullscreen once until onResume", startedActivity());
    }

    @Test
    public void pagingPausesTheOldSlidesVideosAndResumesThoseThatPlayed() {
        Issues.select(0);
        // A null action toggles, so b0 starts tap even though it has no autoplay.
        fragment.handleMediaEvent("b0", null);
        assertTrue(playing("tap"));

        // Paging away pauses both videos of slide 0 and autoplays the once-per-issue video of
        // slide s2.
        pager().setCurrentItem(1);
        assertFalse(playing("tap"));
        assertFalse(playing("clip"));
        assertTrue(playing("once"));

        // Coming back resumes the videos that were playing when the slide was left: tap, started
        // by hand, and clip, started by autoplay.
        pager().setCurrentItem(0);
        assertTrue(playing("tap"));
        assertTrue(playing("clip"));
        pager().setCurrentItem(1);
        // once already played in this issue, so it stays still on the second visit.
        assertFalse("once per issue", playing("once"));
    }

    @Test
    public void mediaActionsPlayPauseStopAndToggleEachType() {
        // The first null toggle starts tap and makes its view clickable; the second pauses it but
        // leaves it visible.
        fragment.handleMediaEvent("b0", null);
        assertTrue(playing("tap"));
        assertTrue(issues.view("tap").isClickable());
        fragment.handleMediaEvent("b0", null);
        assertFalse(playing("tap"));
        assertEquals(View.VISIBLE, issues.view("tap").getVisibility());
        // An explicit "play" leaves the view unclickable, and "stop" hides it.
        fragment.handleMediaEvent("b0", "play");
        assertTrue(playing("tap"));
        assertFalse(issues.view("tap").isClickable());
        fragment.handleMediaEvent("b0", "stop");
        assertEquals(View.GONE, issues.view("tap").getVisibility());
        // For stop-on-toggle media the second toggle stops and hides the view rather than pausing
        // it.
        fragment.handleMediaEvent("bs", null);
        fragment.handleMediaEvent("bs", null);
        assertEquals("stopOnToggle hides", View.GONE, issues.view("stop").getVisibility());
        // The last analytics event names the stopped video's id, while the first one recorded was
        // Video Played.
        assertEquals("video id", "stop", analytics.get(analytics.size() - 1).mParameters.get("video id"));
        assertEquals("Video Played", analytics.get(0).mEventDescription);

        // Audio blocks drive mediaState. "pause" keeps it prepared so that a null toggle resumes
        // it, while "stop" unprepares it.
        fragment.handleMediaEvent("ba", "play");
        assertTrue(fragment.mediaState.isPlaying());
        fragment.handleMediaEvent("ba", "pause");
        assertFalse(fragment.mediaState.isPlaying());
        assertTrue(fragment.mediaState.prepared);
        fragment.handleMediaEvent("ba", null);
        assertTrue(fragment.mediaState.isPlaying());
        fragment.handleMediaEvent("ba", "stop");
        assertFalse(fragment.mediaState.prepared);
        fragment.handleMediaEvent("bw", null);
        fragment.handleMediaEvent("bw", null);
        assertFalse("stopOnToggle stops", fragment.mediaState.prepared);

        // The fragment does not play a playlist item. It posts an AudioPlaylistEvent with the
        // item's URI and loop flag, and mediaState keeps its earlier URI.
        fragment.handleMediaEvent("bp", null);
        AudioPlaylistEvent event = playlist.get(playlist.size() - 1);
        assertTrue(event.mUri.getPath().endsWith("pl.mp3"));
        assertTrue(event.mLoop);
        assertFalse(fragment.mediaState.getCurrentUri().getPath().endsWith("pl.mp3"));

        // A sound effect plays in a pending player and leaves mediaState alone.
        fragment.handleMediaEvent("bx", null);
        assertTrue(fragment.pendingMediaStates.get(0).isPlaying());

        // A popup video is started with FLAG_ACTIVITY_SINGLE_TOP and its URI in the "uri" extra.
        fragment.handleMediaEvent("bq", null);
        Intent popup = startedActivity();
        assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue(popup.getStringExtra("uri").endsWith("pop.mp4"));
        // The first toggle of a fullscreen block launches MediaActivity; a second toggle starts
        // nothing.
        fragment.handleMediaEvent("bf", null);
        assertEquals(MediaActivity.class.getName(), startedActivity().getComponent().getClassName());
        fragment.handleMediaEvent("bf", null);
        assertNull(startedActivity());
    }

    @Test
    public void pauseReleasesThePlayersAndResumeOfTheSelectedVerticalRestoresThem() {
        Issues.select(0);
        idle(3000);
        // Pausing the activity releases the audio player and every sound effect player.
        issues.controller.pause();
        assertFalse(fragment.mediaState.active);
        assertTrue(fragment.pendingMediaStates.isEmpty());

        // Resuming while the vertical is selected brings back the song and the sound effect, both
        // playing, and launches the fullscreen video again.
        issues.controller.resume();
        assertTrue(fragment.mediaState.isPlaying());
        assertTrue(fragment.mediaState.getCurrentUri().getPath().endsWith("song.mp3"));
        assertEquals(1, fragment.pendingMediaStates.size());
        assertTrue(fragment.pendingMediaStates.get(0).isPlaying());
        assertEquals(MediaActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void rotationBringsBackTheSlideThePlayOnceListsAndThePlayingFlags() {
        Issues.select(0);
        // Before the rotation, tap is started by hand on slide 0 and once autoplays on slide 1.
        fragment.handleMediaEvent("b0", null);
        pager().setCurrentItem(1);
        assertTrue(playing("once"));

        // "+land" adds the landscape qualifier. configurationChange recreates the activity and
        // with it a new fragment, which is looked up again by the container id.
        RuntimeEnvironment.setQualifiers("+land");
        issues.controller.configurationChange().visible();
        shadowOf(getMainLooper()).idle();
        VerticalFragment rotated = (VerticalFragment) issues.controller.get().getSupportFragmentManager().findFragmentById(Issues.CONTAINER);

        assertEquals(1, pager().getCurrentItem());
        // Selecting again does not replay once, and paging back to slide 0 restarts tap, so both
        // the play-once lists and the playing flags survive the recreation.
        Issues.select(0);
        assertFalse("once per issue", playing("once"));
        pager().setCurrentItem(0);
        assertTrue("played before the rotation", playing("tap"));
        assertTrue(rotated.mediaPlayedIssues.contains("once"));
    }

    @Test
    public void rotationCarriesTheSelectedVerticalsAudioOn() {
        Issues.select(0);
        // fade is played explicitly and runs for 3 s before the rotation.
        fragment.handleMediaEvent("bw", "play");
        idle(3000);
        // the reader app selects the vertical again while it is made anew
        EventBus.getDefault().unregister(fragment);
        // The event's position is left unset, and being sticky it stays on the bus for the
        // recreated fragment. Unregistering the old fragment first keeps it from handling the
        // event itself.
        VerticalSelectedEvent event = new VerticalSelectedEvent();
        event.mIssueGUID = "issue1";
        EventBus.getDefault().postSticky(event);

        RuntimeEnvironment.setQualifiers("+land");
        // No idle follows, so the audio must already be playing when the recreation returns.
        issues.controller.configurationChange().visible();
        VerticalFragment rotated = (VerticalFragment) issues.controller.get().getSupportFragmentManager().findFragmentById(Issues.CONTAINER);

        assertTrue(rotated.mediaState.getCurrentUri().getPath().endsWith("fade.mp3"));
        assertTrue(rotated.mediaState.isPlaying());
        Bundle state = new Bundle();
        rotated.mediaState.saveState(state);
        // The offset saved under the position-0 key is at least the 3000 ms played before the
        // rotation, so the audio carried on rather than starting over.
        assertTrue(state.getInt("audio_offset_0") >= 3000);
    }
}
