/*
 * A slideshow of image uris, flipped by the ViewFlipper that DeckPagerAdapter creates and stores
 * in flipper.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

public class SlideShowBlock extends AbstractBlockItem {
    public boolean autoPlay;
    public int interval;
    public List<String> images = new ArrayList<>();
    public transient ViewFlipper flipper;

    public void start() {
        if (flipper != null) {
            // interval goes to the flipper as milliseconds. It is 0 when the attribute was absent.
            flipper.setFlipInterval(interval);
            flipper.startFlipping();
        }
    }

    public void stop() {
        if (flipper != null) {
            flipper.stopFlipping();
        }
    }
}
