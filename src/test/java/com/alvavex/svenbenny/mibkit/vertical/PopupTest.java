/*
 * Shows a vertical of popups, clickable areas, HTML blocks and a slideshow. It checks what
 * toggleBlock, triggerClickableArea and VerticalActionHandler.hidePopupsFor do to view visibility,
 * WebView loads, modal dialogs and started ACTION_VIEW intents. Each test writes the same vertical
 * and shows it through the Issues rule, and URLs opened by areas are read back from the host
 * activity's started intents.
 */
package com.alvavex.svenbenny.mibkit.vertical;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.bookmarks.BookmarkStore;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Popups, clickable areas, HTML blocks, slideshows and bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1124dp-port-mdpi")
public class PopupTest {
    /**
     * g1 and g2 are inline popups in group g. g2 is open from the start and triggered by "shop";
     * g1 holds a page, a visible area and an autoplaying video. m0 to m2 are modal popups with no
     * animation, zoom and flip. Block a has a page, a hidden "shop" area and a two-image slideshow
     * that flips each second. s2 has a visible area, and the tower repeats "shop" beside "tw".
     */
    static final String VERTICAL = "<deck><slide id=\"s1\">"
            + "<block id=\"g1\" width=\"100\" height=\"100\" popup=\"inline\" group=\"g\"><html src=\"g1.html\"/>"
            + "<area identifier=\"promo\" visibility=\"visible\" url=\"https://example.com/promo\"/>"
            + "<media id=\"gv\" type=\"inline\" src=\"gv.mp4\" autoplay=\"always\"/></block>"
            + "<block id=\"g2\" width=\"100\" height=\"100\" popup=\"inline\" group=\"g\" visibleOnStart=\"true\" trigger=\"shop\"/>"
            + "<block id=\"m0\" popup=\"modal\"/><block id=\"m1\" popup=\"modal\" animation=\"zoom\"/><block id=\"m2\" popup=\"modal\" animation=\"flip\"/>"
            + "<block id=\"a\" width=\"100\" height=\"100\"><html src=\"page.html\"/><area identifier=\"shop\" visibility=\"hidden\" url=\"https://example.com/shop\"/>"
            + "<slideshow autoplay=\"true\" interval=\"1000\"><image src=\"a.png\"/><image src=\"b.png\"/></slideshow></block>"
            + "</slide><slide id=\"s2\"><block id=\"x\"><area identifier=\"two\" visibility=\"visible\" url=\"https://example.com/two\"/></block></slide></deck>"
            + "<tower><block id=\"t\" y=\"1500\" width=\"100\" height=\"100\"><area identifier=\"shop\" url=\"https://example.com/tower\"/>"
            + "<area identifier=\"tw\" url=\"https://example.com/tower\"/></block></tower>";

    @Rule
    public Issues issues = new Issues();

