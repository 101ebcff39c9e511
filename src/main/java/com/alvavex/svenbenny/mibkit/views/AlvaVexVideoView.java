/*
 * A VideoView that exposes stopPlayback under the name stopVideo and adds nothing else.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.VideoView;

public class AlvaVexVideoView extends VideoView {

    public AlvaVexVideoView(Context context) {
        super(context);
    }

    public void stopVideo() {
        stopPlayback();
    }
}
