/*
 * Checks how a vertical is parsed and displayed. It covers VerticalParser's reading and scaling of
 * vertical.xml, the placement of slides, blocks and tower in the fragment's views, and the
 * orientation overlay. It also covers the fragment's response to ScrollToBlockEvent,
 * TransitionEvent, double taps, tower scrolling and paging. Most tests write XML through the
 * Issues rule, show the fragment, and assert on the pager and tower views found in the host
 * activity. Events are posted through the rule so the main looper runs their handlers.
 */
package com.alvavex.svenbenny.mibkit.vertical;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.TransitionEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.BlockType;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.ModalType;
import com.alvavex.svenbenny.mibkit.model.PopupAnimation;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.parser.VerticalParser;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.SAXException;

import java.io.File;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Showing a vertical: its layout, orientation and the navigation events. The display is 768 by
 * 1124, so the issue (768 by 1024) is shown at scale 1 with a top border of 50.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1124dp-port-mdpi")
public class VerticalFragmentTest {
    /**
     * Three slides, the second holding an inline popup. The third slide's id is written "S3", and
     * the transition test targets it as "s3".
     */
    static final String DECK = "<deck>"
            + "<slide id=\"s1\"><block id=\"b1\" x=\"10\" y=\"20\" width=\"300\" height=\"200\"/></slide>"
            + "<slide id=\"s2\"><block id=\"p1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" popup=\"inline\"/></slide>"
            + "<slide id=\"S3\"><block id=\"b3\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"/></slide></deck>";
    /**
     * t1 starts at 1500 and is 2000 high, so the tower's content is 3500 tall.
     */
    static final String TOWER = "<tower><block id=\"t1\" x=\"0\" y=\"1500\" width=\"768\" height=\"2000\"/></tower>";

    @Rule
    public Issues issues = new Issues();

    private DeckViewPager pager() {
        return issues.controller.get().findViewById(R.id.deckViewPager);
    }

    private TowerScrollView tower() {
        return issues.controller.get().findViewById(R.id.TowerView);
    }

    @Test
    public void parsesVerticalXmlScaledAndGivesNullOrAnErrorForABadFile() throws Exception {
        issues.write("requiredOrientation=\"landscape\" towerFade=\"0.6\" backgroundColor=\"#202020\"", "<deck><slide id=\"s1\">"
                + "<block id=\"p1\" x=\"10\" y=\"20\" width=\"30\" height=\"40\" popup=\"modal\" group=\"g\" animation=\"flip\" trigger=\"shop\">"
                + "<media id=\"m1\" type=\"soundeffect\" src=\"a.mp3\" autoplay=\"once-per-vertical\" loop=\"true\"/></block>"
                + "<block id=\"b2\"><media id=\"m2\" type=\"inline\" src=\"http://example.com/v.mp4\"/></block></slide></deck>");
        // At scale 2f every coordinate doubles: x 10 becomes 20 and height 40 becomes 80. Relative
        // media sources are resolved against the "/issue" root, while absolute URLs stay as given.
        Vertical vertical = VerticalParser.parse(issues.getRoot() + "/v/vertical.xml", 1, true, 2f, "/issue");

        assertEquals(Configuration.ORIENTATION_LANDSCAPE, vertical.requiredOrientation);
        assertTrue(vertical.towerFadeEnabled);
        assertEquals(0.6f, vertical.fadeRange, 0);
        assertEquals(Color.parseColor("#202020"), vertical.backgroundColor);
        assertTrue(vertical.hasDeck);
        // The XML has no tower element, so tower is null while hasDeck is true.
        assertNull(vertical.tower);
        Block popup = vertical.openableBlocks.get("p1");
        assertEquals(20, popup.x);
        assertEquals(80, popup.height);
        assertEquals(ModalType.MODAL, popup.popup.type);
        assertEquals(PopupAnimation.FLIP, popup.popup.animation);
        assertEquals("shop", popup.popup.triggerId);
        assertFalse(popup.popup.visibleOnStart);
        // mediaBlocks is keyed by the id of the block that holds the media, not by the media's own
        // id.
        MediaBlock sound = (MediaBlock) vertical.mediaBlocks.get("p1").items.get(0);
        assertEquals(BlockType.SOUNDEFFECT, sound.type);
        assertEquals(MediaBlock.ONCE_PER_VERTICAL, sound.autoplay);
        assertEquals(new File("/issue/a.mp3").getPath(), sound.getUri().getPath());
        assertEquals("http://example.com/v.mp4", ((MediaBlock) vertical.blocks.get("b2").items.get(0)).getUri().toString());

        // A missing file gives null rather than an exception. The unclosed deck below throws
        // SAXException and leaves the fragment without a view.
        assertNull(VerticalParser.parse(issues.getRoot() + "/none.xml", 1, true, 1f, "/issue"));
        issues.write("", "<deck>");
        try {
            VerticalParser.parse(issues.getRoot() + "/v/vertical.xml", 1, true, 1f, "/issue");
            fail();
        } catch (SAXException expected) {
        }
        assertNull("malformed XML gives no view", issues.show().getView());
    }

