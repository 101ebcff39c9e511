/*
 * Plays the clip named in the activity's Intent extras and closes when it ends. The caller builds
 * those extras with buildExtras and puts them on the Intent that starts this activity. onCreate
 * then reads "uri" and "loop" back from them and starts a full-screen VideoView.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.alvavex.svenbenny.mibkit.model.MediaBlock;

/**
 * Plays a media block full screen and finishes when it ends.
 */
public class MediaActivity extends Activity {

    /**
     * These keys must match the getStringExtra and getBooleanExtra calls in onCreate. The uri
     * travels as its string and is parsed back there.
     */
    public static Bundle buildExtras(MediaBlock block) {
        Bundle extras = new Bundle();
        extras.putString("uri", block.getUri().toString());
        extras.putBoolean("loop", block.loop);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean loop = getIntent().getBooleanExtra("loop", false);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Looping is set on the prepared MediaPlayer. A looping player does not report
                // completion, so a looping clip keeps the activity open until the user leaves.
                player.setLooping(loop);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                finish();
            }
        });
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("uri")));
        videoView.start();
    }
}