    private String startedUrl() {
        Intent intent = shadowOf(issues.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private String loadedUrl(String blockId) {
        // The block's WebView is its first child, and the shadow reports the last URL it loaded.
        WebView webView = (WebView) ((ViewGroup) issues.view(blockId)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private DialogFragment modal() {
        // Idling first lets the dialog fragment transaction commit, so the lookup by the
        // "modal_popup" tag sees the current dialog, or null.
        shadowOf(getMainLooper()).idle();
        return (DialogFragment) issues.controller.get().getSupportFragmentManager().findFragmentByTag("modal_popup");
    }

    @Test
    public void toggleBlockOpensAndClosesAnInlinePopupAndTheRestOfItsGroup() throws Exception {
        issues.write("", VERTICAL);
        VerticalFragment fragment = issues.show();
        // g2 is visible before any action because it is marked visibleOnStart.
        assertEquals(View.VISIBLE, issues.view("g2").getVisibility());

        // Opening g1 closes g2 of the same group, autoplays g1's video, loads g1.html from the
        // issue folder and opens the URL of its visible area.
        fragment.toggleBlock("g1", null);
        assertEquals(View.VISIBLE, issues.view("g1").getVisibility());
        assertEquals(View.GONE, issues.view("g2").getVisibility());
        assertTrue(issues.<AlvaVexVideoView>view("gv").isPlaying());
        assertEquals(Uri.fromFile(new File(issues.getRoot(), "g1.html")).toString(), loadedUrl("g1"));
        assertEquals("https://example.com/promo", startedUrl());

        // Closing blanks the WebView with about:blank. "open" and "close" set the state whatever
        // it was before.
        fragment.toggleBlock("g1", null);
        assertEquals(View.GONE, issues.view("g1").getVisibility());
        assertEquals("about:blank", loadedUrl("g1"));
        fragment.toggleBlock("g2", "open");
        assertEquals(View.VISIBLE, issues.view("g2").getVisibility());
        fragment.toggleBlock("g2", "close");
        assertEquals(View.GONE, issues.view("g2").getVisibility());
    }

    @Test
    public void toggleBlockShowsOneModalPopupInTheStyleOfItsAnimation() throws Exception {
        issues.write("", VERTICAL);
        VerticalFragment fragment = issues.show();

        fragment.toggleBlock("m0", null);
        DialogFragment first = modal();
        // Each animation maps to its own dialog theme. The dialogs share the one tag, so each new
        // modal replaces the one before.
        assertEquals(R.style.ModalPopup, first.getTheme());
        fragment.toggleBlock("m1", null);
        assertEquals(R.style.ModalPopup_zoom, modal().getTheme());
        assertFalse("a second one replaces the first", first.isAdded());
        fragment.toggleBlock("m2", null);
        assertEquals(R.style.ModalPopup_flip, modal().getTheme());
        fragment.toggleBlock("m2", "close");
        assertNull(modal());
    }

    @Test
    public void hidePopupsForHidesThePopupsTriggeredByTheItemOnly() throws Exception {
        issues.write("", VERTICAL);
        VerticalFragment fragment = issues.show();
        // g1 is forced visible to show that the call leaves popups with another trigger, or none,
        // alone.
        issues.view("g1").setVisibility(View.VISIBLE);

        // g2 is the popup that names "shop" as its trigger, so it is hidden.
        VerticalActionHandler.hidePopupsFor(fragment.getView(), fragment.vertical, "shop");
        assertEquals(View.GONE, issues.view("g2").getVisibility());
        assertEquals(View.VISIBLE, issues.view("g1").getVisibility());
    }

    @Test
    public void clickableAreasOpenTheirUrlWhenTriggeredTappedOrShown() throws Exception {
        issues.write("", VERTICAL);
        VerticalFragment fragment = issues.show();

        // "shop" exists in both the deck and the tower, and the deck's URL wins; "tw" is found in
        // the tower.
        fragment.triggerClickableArea("shop");
        assertEquals("the deck before the tower", "https://example.com/shop", startedUrl());
        fragment.triggerClickableArea("tw");
        assertEquals("https://example.com/tower", startedUrl());
        ((ViewGroup) issues.view("a")).getChildAt(1).performClick();
        assertEquals("https://example.com/shop", startedUrl());
        ((DeckViewPager) issues.controller.get().findViewById(R.id.deckViewPager)).setCurrentItem(1);
        assertEquals("https://example.com/two", startedUrl());
    }

    @Test
    public void pagesLoadAndSlideshowsFlipWhileTheirSlideShows() throws Exception {
        issues.write("", VERTICAL);
        issues.show();
        Issues.select(0);
        // Block a's children are the WebView, the area and the slideshow's ViewFlipper, in that
        // order.
        ViewFlipper flipper = (ViewFlipper) ((ViewGroup) issues.view("a")).getChildAt(2);
        // Selection loads the page and starts flipping at the slideshow's 1000 ms interval;
        // leaving the slide unloads the page and stops the flipper.
        assertEquals(Uri.fromFile(new File(issues.getRoot(), "page.html")).toString(), loadedUrl("a"));
        assertTrue(flipper.isFlipping());
        assertEquals(1000, flipper.getFlipInterval());

        ((DeckViewPager) issues.controller.get().findViewById(R.id.deckViewPager)).setCurrentItem(1);
        assertEquals("about:blank", loadedUrl("a"));
        assertFalse(flipper.isFlipping());
    }

    @Test
    public void theBookmarkIconAddsAndRemovesTheVerticalAndShowsItsState() throws Exception {
        issues.write("", VERTICAL);
        BookmarkStore store = new BookmarkStore(RuntimeEnvironment.getApplication());
        // With bookmarkEnabled the icon is shown. Each click toggles both its selected state and
        // the store's entry for issue "issue1" and vertical "Cover".
        issues.show(store, true, false);
        View icon = issues.controller.get().findViewById(R.id.bookmarkIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());

        icon.performClick();
        assertTrue(icon.isSelected());
        assertTrue(store.isBookmarked("issue1", "Cover"));
        icon.performClick();
        assertFalse(icon.isSelected());
        assertFalse(store.isBookmarked("issue1", "Cover"));

        // The third click leaves the vertical bookmarked. after and create replace the activity
        // and the folder but keep the store, so the new fragment is expected to read the bookmark
        // back.
        icon.performClick();
        issues.after();
        issues.create();
        issues.write("", VERTICAL);
        issues.show(store, true, false);
        // Gives the icon up to 100 rounds of 20 ms of real time, idling the main looper each
        // round, and stops as soon as the icon is selected.
        for (int i = 0; i < 100 && !issues.controller.get().findViewById(R.id.bookmarkIcon).isSelected(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(issues.controller.get().findViewById(R.id.bookmarkIcon).isSelected());
    }
}