    @Test
    public void aFolderWithoutVerticalXmlGivesNoView() {
        new File(issues.getRoot(), "v").mkdirs();
        // A folder without vertical.xml leaves the fragment without a view as well.
        assertNull(issues.show().getView());
    }

    @Test
    public void showsTheSlidesIndicatorAndTowerAtTheirPlaces() throws Exception {
        issues.write("", DECK + TOWER);
        issues.show();

        assertEquals(3, pager().getCount());
        assertEquals(View.VISIBLE, issues.controller.get().findViewById(R.id.deckViewIndicator).getVisibility());
        View block = issues.view("b1");
        // At scale 1 the block keeps its XML position and width, and the inline popup p1 starts
        // hidden.
        assertEquals(10, block.getLeft());
        assertEquals(20, block.getTop());
        assertEquals(300, block.getWidth());
        assertEquals(View.GONE, issues.view("p1").getVisibility());
        assertEquals(View.VISIBLE, tower().getVisibility());
        // 1500 + 2000 = 3500, the bottom of t1.
        assertEquals(3500, tower().getChildAt(0).getHeight());
        assertEquals(50, ((FrameLayout.LayoutParams) tower().getLayoutParams()).topMargin);
        assertNotNull(issues.view("t1"));
    }

    @Test
    public void withoutSlidesTheDeckIsBlackAndWithoutDeckOrTowerTheirViewsAreGone() throws Exception {
        issues.write("", "<deck/>");
        issues.show();
        // An empty deck gives a black pager and a hidden indicator, and with no tower the tower
        // view is gone. With a tower only, the pager is gone instead.
        assertEquals(Color.BLACK, ((android.graphics.drawable.ColorDrawable) pager().getBackground()).getColor());
        assertEquals(View.GONE, issues.controller.get().findViewById(R.id.deckViewIndicator).getVisibility());
        assertEquals(View.GONE, tower().getVisibility());

        // after and create start a fresh folder and activity for the second vertical.
        issues.after();
        issues.create();
        issues.write("", TOWER);
        issues.show();
        assertEquals(View.GONE, pager().getVisibility());
        assertEquals(View.VISIBLE, tower().getVisibility());
    }

    @Test
    public void aWrongOrientationShowsTheTurnOverlayOrHidesTheVertical() throws Exception {
        issues.write("requiredOrientation=\"landscape\"", DECK);
        issues.show();
        View overlay = issues.controller.get().findViewById(R.id.turn_overlay);
        // The display is portrait and the vertical needs landscape, so the turn overlay shows and
        // consumes touches, returning true for a down event.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));

        issues.after();
        issues.create();
        issues.write("requiredOrientation=\"landscape\"", DECK);
        // With hideIfInvalidOrientation set, the fragment hides its root's first child instead.
        assertEquals(View.GONE, ((android.view.ViewGroup) issues.show(null, false, true).getView()).getChildAt(0).getVisibility());
    }

    private static ScrollToBlockEvent scrollTo(int position, String blockId) {
        ScrollToBlockEvent event = new ScrollToBlockEvent();
        event.mPosition = position;
        event.mBlockID = blockId;
        return event;
    }

