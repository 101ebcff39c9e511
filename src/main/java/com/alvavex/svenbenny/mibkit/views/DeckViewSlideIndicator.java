/*
 * Draws one dot per page of a DeckViewPager and redraws when a page is selected. setDeckViewPager
 * makes this view the pager's page change listener, replacing any earlier one, so others who need
 * page changes register through setOnPageChangedListener and get every callback forwarded.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dot for each slide of the deck, the current one white.
 */
public class DeckViewSlideIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The dot unit, 8 dp in pixels; every size and position below is a multiple of it.
     */
    private final float dot = 8 * getResources().getDisplayMetrics().density;
    private DeckViewPager deckViewPager;
    private ViewPager.OnPageChangeListener onPageChangedListener;

    public DeckViewSlideIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDeckViewPager(DeckViewPager deckViewPager) {
        this.deckViewPager = deckViewPager;
        deckViewPager.setOnPageChangeListener(this);
        // Remeasures because the width depends on the new pager's page count.
        requestLayout();
    }

    public void setOnPageChangedListener(ViewPager.OnPageChangeListener onPageChangedListener) {
        this.onPageChangedListener = onPageChangedListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One dot-wide gap before each dot plus one after the last: with 3 pages and an 8 px dot
        // the view is 56 by 24 px.
        setMeasuredDimension((int) (dot * (2 * count() + 1)), (int) (dot * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no pager count() is 0, so nothing is drawn and deckViewPager is not read.
        for (int i = 0; i < count(); i++) {
            paint.setColor(i == deckViewPager.getCurrentItem() ? Color.WHITE : Color.GRAY);
            // Dot i is centred at 2i + 1.5 dots across and 1.5 dots down with radius half a dot;
            // with an 8 px dot, dot 0 sits at x 12 and dot 1 at x 28.
            canvas.drawCircle(dot * (2 * i + 1.5f), dot * 1.5f, dot / 2, paint);
        }
    }

    private int count() {
        return deckViewPager == null ? 0 : deckViewPager.getCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (onPageChangedListener != null) {
            onPageChangedListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only a selection changes which dot is white, so only it triggers a redraw.
        invalidate();
        if (onPageChangedListener != null) {
            onPageChangedListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (onPageChangedListener != null) {
            onPageChangedListener.onPageScrollStateChanged(state);
        }
    }
}
