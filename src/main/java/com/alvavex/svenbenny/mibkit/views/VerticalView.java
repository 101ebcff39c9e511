/*
 * A FrameLayout that feeds every touch to an optional GestureDetector and then dispatches it to
 * its children as usual.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The root of a vertical's layout; it shows every touch to the vertical's gesture detector before
 * its children get it.
 */
public class VerticalView extends FrameLayout {
    private GestureDetector gestureDetector;

    public VerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With no detector the view behaves like a plain FrameLayout.
        if (gestureDetector != null) {
            // The detector's result is ignored, so spotting a gesture does not keep the children
            // from getting the same touch.
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
