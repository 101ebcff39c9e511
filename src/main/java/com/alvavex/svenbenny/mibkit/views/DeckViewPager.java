/*
 * Adds timed transitions and edge hot zones to a ViewPager of slides. transitionTo sets
 * autoplayBlocked and a duration, the scroller injected in the constructor uses that duration for
 * the resulting scroll, and computeScroll clears the flag once the scroll has finished. A gesture
 * whose down event lands near the issue's left or right edge is refused by both intercept and
 * touch handling, so the parent pager of verticals gets it. setIssueBorder, setCompact and
 * setHotZoneMargin decide where those edges lie.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.adapters.DeckPagerAdapter;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;

import java.lang.reflect.Field;

/**
 * Pages through the slides of a deck.
 */
public class DeckViewPager extends ViewPager {
    /**
     * Moves the pages; a transition sets how long a move takes.
     */
    public Scroller scroller;
    /**
     * True while transitionTo moves the deck.
     */
    public boolean autoplayBlocked;
    /**
     * Duration in milliseconds of the current transitionTo move; the scroller reads it only while
     * autoplayBlocked is true.
     */
    private int transitionDuration;
    private int verticalPosition;
    private IssueBorder issueBorder;
    private boolean compact;
    private float hotZoneMargin;
    /**
     * Whether the current gesture began in a hot zone; set at ACTION_DOWN and kept for the rest of
     * the gesture.
     */
    private boolean hotZoneTouch;

    public DeckViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context) {
            @Override
            public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                // Swipes and other page changes keep ViewPager's own duration; only a transitionTo
                // move uses the transition's.
                super.startScroll(startX, startY, dx, dy, autoplayBlocked ? transitionDuration : duration);
            }
        };
        try {
            // Puts this scroller into ViewPager's private mScroller field by reflection, so every
            // page move goes through the overriding startScroll; if the field can't be set,
            // building the pager throws.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Slide getCurrentSlide() {
        // Null when there is no adapter or it has no pages; otherwise the adapter must be a
        // DeckPagerAdapter for the cast to hold.
        return getCount() == 0 ? null : ((DeckPagerAdapter) getAdapter()).slides.get(getCurrentItem());
    }

    public int getCount() {
        return getAdapter() == null ? 0 : getAdapter().getCount();
    }

    /**
     * Moves to the page over the transition's duration; a duration of 0 jumps.
     */
    public void transitionTo(int position, Transition transition) {
        // A zero duration jumps without scrolling, so autoplayBlocked is not set and nothing has
        // to clear it.
        if (transition.duration == 0) {
            setCurrentItem(position, false);
        } else {
            autoplayBlocked = true;
            transitionDuration = transition.duration;
            setCurrentItem(position, true);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Cleared only after the scroll has ended, so later swipes get ViewPager's default
        // durations again.
        if (autoplayBlocked && scroller.isFinished()) {
            autoplayBlocked = false;
        }
    }

    /**
     * Touches that start within the hot zone margin of the issue's left or right edge are left to
     * the host's pager of verticals.
     */
    private boolean inHotZone(MotionEvent event) {
        // Only the down event decides; move and up events reuse the stored answer, so the whole
        // gesture goes the same way.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // In compact mode or with no border the edges are the view's own edges, so side is 0.
            hotZoneTouch = inHotZone(event.getX(), getWidth(), compact || issueBorder == null ? 0 : issueBorder.side, hotZoneMargin);
        }
        return hotZoneTouch;
    }

    /**
     * Whether x lies within margin of the left or right edge of an issue that has borders of the
     * given side between it and the edges of a view of the given width.
     */
    static boolean inHotZone(float x, int width, int side, float margin) {
        // Example: width 1000, side 100 and margin 20 give hot zones where x < 120 or x > 880.
        return x < side + margin || x > width - side - margin;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A hot-zone gesture is neither intercepted nor handled; returning false leaves it to the
        // parent.
        return !inHotZone(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !inHotZone(event) && super.onTouchEvent(event);
    }

    public void setVerticalPosition(int verticalPosition) {
        this.verticalPosition = verticalPosition;
    }

    public void setIssueBorder(IssueBorder issueBorder) {
        this.issueBorder = issueBorder;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setHotZoneMargin(float hotZoneMargin) {
        this.hotZoneMargin = hotZoneMargin;
    }
}
