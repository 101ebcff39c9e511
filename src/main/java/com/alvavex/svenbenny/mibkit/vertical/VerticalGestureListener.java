/*
 * Turns a double tap into a DoubleTapEvent on the default EventBus, tagged with the fragment's
 * position so subscribers know which vertical was tapped.
 */
package com.alvavex.svenbenny.mibkit.vertical;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;

import de.greenrobot.event.EventBus;

/**
 * Posts a DoubleTapEvent for its vertical on a double tap.
 */
public class VerticalGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final VerticalFragment fragment;

    public VerticalGestureListener(VerticalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        DoubleTapEvent doubleTapEvent = new DoubleTapEvent();
        // Read when the tap happens, so it is the fragment's position at that moment.
        doubleTapEvent.mPosition = fragment.position;
        EventBus.getDefault().post(doubleTapEvent);
        // True marks the double tap as consumed.
        return true;
    }
}