    @Test
    public void scrollToBlockMovesTheDeckScrollsTheTowerAndTogglesPopups() throws Exception {
        issues.write("", DECK + TOWER);
        // sticky: the vertical gets it when made, before its tower is laid out
        EventBus.getDefault().postSticky(scrollTo(0, "t1"));
        issues.show();
        // The tower scrolls to t1's y of 1500 less the top border of 50.
        assertEquals(1500 - 50, tower().getScrollY());

        // "$bottom" goes to the last slide, index 2, and "$top" to the first. The fragment that
        // handles the event removes it from the bus.
        Issues.post(scrollTo(0, "$bottom"));
        assertEquals(2, pager().getCurrentItem());
        assertNull("the vertical that acts removes the sticky event", EventBus.getDefault().getStickyEvent(ScrollToBlockEvent.class));
        Issues.post(scrollTo(0, "$top"));
        assertEquals(0, pager().getCurrentItem());
        // A deck block id moves the pager to that block's slide; a popup id also opens the popup.
        Issues.post(scrollTo(0, "b3"));
        assertEquals(2, pager().getCurrentItem());
        Issues.post(scrollTo(0, "p1"));
        assertEquals(1, pager().getCurrentItem());
        assertEquals(View.VISIBLE, issues.view("p1").getVisibility());

        // Position 3 is not this fragment's, so the deck stays on slide 1 and the sticky event is
        // left on the bus.
        Issues.post(scrollTo(3, "b3"));
        assertEquals(1, pager().getCurrentItem());
        assertNotNull(EventBus.getDefault().getStickyEvent(ScrollToBlockEvent.class));

        // a vertical without a tower, then one without a deck
        issues.after();
        issues.create();
        issues.write("", DECK);
        // An unknown id in a vertical without a tower must not throw, and a tower-only vertical
        // still scrolls its tower.
        issues.show().scrollToBlock("nowhere");
        issues.after();
        issues.create();
        issues.write("", TOWER);
        issues.show().scrollToBlock("t1");
        assertEquals(1500 - 50, tower().getScrollY());
    }

    @Test
    public void transitionEventMovesTheDeckOverItsDurationOrBackToTheFirstSlide() throws Exception {
        issues.write("", DECK);
        issues.show();
        TransitionEvent event = new TransitionEvent();
        event.mTransition = new Transition();
        // The transition is expected to land on the third slide, index 2, and to set its 700 ms
        // duration on the pager's scroller along with the pager's autoplayBlocked flag.
        event.mTransition.targetSlideId = "s3";
        event.mTransition.duration = 700;

        Issues.post(event);
        assertEquals(2, pager().getCurrentItem());
        assertEquals(700, pager().scroller.getDuration());
        assertTrue(pager().autoplayBlocked);

        // An empty transition has no target slide and sends the deck back to slide 0.
        Issues.post(new TransitionEvent());
        assertEquals(0, pager().getCurrentItem());
    }

    private void tap(View view, long time) {
        // One tap: a down and an up 50 ms apart at (300, 300).
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 300, 300, 0));
    }

    @Test
    public void aDoubleTapTogglesTheTowerAndFadesTheDeck() throws Exception {
        issues.write("doubleTapTogglesTower=\"true\" towerFade=\"0.6\"", DECK + TOWER);
        View vertical = ((android.view.ViewGroup) issues.show().getView()).getChildAt(0);

        long now = SystemClock.uptimeMillis();
        // Two taps 150 ms apart hide the tower as INVISIBLE and leave the deck opaque. The next
        // pair, 850 ms later, shows the tower again with the deck at 0.6 alpha.
        tap(vertical, now);
        tap(vertical, now + 150);
        assertEquals(View.INVISIBLE, tower().getVisibility());
        assertEquals(1f, pager().getAlpha(), 0);

        tap(vertical, now + 1000);
        tap(vertical, now + 1150);
        assertEquals(View.VISIBLE, tower().getVisibility());
        assertEquals(0.6f, pager().getAlpha(), 0.001);
    }

    @Test
    public void scrollingTheTowerFadesTheDeckOverTheVerticalsBackground() throws Exception {
        issues.write("towerFade=\"0.6\" backgroundColor=\"#202020\"", DECK + TOWER);
        issues.show();
        // The vertical's backgroundColor becomes the background of the verticalFrame behind the
        // deck.
        assertEquals(Color.parseColor("#202020"), ((android.graphics.drawable.ColorDrawable) issues.controller.get().findViewById(R.id.verticalFrame).getBackground()).getColor());

        // 100 is short of the 256 pixels before fading begins, so the deck stays opaque.
        tower().scrollTo(0, 100);
        assertEquals(1f, pager().getAlpha(), 0);
        // past 1024 - 768 = 256 the deck fades over 768 pixels, down to 1 - 0.6
        tower().scrollTo(0, 256 + 384);
        assertEquals(0.5f, pager().getAlpha(), 0.001);
        tower().scrollTo(0, 1000);
        assertEquals(0.4f, pager().getAlpha(), 0.001);
    }

    @Test
    public void pagingTheDeckReachesTheFragmentThroughTheIndicator() throws Exception {
        issues.write("", DECK);
        VerticalFragment fragment = issues.show();
        // Paging the deck updates the fragment's selectedSlideId to the id of the new slide.
        pager().setCurrentItem(1);
        assertEquals("s2", fragment.selectedSlideId);
    }
}
