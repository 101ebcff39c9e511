/*
 * Wraps one MediaPlayer for the audio of one vertical. prepare and prepareWithOffset always
 * release the previous player, then load the new uri synchronously; play, pause and stop act only
 * while prepared. When a track ends on its own, onCompletion releases the player and tells
 * onFinishedListener. saveState and restoreState write and read four keys tagged with the
 * vertical's position, and copyState moves those keys between Bundles without a player.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

/**
 * One track on a MediaPlayer. Its state is saved in a Bundle under keys that carry the position of
 * its vertical, so that the players of several verticals can share one Bundle.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener {
    public static final int NO_POSITION = -1;

    public interface OnFinishedListener {
        void onFinished(AudioPlayer state);
    }

    public OnFinishedListener onFinishedListener;
    /**
     * A track is loaded.
     */
    public boolean active;
    /**
     * True from a successful prepare until stop or release. Calls on player are guarded by it,
     * because player is null after release.
     */
    public boolean prepared;

    private final Context context;
    /**
     * Part of every state key, so two players with the same position overwrite each other's saved
     * state.
     */
    private final int position;
    private MediaPlayer player;
    private Uri uri;
    private boolean loop;
    private boolean stopOnToggle;

    public AudioPlayer(Context context, int position) {
        this.context = context;
        this.position = position;
    }

    public Uri getCurrentUri() {
        return uri;
    }

    public boolean prepare(Uri uri, boolean loop, boolean autoStart, boolean stopOnToggle) {
        return prepareWithOffset(uri, loop, autoStart, stopOnToggle, 0);
    }

    /**
     * @return false when the source can't be prepared
     */
    public boolean prepareWithOffset(Uri uri, boolean loop, boolean autoStart, boolean stopOnToggle, int offsetMs) {
        // The new uri is stored even if preparing then fails, so getCurrentUri and saveState
        // report it while nothing is loaded.
        release();
        this.uri = uri;
        this.loop = loop;
        this.stopOnToggle = stopOnToggle;
        player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
            player.setLooping(loop);
            player.setOnCompletionListener(this);
            // prepare blocks the calling thread until the source is ready; any exception, such as
            // a bad uri or an unreadable file, lands in the catch.
            player.prepare();
        } catch (Exception e) {
            DebugLog.error("AudioPlayer", "Unable to prepare " + uri, e);
            release();
            return false;
        }
        prepared = true;
        active = true;
        // Seeking happens even at offset 0, so a restored track resumes at its saved millisecond.
        player.seekTo(offsetMs);
        if (autoStart) {
            player.start();
        }
        return true;
    }

    public void play() {
        if (prepared) {
            player.start();
        }
    }

    /**
     * Pauses, or stops when the track was prepared with stopOnToggle.
     */
    public void pause() {
        // stop clears prepared, so after a toggle with stopOnToggle, play does nothing until the
        // track is prepared again.
        if (stopOnToggle) {
            stop();
        } else if (isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        if (prepared) {
            // A stopped MediaPlayer needs prepare before start, so prepared is cleared while the
            // player object and active stay.
            player.stop();
            prepared = false;
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // active is cleared too, so after release or a natural end no track counts as loaded.
        prepared = false;
        active = false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A looping player does not report completion, so this runs only for tracks prepared
        // without loop.
        release();
        if (onFinishedListener != null) {
            onFinishedListener.onFinished(this);
        }
    }

    public void saveState(Bundle bundle) {
        if (uri != null) {
            bundle.putString(key("uri", position), uri.toString());
            // The position is read only while prepared, so a stopped track saves offset 0.
            bundle.putInt(key("offset", position), prepared ? player.getCurrentPosition() : 0);
            bundle.putBoolean(key("playing", position), isPlaying());
            bundle.putBoolean(key("loop", position), loop);
        }
    }

    /**
     * Prepares the saved track at its offset, playing when it played.
     */
    public void restoreState(Bundle bundle) {
        String saved = bundle.getString(key("uri", position));
        if (saved != null) {
            // stopOnToggle is not in the Bundle, so this instance keeps the value it last had.
            prepareWithOffset(Uri.parse(saved), bundle.getBoolean(key("loop", position)), bundle.getBoolean(key("playing", position)), stopOnToggle, bundle.getInt(key("offset", position)));
        }
    }

    public static void copyState(Bundle from, Bundle to, int position) {
        // Copies only when a uri was saved for this position; the other three keys are copied with
        // defaults of 0 or false if absent.
        if (from.containsKey(key("uri", position))) {
            to.putString(key("uri", position), from.getString(key("uri", position)));
            to.putInt(key("offset", position), from.getInt(key("offset", position)));
            to.putBoolean(key("playing", position), from.getBoolean(key("playing", position)));
            to.putBoolean(key("loop", position), from.getBoolean(key("loop", position)));
        }
    }

    private static String key(String name, int position) {
        // For example, key("offset", 2) gives "audio_offset_2".
        return "audio_" + name + "_" + position;
    }
}
