/*
 * Exercises the media pieces outside a vertical using Robolectric's shadow media player:
 * AudioPlayer's prepare, play, pause, stop, completion and state bundles, MediaActivity's video
 * playback and finishing on completion, and the content provider's URI mapping. Media files are
 * never written. The media helper registers a duration for each file URI so the shadow player can
 * prepare it at once, and the main looper is idled for a set time to move playback forward.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioPlayer, MediaActivity and MIBContentProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers media info of the given length, with no preparation delay, for a file URI under
     * the temporary folder. The file itself is never created, since the shadow player only looks
     * up the data source.
     */
    private Uri media(String name, int ms) {
        Uri uri = Uri.fromFile(new File(tmp.getRoot(), name));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return uri;
    }

    @Test
    public void audioPlayerPlaysPausesStopsAndTellsWhenItEnds() {
        AudioPlayer player = new AudioPlayer(context, 3);
        // No media info is registered for missing.mp3, so preparing it fails and the player stays
        // inactive.
        assertFalse(player.prepare(Uri.fromFile(new File(tmp.getRoot(), "missing.mp3")), false, true, false));
        assertFalse(player.active);

        Uri song = media("song.mp3", 4000);
        // Going by the assertions in this test, the three flags of prepare are loop, autoplay and
        // stop-on-toggle. Here all are off, so the player is prepared but waits for play.
        assertTrue(player.prepare(song, false, false, false));
        assertFalse(player.isPlaying());
        player.play();
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        assertTrue(player.prepared);
        player.stop();
        assertFalse(player.prepared);

        final AudioPlayer[] finished = new AudioPlayer[1];
        player.onFinishedListener = new AudioPlayer.OnFinishedListener() {
            @Override
            public void onFinished(AudioPlayer state) {
                finished[0] = state;
            }
        };
        // With stop-on-toggle set, pausing stops and unprepares the player instead of keeping its
        // position.
        player.prepare(song, false, true, true);
        player.pause();
        assertFalse("stopOnToggle stops", player.prepared);
        player.prepare(song, true, true, false);
        // Nine seconds is more than two runs of the 4000 ms song, so only the loop flag keeps it
        // playing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue("a loop plays on", player.isPlaying());
        player.prepare(song, false, true, false);
        // Five seconds passes the end of a non-looping 4000 ms run, so the finished listener
        // receives the player itself and the player turns inactive.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertSame(player, finished[0]);
        assertFalse(player.active);
    }

    @Test
    public void audioPlayerStateIsSavedRestoredAndCopiedUnderItsPosition() {
        Uri song = media("song.mp3", 10000);
        AudioPlayer player = new AudioPlayer(context, 3);
        player.prepare(song, true, true, false);
        // After 2.5 s of the 10000 ms looping song, the saved offset is about 2500 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        Bundle saved = new Bundle();
        player.saveState(saved);
        player.release();
        Bundle copied = new Bundle();
        // The saved keys carry the position the player was made with (3), so copying for position
        // 4 finds nothing and leaves the target empty.
        AudioPlayer.copyState(saved, copied, 4);
        assertTrue(copied.isEmpty());
        AudioPlayer.copyState(saved, copied, 3);

        AudioPlayer restored = new AudioPlayer(context, 3);
        // Restoring prepares the saved URI again at its offset and, since it was playing, plays on
        // at once.
        restored.restoreState(copied);
        assertTrue(restored.isPlaying());
        assertEquals(song, restored.getCurrentUri());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Bundle again = new Bundle();
        restored.saveState(again);
        // 2500 ms before the save plus 500 ms after the restore gives about 3000 ms, within a
        // tolerance of 100 ms.
        assertEquals(3000, again.getInt("audio_offset_3"), 100);
        assertTrue(again.getBoolean("audio_loop_3"));
    }

    @Test
    public void mediaActivityPlaysTheBlocksUriAndFinishesWhenItEnds() {
        MediaBlock block = new MediaBlock();
        block.src = Uri.fromFile(new File(tmp.getRoot(), "clip.mp4")).toString();
        Intent intent = new Intent(context, MediaActivity.class).putExtras(MediaActivity.buildExtras(block));
        // setup() takes the activity through create, start and resume, so playback has begun by
        // the time the assertions run.
        Activity activity = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();

        // The activity's VideoView is the first child of the content frame.
        VideoView video = (VideoView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(block.getUri().toString(), shadow.getVideoURIString());
        assertTrue(video.isPlaying());
        // Calling the completion listener as the end of the video would makes the activity finish.
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentProviderServesAnIssueFileToAnotherApp() throws Exception {
        File file = tmp.newFile("clip.mp4");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The file URI is mapped to a content URI, which is read back through the content resolver
        // the way another app would read it.
        Uri uri = MIBContentProvider.getContentUri(context, Uri.fromFile(file));
        assertEquals("content", uri.getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }
}
