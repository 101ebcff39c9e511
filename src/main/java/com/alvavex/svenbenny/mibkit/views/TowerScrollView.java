/*
 * A ScrollView whose only child is a TowerContentView holding the tower's block views. setAdapter
 * adds the adapter's views to that child, onScrollChanged reports each new offset to the
 * TowerScrollListener, and onLayout applies a scroll requested before layout. onVerticalSelected
 * and onVerticalUnselected walk the tower's blocks to start or stop their media, pages, areas and
 * slideshows, using the parent fragment's media state and played lists. setup and
 * setParentFragment must be called before touches or selection reach this view.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.BlockType;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.VisibilityMode;
import com.alvavex.svenbenny.mibkit.utils.AudioPlayer;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.vertical.VerticalFragment;

import java.util.List;

/**
 * Scrolls the tower's content (a TowerContentView) over the deck.
 */
public class TowerScrollView extends ScrollView {
    private TowerScrollListener towerScrollListener;
    /**
     * Offset waiting for the next layout; null when none is pending.
     */
    private Integer pendingScroll;
    private VerticalFragment parentFragment;
    private int verticalPosition;
    private IssueSize issueSize;
    private boolean compact;
    private String issueGuid;
    private float hotzoneMargin;
    private boolean hotZoneTouch;

    public TowerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TowerScrollAdapter adapter) {
        // The content view must already be the first child; the adapter's views are appended after
        // any already there.
        ViewGroup content = (ViewGroup) getChildAt(0);
        for (View view : adapter.views) {
            content.addView(view);
        }
    }

    public void setTowerScrollListener(TowerScrollListener towerScrollListener) {
        this.towerScrollListener = towerScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (towerScrollListener != null) {
            // t is the new vertical offset; the horizontal values are not passed on.
            towerScrollListener.onTowerScrolled(t);
        }
    }

    /**
     * Scrolls to y once the content is laid out, when it is tall enough to get there.
     */
    public void setPendingScroll(int y) {
        pendingScroll = y;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScroll != null) {
            // Applied after super.onLayout so the child has its height, then cleared so later
            // layouts don't scroll back to it.
            scrollTo(0, pendingScroll);
            pendingScroll = null;
        }
    }

    /**
     * Touches that start within the hot zone margin of the issue's left or right edge are left to
     * the host's pager of verticals.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The issue is centred, so each border is half the spare width and never negative;
            // example: width 1200 and issue width 1024 give side 88.
            int side = compact || issueSize == null ? 0 : Math.max(0, (getWidth() - issueSize.width) / 2);
            hotZoneTouch = DeckViewPager.inHotZone(event.getX(), getWidth(), side, hotzoneMargin);
        }
        // A hot-zone gesture is dispatched to no child, so neither this scroll view nor its blocks
        // see it.
        return !hotZoneTouch && super.dispatchTouchEvent(event);
    }

    /**
     * Starts the tower's autoplay media, pages, visible areas and slideshows by the rules of the
     * deck's slides.
     *
     * @return the new value of the flag that tells a fullscreen video has played
     */
    public boolean onVerticalSelected(boolean fullscreenPlayed) {
        for (Block block : blocks()) {
            // as on a slide, a popup that starts hidden plays when it opens
            if (block.popup != null && !block.popup.visibleOnStart) {
                continue;
            }
            for (AbstractBlockItem item : block.items) {
                if (item instanceof MediaBlock) {
                    MediaBlock media = (MediaBlock) item;
                    // Autoplay 0 means the item does not start on selection.
                    if (media.autoplay == 0) {
                        continue;
                    }
                    if (media.type == BlockType.SOUNDEFFECT) {
                        // Sound effects play on a state from createMediaState rather than the
                        // shared mediaState, and skip the once-only checks below.
                        handle(parentFragment.createMediaState(), media, "play");
                        continue;
                    }
                    if (media.type == BlockType.FULLSCREEN) {
                        // Once the flag is true every later fullscreen item is skipped; the flag
                        // is set before the once-only checks, so a fullscreen item skipped by them
                        // still sets it.
                        if (fullscreenPlayed) {
                            continue;
                        }
                        fullscreenPlayed = true;
                    }
                    // && binds tighter than ||, so each once-only list is checked only for its own
                    // autoplay mode; playOnce records the id as it passes, so the item plays the
                    // first time and is skipped afterwards.
                    if (media.autoplay == MediaBlock.ONCE_PER_ISSUE && !playOnce(parentFragment.mediaPlayedIssues, media.id)
                            || media.autoplay == MediaBlock.ONCE_PER_VERTICAL && !playOnce(parentFragment.mediaPlayedVerticals, media.id)) {
                        continue;
                    }
                    handle(parentFragment.mediaState, media, "play");
                } else if (item instanceof HtmlBlock) {
                    ((HtmlBlock) item).setActive(true);
                } else if (item instanceof ClickableAreaBlock) {
                    ClickableAreaBlock area = (ClickableAreaBlock) item;
                    // Only areas whose visibility is Visible are activated.
                    if (area.visibility == VisibilityMode.Visible) {
                        area.activate(getContext());
                    }
                } else if (item instanceof SlideShowBlock && ((SlideShowBlock) item).autoPlay) {
                    ((SlideShowBlock) item).start();
                }
            }
        }
        // The caller keeps this value and passes it back on the next selection.
        return fullscreenPlayed;
    }

    /**
     * Pauses the tower's inline videos, unloads its pages and stops its slideshows.
     */
    public void onVerticalUnselected() {
        for (Block block : blocks()) {
            for (AbstractBlockItem item : block.items) {
                // Only inline media are paused; sound effects and fullscreen media are not touched
                // here.
                if (item instanceof MediaBlock && ((MediaBlock) item).type == BlockType.INLINE) {
                    handle(parentFragment.mediaState, (MediaBlock) item, "pause");
                } else if (item instanceof HtmlBlock) {
                    ((HtmlBlock) item).setActive(false);
                } else if (item instanceof SlideShowBlock && ((SlideShowBlock) item).autoPlay) {
                    ((SlideShowBlock) item).stop();
                }
            }
        }
    }

    private List<Block> blocks() {
        // Needs the first child to be a TowerContentView whose tower has been set.
        return ((TowerContentView) getChildAt(0)).tower.blocks;
    }

    private void handle(AudioPlayer player, MediaBlock media, String action) {
        // Every media action is routed through VerticalActionHandler with this view, the
        // vertical's name and the issue guid from setup.
        VerticalActionHandler.handleMediaAction(getContext(), this, player, media, action, parentFragment.vertical.name, issueGuid);
    }

    /**
     * Records the id in the given list, which belongs to the fragment: for id a and an empty list
     * it returns true and the list becomes [a], and every later call returns false.
     */
    private static boolean playOnce(List<String> played, String id) {
        if (played.contains(id)) {
            return false;
        }
        played.add(id);
        return true;
    }

    public void setVerticalPosition(int verticalPosition) {
        this.verticalPosition = verticalPosition;
    }

    /**
     * The hot zone and the media actions read these values, so this must run before touches and
     * selection.
     */
    public void setup(IssueSize issueSize, boolean compact, String issueGuid, float hotzoneMargin) {
        this.issueSize = issueSize;
        this.compact = compact;
        this.issueGuid = issueGuid;
        this.hotzoneMargin = hotzoneMargin;
    }

    public void setParentFragment(VerticalFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }
}
