/*
 * Shows one vertical of an issue: a horizontally paged deck of slides, a vertically scrolling
 * tower over it, or both, parsed from the vertical's XML and scaled to the screen. The lifecycle
 * methods build the views and save or restore selection, slide position and audio state. EventBus
 * events drive scrolling, slide transitions, double taps and selection. Selection starts the
 * current slide's media and posts an entry analytics event. Unselection pauses audio, releases
 * extra players and posts the viewed duration. Shared lists record which media already played
 * once, per issue or per vertical.
 */
package com.alvavex.svenbenny.mibkit.vertical;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.DeckPagerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.bookmarks.BookmarkStore;
import com.alvavex.svenbenny.mibkit.parser.VerticalParser;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.TransitionEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.BlockType;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.ModalType;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.VisibilityMode;
import com.alvavex.svenbenny.mibkit.utils.AudioPlayer;
import com.alvavex.svenbenny.mibkit.utils.DebugLog;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.MediaPlayerProvider;
import com.alvavex.svenbenny.mibkit.utils.ViewIdResolver;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.DeckViewSlideIndicator;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.alvavex.svenbenny.mibkit.views.TowerScrollListener;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;
import com.alvavex.svenbenny.mibkit.views.VerticalView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

import de.greenrobot.event.EventBus;

/**
 * Registers itself with the tower scroll view as its scroll listener, only when tower fading is
 * enabled, so onTowerScrolled can fade the deck beneath.
 */
public class VerticalFragment extends Fragment implements TowerScrollListener {

    static final String TAG = VerticalFragment.class.getSimpleName();

    /**
     * Index of this vertical in the issue. Each event handler compares it with the event's
     * position to ignore events meant for other verticals.
     */
    public int position;
    private String verticalPath;
    private String issueGuid;
    public Vertical vertical;
    public String verticalName;
    /**
     * Set once a fullscreen media block has been started. While true, further fullscreen autoplay
     * or media events are skipped. onResume resets it to false, and the tower may update it in
     * onEnter.
     */
    private boolean externalMediaReturned = false;
    /**
     * True while this vertical is the one selected in the pager. onResume only restores audio and
     * enters when this is set.
     */
    public boolean selected;
    /**
     * Selection state read back from a saved instance state (saved from selected). Decides whether
     * restored audio goes straight into the live player or is stashed.
     */
    private boolean wasSelected = false;
    /**
     * Set by onEnter so that onResume does not enter a second time. It survives recreation through
     * the saved instance state.
     */
    private boolean selectionTriggered = false;
    public String selectedSlideId;
    /**
     * True when the vertical needs an orientation other than the current one. While set, a
     * selection event leaves the fragment unselected.
     */
    private boolean orientationMismatch = false;

    boolean compactVertical;
    private boolean bookmarkEnabled;
    View bookmarkIcon;

    /**
     * the value this size has been scaled with
     */
    private float scale;
    private IssueSize issueSize;

    private boolean hideIfInvalidOrientation = false;
    private String mibVersion;

    /**
     * Static, so every instance shares the store passed to the most recent newInstance call. It is
     * not kept in the arguments bundle.
     */
    static BookmarkStore bookmarks;

    private TowerScrollView towerScrollView;
    GestureDetector gestureDetector;
    String mibPath;
    float hotzoneMargin;
    IssueBorder issueBorder;
    /**
     * Fraction of the deck's opacity that the tower fade may remove. The deck's alpha never drops
     * below 1 minus this value.
     */
    private float towerFadeRange;
    private DeckViewPager deckViewPager;
    /**
     * Maps a media block id to whether its inline video was playing when last paused or saved.
     * startSlideMedia uses it to resume those videos.
     */
    private Map<String, MediaPlaybackState> mediaPlaybackStates = new HashMap<>();

    // media that may only play once per issue - a so called 'once()' condition
    public ArrayList<String> mediaPlayedIssues = new ArrayList<>();

    // allow for a media file to play once per vertical
    public ArrayList<String> mediaPlayedVerticals = new ArrayList<>();

    /**
     * Main player, tied to this vertical's position, used for non-sound-effect media. Its state is
     * saved in onPause and restored in onResume or from the instance state.
     */
    public AudioPlayer mediaState;
    /**
     * Extra players made by createMediaState for sound effects. Each removes itself when it
     * finishes. onPause saves and releases the rest, and unselection releases them.
     */
    ArrayList<AudioPlayer> pendingMediaStates = new ArrayList<>();
    /**
     * States of pending players released in onPause. onResume rebuilds them as new players, but
     * only if the vertical is selected.
     */
    private ArrayList<Bundle> savedMediaBundles = new ArrayList<>();
    /**
     * Audio state of the main player held while it cannot be restored at once, such as after pause
     * or with an orientation mismatch. It is copied out in onSaveInstanceState or restored in
     * onResume.
     */
    private Bundle savedMediaState;
    /**
     * Time of the last onEnter. Unselection uses it to report the viewed duration in whole
     * seconds.
     */
    private Time enteredTime;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Index of the slide whose media was last started. It starts at 0, the pager's first page.
        private int shownPosition;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The slide that was shown is paused once, so that pauseSlideMedia records which of
            // its videos played.
            if (position != shownPosition) {
                // Must run before shownPosition moves on, because it pauses the slide that is
                // leaving.
                VerticalFragment.this.pauseSlideMedia(vertical.getDeck().slides.get(shownPosition));
                shownPosition = position;
            }
            // Media starts for the pager's current slide, not the raw position argument. This
            // holds even when the position did not change.
            Slide slide = VerticalFragment.this.deckViewPager.getCurrentSlide();
            if (slide != null) {
                VerticalFragment.this.startSlideMedia(slide);
            }
        }
    };


    /**
     * Same as the full factory with hideIfInvalidOrientation set to false, so a wrong orientation
     * shows a turn overlay instead of hiding the view.
     */
    public static VerticalFragment newInstance(int position, String verticalPath, BookmarkStore bookmarkStore, String issueGuid, String mibPath, float hotzoneMargin, String verticalName, IssueSize size, boolean compactVertical, boolean bookmarkEnabled, String mibVersion) {
        return newInstance(position, verticalPath, bookmarkStore, issueGuid, mibPath, hotzoneMargin, verticalName, size, compactVertical, bookmarkEnabled, mibVersion, false);
    }

    /**
     * Puts every setting in the arguments bundle under fixed keys that onCreate reads back, so the
     * framework can recreate the fragment with them. The bookmark store is the one exception.
     */
    public static VerticalFragment newInstance(int position, String verticalPath, BookmarkStore bookmarkStore, String issueGuid, String mibPath, float hotzoneMargin, String verticalName, IssueSize size, boolean compactVertical, boolean bookmarkEnabled, String mibVersion, boolean hideIfInvalidOrientation) {
        VerticalFragment fragment = new VerticalFragment();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        args.putString("path", verticalPath);
        args.putString("issueGuid", issueGuid);
        args.putString("mibPath", mibPath);
        args.putFloat("hotzoneMargin", hotzoneMargin);
        args.putString("verticalName", verticalName);
        args.putParcelable("Issue size", size);
        args.putBoolean("compactVertical", compactVertical);
        args.putBoolean("enableBookmark", bookmarkEnabled);
        args.putString("mibVersion", mibVersion);
        args.putBoolean("hide_if_invalid_orientation", hideIfInvalidOrientation);
        fragment.setArguments(args);
        bookmarks = bookmarkStore;
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IssueSize size = null;
        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt("pos");
            verticalPath = args.getString("path");
            issueGuid = args.getString("issueGuid");
            mibPath = args.getString("mibPath");
            hotzoneMargin = args.getFloat("hotzoneMargin");
            verticalName = args.getString("verticalName");
            size = args.getParcelable("Issue size");
            compactVertical = args.getBoolean("compactVertical");
            bookmarkEnabled = args.getBoolean("enableBookmark");
            // Never put into the arguments by newInstance, so this reads false unless some other
            // caller set that key.
            externalMediaReturned = args.getBoolean("return from external media");
            mibVersion = args.getString("mibVersion");
            hideIfInvalidOrientation = args.getBoolean("hide_if_invalid_orientation");
        }

        // Only the selection flags come back here. The parsed vertical and media state are
        // restored later in onCreateView and onViewCreated.
        if (savedInstanceState != null) {
            wasSelected = savedInstanceState.getBoolean("wasSelected", false);
            selectionTriggered = savedInstanceState.getBoolean("selectionTriggered", false);
        }

        gestureDetector = new GestureDetector(getActivity(), new VerticalGestureListener(this));
        // The main player is created before any view exists, so onPause and onSaveInstanceState
        // can always query it.
        mediaState = new AudioPlayer(getActivity(), position);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Configuration configuration = getResources().getConfiguration();
        int orientation = configuration.orientation;

        // Scales the authored issue size to the display. For a 768 by 1024 issue and a scale of
        // 1.5, issueSize becomes 1536 high and 1152 wide. The int casts truncate fractions.
        scale = ViewIdResolver.calculateScale(getResources().getDisplayMetrics(), size);
        issueSize = new IssueSize((int)(size.height * scale), (int)(size.width * scale));
        // The border is computed from the raw window metrics and the current orientation. Its top
        // and side values later offset the bookmark icon, indicator and tower.
        issueBorder = new IssueBorder(metrics, orientation, issueSize.height, issueSize.width);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before a vertical has been parsed, so restore code also checks for a
        // non-null vertical.
        if (vertical != null) {
            outState.putParcelable("vertical", vertical);
            outState.putBoolean("selectionTriggered", selectionTriggered);
            // The live selected flag is stored under wasSelected, which onCreate reads back into
            // wasSelected.
            outState.putBoolean("wasSelected", selected);
            outState.putBoolean("return from external media", externalMediaReturned);
            // The saved orientation lets onViewCreated tell a rotation apart from a plain
            // recreation.
            outState.putInt("orientation", vertical.orientation);
            if (vertical.hasDeck) {
                if (deckViewPager != null) {
                    if (deckViewPager.getCurrentSlide() != null) {
                        outState.putString("selectedSlideId", deckViewPager.getCurrentSlide().id);
                    }
                }
            }
            outState.putStringArrayList("media has played once issue list", mediaPlayedIssues);
            outState.putStringArrayList("media has played once vertical list", mediaPlayedVerticals);
            // The live player is saved only when it can play here. Otherwise the stashed bundle
            // from onPause or onViewCreated is copied through, so pending audio survives another
            // recreation.
            if(!orientationMismatch && mediaState.active){
                mediaState.saveState(outState);

            }else{
                if(savedMediaState != null){
                    AudioPlayer.copyState(savedMediaState, outState, position);
                }
            }

            // Each entry becomes a key of the form id_playing, which restoreMediaPlaybackState
            // reads back for the same block id.
            for (Map.Entry<String, MediaPlaybackState> entry : mediaPlaybackStates.entrySet()) {
                outState.putBoolean(entry.getKey() + "_playing", entry.getValue().playing);
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The sticky registration delivers selection or scroll events posted before this view
        // existed. Matching handlers remove them so they are not delivered again. It pairs with
        // unregister in onDestroyView.
        EventBus.getDefault().registerSticky(this);

        boolean orientationHasChanged = false;
        if (savedInstanceState != null) {
            Configuration configuration = getResources().getConfiguration();
            int orientation = configuration.orientation;
            // A missing saved orientation defaults to the current one, which counts as no change.
            boolean orientationIsSame = savedInstanceState.getInt("orientation", orientation) == orientation;
            orientationHasChanged = !orientationIsSame;
            // The once-per-vertical list carries over only across a rotation. After any other
            // recreation it keeps its fresh empty value, so such media can play again. The
            // once-per-issue list is always restored.
            if (orientationHasChanged) {
                mediaPlayedVerticals = savedInstanceState.getStringArrayList("media has played once vertical list");
            }
            mediaPlayedIssues = savedInstanceState.getStringArrayList("media has played once issue list");
        }

        // onCreateView has already run by this point, so vertical and deckViewPager reflect the
        // new layout. The pager is moved to the slide whose id was saved, matched exactly.
        if (orientationHasChanged &&  vertical != null && vertical.hasDeck) {
            String id = savedInstanceState.getString("selectedSlideId", null);

            if (id != null && vertical != null && vertical.getDeck() != null) {
                if (deckViewPager != null) {
                    ArrayList<Slide> slides = vertical.getDeck().slides;

                    for (int i = 0; i < slides.size(); i++) {
                        if (slides.get(i).id.equals(id)) {
                            deckViewPager.setCurrentItem(i);
                            break;
                        }
                    }
                }
            }
        }

        //check for saved state
        if (vertical != null && savedInstanceState != null) {
            if (!orientationMismatch) {
                // Only when the vertical was and still is selected, and fits the orientation, does
                // the saved audio go into the live player. Otherwise it is stashed for onResume or
                // a later save.
                if (wasSelected && selected) {
                    mediaState.restoreState(savedInstanceState);
                } else {
                    if (wasSelected) {
                    if (savedMediaState == null) {
                        savedMediaState = new Bundle();
                    }
                    AudioPlayer.copyState(savedInstanceState, savedMediaState, position);
                    }
                }
            } else {
                if (wasSelected) {
                    if (savedMediaState == null) {
                        savedMediaState = new Bundle();
                    }

                    AudioPlayer.copyState(savedInstanceState, savedMediaState, position);
                }
            }

            // Rebuilds the map of inline video playing flags for every media block on every slide
            // and in the tower. A block with no saved key gets false.
            if (vertical.getDeck() != null) {
                for (Slide slide : vertical.getDeck().slides) {
                    for (Block block : slide.blocks) {
                        restoreMediaPlaybackState(block, savedInstanceState);
                    }
                }
            }
            if (vertical.getTower() != null) {
                for (Block block : vertical.getTower().blocks) {
                    restoreMediaPlaybackState(block, savedInstanceState);
                }
            }
        }

        // With hiding disabled, a vertical in the wrong orientation stays visible. The turn
        // overlay covers it instead, and its touch listener returns true so it consumes every
        // touch before the content gets it.
        if (!hideIfInvalidOrientation) {
            if (vertical.requiredOrientation != Configuration.ORIENTATION_UNDEFINED) {
                View turnOverlay = view.findViewById(R.id.turn_overlay);
                if (getResources().getConfiguration().orientation != vertical.requiredOrientation) {
                    turnOverlay.setVisibility(View.VISIBLE);
                    turnOverlay.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates a fresh state for each media item in the block, so earlier entries for the same id
     * are replaced.
     */
    private void restoreMediaPlaybackState(Block block, Bundle bundle) {
        for (AbstractBlockItem item : block.items) {
            if (item instanceof MediaBlock) {
                MediaBlock mediaBlock = (MediaBlock) item;
                MediaPlaybackState state = new MediaPlaybackState(this);
                state.playing = bundle.getBoolean(mediaBlock.id + "_playing", false);
                mediaPlaybackStates.put(mediaBlock.id, state);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The main player is saved into the stash and released only when active, so an inactive
        // player leaves any older stash untouched.
        if(mediaState.active) {
            if (savedMediaState == null) {
                savedMediaState = new Bundle();
            }
            mediaState.saveState(savedMediaState);
            mediaState.release();
        }
        // Each pending player's state is kept as a bundle because the players are released. The
        // list is cleared so unselection or finish callbacks no longer reach them.
        for (AudioPlayer player : pendingMediaStates) {
            Bundle bundle = new Bundle();
            player.saveState(bundle);
            player.release();
            savedMediaBundles.add(bundle);
        }
        pendingMediaStates.clear();
    }

    @Override
    public final void onResume() {
       // Only a selected vertical restores audio. Unselected verticals keep their stashed bundles
       // until selected, saved or paused again.
       if(selected){
            if(savedMediaState != null){
                mediaState.restoreState(savedMediaState);
                savedMediaState = null;
            }
            for(Bundle bundle : savedMediaBundles){
                AudioPlayer state = new AudioPlayer(getActivity(), AudioPlayer.NO_POSITION);
                state.restoreState(bundle);
                pendingMediaStates.add(state);
            }
            savedMediaBundles.clear();
           // Runs onEnter for a vertical that was selected but never entered, such as one selected
           // before a recreation.
           if(!selectionTriggered){
               onEnter();
           }
        }
        // Reset on every resume, so a fullscreen media block may autoplay again after returning to
        // the fragment.
        externalMediaReturned = false;
        super.onResume();
    }


    //event handlers

    public void onEventMainThread(ScrollToBlockEvent event) {

        if (position == event.mPosition) {
            // The sticky event is removed before scrolling so a later sticky registration does not
            // repeat the scroll.
            EventBus.getDefault().removeStickyEvent(event);

            scrollToBlock(event.mBlockID, event.mAction);
        }

    }

    public void onEventMainThread(DoubleTapEvent event) {
        if (position == event.mPosition) {
            if (vertical.doubleTapTogglesTower) {
                if (vertical.getDeck() != null) {
                    if (towerScrollView != null) {
                        // INVISIBLE marks the tower as hidden. The tap flips the tower between
                        // VISIBLE and INVISIBLE, revealing or covering the deck.
                        boolean showingDeckView = towerScrollView.getVisibility() != View.INVISIBLE;
                        towerScrollView.setVisibility(showingDeckView ? View.INVISIBLE : View.VISIBLE);

                        if (vertical.towerFadeEnabled) {
                            if (deckViewPager != null) {
                                // Alpha for the deck when the tower becomes visible again. With
                                // the tower scrolled 256 pixels, an issue height of 1024 and a
                                // fade range of 0.8: 1 - 512/1024 = 0.5, times 0.8 gives 0.4,
                                // above the 0.2 floor. When the tower is hidden the deck is shown
                                // fully opaque.
                                float portionOfDeckView = 1f - ((towerScrollView.getScrollY() * 2f) / issueSize.height);
                                portionOfDeckView *= towerFadeRange;
                                if (portionOfDeckView < 1f - towerFadeRange) {
                                    portionOfDeckView = 1f - towerFadeRange;
                                }
                                deckViewPager.setAlpha(showingDeckView ? 1 : portionOfDeckView);
                            }
                        }
                    }
                }
            }
        }
    }

    public void onEventMainThread(TransitionEvent event) {
        if (position == event.mPosition) {
            DebugLog.debug("VerticalFragment", "TransitionEvent received!");
            if (event.mTransition != null) {
                Deck deck = this.vertical.getDeck();
                if (deck != null) {
                    int targetPosition = 0;
                    List<Slide> slides = deck.slides;

                    // No break, so the last slide whose id matches, ignoring case, wins. Position
                    // 0 is used when none match.
                    for (int i = 0; i < slides.size(); i++) {
                        targetPosition = slides.get(i).id.equalsIgnoreCase(event.mTransition.targetSlideId) ? i : targetPosition;
                    }
                    DebugLog.debug("VerticalFragment", "not empty, changing to position " + targetPosition);
                    this.deckViewPager.transitionTo(targetPosition, event.mTransition);
                }
            } else {
                DebugLog.debug("VerticalFragment", "Empty TransitionEvent!");
                // Go to position 0, but only if it hasn't been done! We check this in a crude way:
                boolean scrolling = this.deckViewPager.scroller != null && !this.deckViewPager.scroller.isFinished();
                if ((this.deckViewPager.getCurrentItem() != 0) || scrolling) {
                    DebugLog.debug("VerticalFragment", "Changing to view 0!");
                    this.deckViewPager.transitionTo(0, new Transition());
                }
            }
        }
    }

    public void onEventMainThread(VerticalSelectedEvent event) {
        // Events for another position or another issue unselect this fragment, but only if it was
        // selected.
        if (event.mPosition == position && issueGuid.equals(event.mIssueGUID)) {
            EventBus.getDefault().removeStickyEvent(event);
            // onEnter runs only on a change from unselected to selected and only if the
            // orientation fits. A repeated event for an already selected vertical does not
            // re-enter.
            boolean shouldCallEnter = !(orientationMismatch || selected);
            selected = !orientationMismatch;

            if (shouldCallEnter) {
                onEnter();
            }
        } else if (selected) {
            selected = false;
            //pause all audio
            if (vertical.deck != null && !vertical.deck.slides.isEmpty()) {
                for (Slide slide : vertical.deck.slides) {
                    for (Block block : slide.blocks) {
                        for (AbstractBlockItem item : block.items) {
                            if (item instanceof MediaBlock) {
                                MediaBlock mediaBlock = (MediaBlock) item;
                                if (mediaBlock.type == BlockType.AUDIO && !mediaBlock.persistent) {
                                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaState, mediaBlock, "pause", vertical.name, issueGuid);
                                }
                            }
                        }
                    }
                }
            }
            if (vertical.tower != null && !vertical.tower.blocks.isEmpty()) {
                for (Block block : vertical.tower.blocks) {
                    for (AbstractBlockItem item : block.items) {
                        if (item instanceof MediaBlock) {
                            MediaBlock mediaBlock = (MediaBlock) item;
                            if (mediaBlock.type == BlockType.AUDIO && !mediaBlock.persistent) {
                                VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaState, mediaBlock, "pause", vertical.name, issueGuid);
                            }
                        }
                    }
                }
            }
            DebugLog.debug(TAG, "onVerticalUnselected " + position);
            if (deckViewPager != null) {
                Slide currentSlide = deckViewPager.getCurrentSlide();
                if (currentSlide != null) {
                    // Records which inline videos were playing on the visible slide before they
                    // are paused, so they resume when the vertical is entered again.
                    pauseSlideMedia(currentSlide);
                }
            }
            if (towerScrollView != null) {
                towerScrollView.onVerticalUnselected();
            }
            // The main player is stopped and every sound-effect player is released, so no audio
            // from this vertical continues after unselection.
            mediaState.stop();
            for (AudioPlayer player : pendingMediaStates) {
                player.release();
            }
            pendingMediaStates.clear();

            AnalyticsEvent analyticsEvent = new AnalyticsEvent();
            analyticsEvent.mEventDescription = "Article Viewed";
            if (vertical != null) {
                analyticsEvent.mParameters.put("article", vertical.name);
            }
            analyticsEvent.mParameters.put("issue", issueGuid);
            if (enteredTime != null) {
                Time now = new Time();
                now.setToNow();
                // Duration in whole seconds since onEnter. An entry at 10:00:00 and an exit at
                // 10:02:05 report "125". It is left out when the vertical was never entered.
                long seconds = (now.toMillis(false) - enteredTime.toMillis(false)) / 1000;
                analyticsEvent.mParameters.put("duration", String.valueOf(seconds));
            }
            EventBus.getDefault().post(analyticsEvent);
        }
    }

    private void onEnter() {
        DebugLog.debug(TAG, "onVerticalSelected " + position);
        // Expects onCreateView to have set deckViewPager. A pager with no slides returns null, so
        // no slide media starts.
        Slide slide = deckViewPager.getCurrentSlide();
        if (slide != null) {
            boolean playbackAllowed = !deckViewPager.autoplayBlocked;
            if (playbackAllowed) {
                startSlideMedia(slide);
            }
        }
        if (towerScrollView != null) {
            // The tower returns the new value of the fullscreen flag, so its own media may mark
            // fullscreen playback as done.
            externalMediaReturned = towerScrollView.onVerticalSelected(externalMediaReturned);
        }

        enteredTime = new Time();
        enteredTime.setToNow();

        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
        analyticsEvent.mEventDescription = "Article Entered";
        analyticsEvent.mParameters.put("issue", issueGuid);
        analyticsEvent.mParameters.put("article", vertical.name);
        EventBus.getDefault().post(analyticsEvent);

        // Marks the entry as done so onResume does not call onEnter again for the same selection.
        selectionTriggered = true;
    }

    private void startSlideMedia(Slide slide) {
        // Remembers which slide's media was started last.
        selectedSlideId = slide.id;
        for (Block block : slide.blocks) {
            // Blocks inside popups that start hidden are skipped. Their media starts when
            // toggleBlock opens them.
            if (block.popup != null && !block.popup.visibleOnStart) {
                continue;
            }
            for (AbstractBlockItem item : block.items) {
                if (item instanceof MediaBlock) {
                    MediaBlock mediaBlock = (MediaBlock) item;
                    if (mediaBlock.autoplay != 0) {
                        if (mediaBlock.type == BlockType.SOUNDEFFECT) {
                            // Each sound effect gets its own new player from createMediaState, so
                            // effects can overlap each other and the main player.
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), createMediaState(), mediaBlock, "play", vertical.name, issueGuid);
                        } else {
                            if (mediaBlock.type == BlockType.FULLSCREEN) {
                                // The first fullscreen autoplay sets the flag and plays. Later
                                // ones are skipped until onResume clears it.
                                if (externalMediaReturned) {
                                    continue; // already played
                                } else {
                                    externalMediaReturned = true;
                                }
                            }

                            // handle repeat conditions
                            if (mediaBlock.autoplay == MediaBlock.ONCE_PER_ISSUE) {
                                // check once() condition
                                if (mediaPlayedIssues.contains(mediaBlock.id)) {
                                    // we allow this only once and already did
                                    continue;
                                } else {
                                    // add to once list
                                    mediaPlayedIssues.add(mediaBlock.id);
                                }
                            }
                            // Like the per-issue check, but this list is restored only after a
                            // rotation, so such media can play again after other recreations.
                            if(mediaBlock.autoplay == MediaBlock.ONCE_PER_VERTICAL){
                                // check once per vertical
                                if(mediaPlayedVerticals.contains(mediaBlock.id)){
                                    continue;
                                } else {
                                    mediaPlayedVerticals.add(mediaBlock.id);
                                }
                            }

                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaState, mediaBlock, "play", vertical.name, issueGuid);
                        }
                    } else {
                        // Media without autoplay is not started. Only an inline video recorded as
                        // playing when paused is resumed, and only if it is not playing already.
                        AlvaVexVideoView videoView = getView().findViewById(ViewIdResolver.getViewId(mediaBlock.id));
                        if (videoView != null) {
                            MediaPlaybackState state = mediaPlaybackStates.get(mediaBlock.id);
                            if (state != null) {
                                if (state.playing && !videoView.isPlaying()) {
                                    videoView.start();
                                }
                            }
                        }
                    }
                } else if (item instanceof HtmlBlock) {
                    ((HtmlBlock) item).setActive(true);
                } else if (item instanceof ClickableAreaBlock) {
                    ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) item;
                    // Clickable areas are activated only when marked visible.
                    if (clickableAreaBlock.visibility == VisibilityMode.Visible) {
                        clickableAreaBlock.activate(getActivity());
                    }
                } else if (item instanceof SlideShowBlock) {
                    SlideShowBlock slideShow = (SlideShowBlock) item;
                    // Slide shows without autoplay are left for the user to start.
                    if (slideShow.autoPlay) {
                        slideShow.start();
                    }
                }
            }
        }
    }

    /**
     * The counterpart of startSlideMedia: inline videos, HTML items and autoplaying slide shows on
     * the slide are stopped. Other media types are untouched.
     */
    private void pauseSlideMedia(Slide slide) {
        for (Block block : slide.blocks) {
            for (AbstractBlockItem item : block.items) {
                if (item instanceof MediaBlock) {
                    MediaBlock mediaBlock = (MediaBlock) item;
                    if (mediaBlock.type == BlockType.INLINE) {
                        AlvaVexVideoView videoView = getView().findViewById(ViewIdResolver.getViewId(mediaBlock.id));
                        if (videoView != null) {
                            // The playing flag is read before the pause action, which is what lets
                            // startSlideMedia resume exactly the videos that were running.
                            MediaPlaybackState state = new MediaPlaybackState(this);
                            state.playing = videoView.isPlaying();
                            mediaPlaybackStates.put(mediaBlock.id, state);
                        }
                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaState, mediaBlock, "pause", vertical.name, issueGuid);
                    }
                } else if (item instanceof HtmlBlock) {
                    ((HtmlBlock) item).setActive(false);
                } else if (item instanceof SlideShowBlock) {
                    SlideShowBlock slideShow = (SlideShowBlock) item;
                    if (slideShow.autoPlay) {
                        slideShow.stop();
                    }
                }
            }
        }
    }

    //Called to have the fragment instantiate its user interface view.
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning null here leaves vertical unset, and onViewCreated then does nothing with
        // saved state.
        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy, but it would not be used.
            DebugLog.debug(TAG, "No container for view, no view created");
            return null;
        }

        DebugLog.debug("VerticalFragment", "Creating view for " + verticalPath);

        // Any parcelled vertical from a saved state is used only when there is no path. With a
        // path the XML is parsed again for the current orientation and scale.
        vertical = null;
        if (savedInstanceState != null) {
            vertical = savedInstanceState.getParcelable("vertical");
        }
        if (verticalPath != null) {

            try {
                vertical = VerticalParser.parse(this.verticalPath + "/vertical.xml", getResources().getConfiguration().orientation, true, scale, mibPath);
            } catch (SAXException e1) {
                e1.printStackTrace();
            }

            // A parse failure prints its stack trace and leaves vertical null, so no view is
            // created.
            if (vertical == null) {
                DebugLog.debug(TAG, "No vertical.xml for vertical, no view created");
                return null;
            }
        }

        orientationMismatch = false;

        // An undefined required orientation fits any orientation, so the mismatch stays false.
        if (vertical.requiredOrientation != Configuration.ORIENTATION_UNDEFINED) {
            if (vertical.requiredOrientation != getResources().getConfiguration().orientation) {
                orientationMismatch = true;
            }
        }

        VerticalView verticalView = (VerticalView)inflater.inflate(R.layout.vertical, container, false);
        verticalView.setGestureDetector(gestureDetector);

        // A hidden, mismatched vertical returns before the deck and tower are set up, so
        // deckViewPager and towerScrollView keep their earlier values.
        if (orientationMismatch && hideIfInvalidOrientation) {
            verticalView.setVisibility(View.GONE);
            return verticalView;
        }


        if (bookmarkEnabled) {
            bookmarkIcon = verticalView.findViewById(R.id.bookmarkIcon);
            bookmarkIcon.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams bookmarkParams = (FrameLayout.LayoutParams) bookmarkIcon.getLayoutParams();
            // Moves the icon down by the border above the issue, and in non-compact mode in from
            // the side border, so it sits inside the issue area.
            bookmarkParams.topMargin += issueBorder.top;
            if (!compactVertical) {
                bookmarkParams.rightMargin += issueBorder.side;
            }
            bookmarkIcon.setLayoutParams(bookmarkParams);
            bookmarkIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The selected state flips first and decides below whether the bookmark is
                    // added or removed.
                    v.setSelected(!v.isSelected());

                    String name = null;
                    if (vertical != null) {
                        name = vertical.name;
                    } else if (verticalName != null) {
                        name = verticalName;
                    }
                    // Without any name the click is undone by flipping the state back.
                    if (name == null) {
                        v.setSelected(!v.isSelected());
                        return;
                    }
                    if (v.isSelected()) {
                        bookmarks.addBookmark(issueGuid, vertical.name, name);
                    } else {
                        bookmarks.removeBookmark(issueGuid, vertical.name);
                    }
                }
            });

            if (bookmarks != null) {
                // Runs only when a store was passed to newInstance.
                new BookmarkTask(this).execute();
            }

        }

        Deck deck = vertical.getDeck();
        deckViewPager = verticalView.findViewById(R.id.deckViewPager);
        if (deck != null) {
            deckViewPager.setVerticalPosition(this.position);
            deckViewPager.setHotZoneMargin(hotzoneMargin);
            deckViewPager.setIssueBorder(issueBorder);
            deckViewPager.setCompact(compactVertical);
            // Set adapter and view indicator
            deckViewPager.setAdapter(new DeckPagerAdapter(deck.slides, getActivity(), this.issueSize, scale));
            DeckViewSlideIndicator indicator = verticalView.findViewById(R.id.deckViewIndicator);
            indicator.setDeckViewPager(deckViewPager);
            indicator.setOnPageChangedListener(pageChangeListener);
            // In portrait, outside compact mode, the indicator moves right by the side border to
            // line up with the issue.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !compactVertical){
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) indicator.getLayoutParams();
                layoutParams.leftMargin += issueBorder.side;
                indicator.setLayoutParams(layoutParams);
            }
            int deckCount = deckViewPager.getCount();

            // One slide needs no indicator. An empty deck also gets a black pager background.
            if (deckCount <= 1) {

                indicator.setVisibility(View.GONE);
                if (deckCount == 0) {
                    deckViewPager.setBackgroundColor(Color.BLACK);
                }
            }
        } else {
            deckViewPager.setVisibility(View.GONE);
        }

        Tower tower = vertical.getTower();
        towerScrollView = verticalView.findViewById(R.id.TowerView);
        if (tower != null) {
            TowerScrollAdapter towerAdapter = new TowerScrollAdapter(getActivity(), scale, null, vertical.getTower().blocks, issueBorder, mibVersion);

            towerScrollView.setVerticalPosition(position);
            towerScrollView.setup(this.issueSize, compactVertical, issueGuid, hotzoneMargin);

            towerScrollView.setParentFragment(this);
            towerScrollView.setCompact(compactVertical);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)towerScrollView.getLayoutParams();
            lp.topMargin += issueBorder.top;
            // The tower is no taller than the screen or the scaled issue, whichever is smaller.
            // For a 1536 pixel issue on a 1280 pixel screen it is 1280.
            lp.height = Math.min(metrics.heightPixels, issueSize.height);
            towerScrollView.setLayoutParams(lp);

            TowerContentView towerView = (TowerContentView)inflater.inflate(R.layout.tower, towerScrollView, false);
            towerView.setTowerModel(tower);
            // The content view is made at least as tall as the adapter's total content height, so
            // the tower can scroll to every block.
            towerView.setMinimumHeight(towerAdapter.contentHeight);
            towerScrollView.addView(towerView);
            towerScrollView.setAdapter(towerAdapter);
            // With fading on, the frame gets the vertical's background color, the fade range is
            // stored, and this fragment listens to tower scrolls to change the deck's alpha.
            if (vertical.towerFadeEnabled) {
                verticalView.findViewById(R.id.verticalFrame).setBackgroundColor(vertical.backgroundColor);
                this.towerFadeRange = vertical.fadeRange;
                towerScrollView.setTowerScrollListener(this);
            }
        } else {
            if (towerScrollView != null) {
                towerScrollView.setVisibility(View.GONE);
            }
        }

        if(compactVertical && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // In compact portrait, the deck and tower are widened by the side border and moved
            // left by it. With a border of 100 and an issue width of 768 both are 868 wide with a
            // left margin of -100. One params object is shared by both views.
            int width = issueBorder.side + issueSize.width;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, issueSize.height);
            layoutParams.leftMargin = -issueBorder.side;
            layoutParams.height = Math.min(metrics.heightPixels, issueSize.height);
            deckViewPager.setLayoutParams(layoutParams);
            towerScrollView.setLayoutParams(layoutParams);
        }
        return verticalView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        DebugLog.debug("VerticalFragment", "Destroying view for " + verticalPath);

        // Pairs with registerSticky in onViewCreated, so a destroyed view receives no more events.
        EventBus.getDefault().unregister(this);

    }

    @Override
    public final void onTowerScrolled(int scrollY) {
        if (deckViewPager != null) {
            int issueHeight = issueSize.height;
            // Fading starts once the tower is scrolled by the issue height minus its width and
            // spans the width. For a height of 1024 and a width of 768, fading starts at 256 over
            // a range of 768. A scroll of 640 gives 1 - 384/768 = 0.5.
            int fadeStart = issueHeight - issueSize.width;
            float portionOfDeckView = 1;
            int range = issueHeight - fadeStart;
            portionOfDeckView -= this.towerFadeRange;
            if (scrollY < fadeStart) {
                portionOfDeckView = 1;
            } else if (scrollY > fadeStart) {
                scrollY -= fadeStart;
                portionOfDeckView = 1 - ((float) scrollY / range);
            }
            // The deck never becomes more transparent than 1 minus the fade range. With a range of
            // 0.8, alpha stays at or above 0.2.
            if (portionOfDeckView < 1f - this.towerFadeRange) {
                portionOfDeckView = 1f - this.towerFadeRange;
            }
            deckViewPager.setAlpha(portionOfDeckView);
        }
    }


    // scroll to a new block
    public final void scrollToBlock(String target) {
        this.scrollToBlock(target, null);
    }

    public final void scrollToBlock(String target, String blockAction) {
        TowerScrollView scrollView = getView().findViewById(R.id.TowerView);
        // "$top" and "$bottom" are reserved targets. Any other value is taken as a block id.
        if (target.equals("$top")) {
            // Jump to top slide!
            this.deckViewPager.setCurrentItem(0);
            if (scrollView != null) {
                View view = scrollView.getChildAt(0);
                if (view != null) {
                    // A content view with no height yet cannot scroll, so the scroll is stored on
                    // the tower view to be applied once layout gives it a height.
                    if (view.getHeight() == 0) {
                        // We'll set the scrolling once the height is available
                        scrollView.setPendingScroll(0);
                    }
                }
                scrollView.scrollTo(0, 0);
            }
        } else if (target.equals("$bottom")) {
            this.deckViewPager.setCurrentItem(this.deckViewPager.getCount() - 1);
            scrollView.fullScroll(View.FOCUS_DOWN);
        } else {
            // An openable block is toggled or set by blockAction first. The search below still
            // runs, so the view can also move to the block.
            Block targetBlock = vertical.openableBlocks.get(target);
            if (targetBlock != null) {
                this.toggleBlock(target, blockAction);
            }

            // Loop through all slides and check for matching block ID:
            List<Slide> slides = vertical.hasDeck ? vertical.getDeck().slides : new ArrayList<Slide>();
            // Deck slides are searched first. The first slide holding a block with the target id
            // becomes current, and the method returns.
            for (int i = 0; i < slides.size(); i++) {
                Slide slide = slides.get(i);
                for (Block block : slide.blocks) {
                    if (block.id != null && block.id.equals(target)) {
                        this.deckViewPager.setCurrentItem(i);
                        return;
                    }
                }
            }

            // If got here as of yet, we didn't succeed - perhaps it's on the tower:
            if (vertical.tower == null) {
                return;
            }
            for (Block block : vertical.tower.blocks) {
                if (block.id != null && block.id.equals(target)) {
                    // Found the correct block, adjust frame to correct position!
                    // But only if necessary
                    int scrollY = block.y - this.issueBorder.top;
                    View childView = scrollView.getChildAt(0);
                    // A target below the content's current height is deferred as a pending scroll
                    // until the content is tall enough.
                    if ((childView != null) && (scrollY > childView.getHeight())) {
                        scrollView.setPendingScroll(scrollY);
                    } else {
                        scrollView.scrollTo(0, scrollY);
                    }
                    break;
                }
            }
        }
    }


    public final void handleMediaEvent(String blockId, String mediaAction) {
        DebugLog.debug("VerticalFragment", "handleMediaEvent(" + blockId + ", " + mediaAction + ")");
        // Only ids found in the vertical's media block map are handled. An unknown id does
        // nothing.
        Block block = vertical.mediaBlocks.get(blockId);
        if (block != null) {
            for (AbstractBlockItem item : block.items) {
                if (item instanceof MediaBlock) {
                    MediaBlock mediaBlock = (MediaBlock) item;
                    if (mediaBlock.type == BlockType.SOUNDEFFECT) {
                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), createMediaState(), mediaBlock, mediaAction, vertical.name, issueGuid);
                    } else {
                        if (mediaBlock.type == BlockType.FULLSCREEN) {
                            if (externalMediaReturned) {
                                // Returns from the whole method, so items after an already played
                                // fullscreen block in the same block get no action.
                                return; // already played
                            } else {
                                externalMediaReturned = true;
                            }
                        }
                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaState, mediaBlock, mediaAction, vertical.name, issueGuid);
                    }
                }
            }
        }
    }


    /**
     * Open, close or toggle the block given by the passed ID.
     *
     * @param blockID ID of the block to be opened
     * @param action "open", "close" or null to toggle
     */
    public final void toggleBlock(String blockID, String action) {
        // Passed nowhere else; it only gives the open branch a way to create tracked sound-effect
        // players.
        MediaPlayerProvider provider = new MediaPlayerProvider() {
            @Override
            public AudioPlayer createPlayer() {
                return createMediaState();
            }
        };
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        View rootView = getView();
        Block block = vertical.openableBlocks.get(blockID);
        if (block != null) {
            String group = block.popup.group;
            // Modal blocks are shown as a dialog fragment. At most one exists at a time, because
            // any dialog tagged "modal_popup" is removed before a new one is shown.
            if (block.popup.type == ModalType.MODAL) {
                ModalPopupFragment popup = ModalPopupFragment.newInstance(block, vertical.hasDeck);
                if (group != null) {
                    VerticalActionHandler.closeGroup(rootView, vertical, group);
                }
                Fragment previousPopup = fragmentManager.findFragmentByTag("modal_popup");
                if (previousPopup != null) {
                    fragmentManager.beginTransaction().remove(previousPopup).commit();
                }
                // A "close" action only removes the previous dialog. "open" or a null toggle shows
                // the new one.
                if (action == null || !action.equals("close")) {
                    int style = R.style.ModalPopup;
                    if (block.popup.animation != null) {
                        // ZOOM and FLIP pick their own dialog styles. Any other animation keeps
                        // the plain modal style.
                        switch (block.popup.animation) {
                            case ZOOM:
                                style = R.style.ModalPopup_zoom;
                                break;
                            case FLIP:
                                style = R.style.ModalPopup_flip;
                                break;
                            default:
                                break;
                        }
                    }
                    popup.setStyle(DialogFragment.STYLE_NO_TITLE, style);
                    popup.show(fragmentManager, "modal_popup");
                }
            } else {
                // Non-modal blocks live in the layout and are shown or hidden by visibility. A
                // block with no view found is neither opened nor closed.
                View blockView = rootView.findViewById(ViewIdResolver.getViewId(block.id));
                boolean opened = false;
                if (blockView != null) {
                    if (action != null) {
                        if (action.equals("open")) {
                            // Opening a block in a group first closes the group's other blocks, so
                            // only one of them is visible.
                            if (group != null) {
                                VerticalActionHandler.closeGroup(rootView, vertical, group);
                            }
                            blockView.setVisibility(View.VISIBLE);
                            opened = true;
                        } else if (action.equals("close")) {
                            blockView.setVisibility(View.GONE);
                        }
                    } else if (blockView.getVisibility() == View.VISIBLE) {
                        blockView.setVisibility(View.GONE);
                    } else {
                        if (group != null) {
                            VerticalActionHandler.closeGroup(rootView, vertical, group);
                        }
                        blockView.setVisibility(View.VISIBLE);
                        opened = true;
                    }
                }
                // Opening starts autoplay media, activates HTML items and activates visible
                // clickable areas. Sound effects use fresh tracked players, all else the main
                // player. Any other outcome, including a close, deactivates the HTML items.
                if (opened) {
                    for (AbstractBlockItem item : block.items) {
                        if (item instanceof MediaBlock) {
                            MediaBlock mediaBlock = (MediaBlock) item;
                            if (mediaBlock.autoplay != 0) {
                                if (mediaBlock.type == BlockType.SOUNDEFFECT) {
                                    VerticalActionHandler.handleMediaAction(getActivity(), rootView, provider.createPlayer(), mediaBlock, "play", vertical.name, issueGuid);
                                } else {
                                    VerticalActionHandler.handleMediaAction(getActivity(), rootView, mediaState, mediaBlock, "play", vertical.name, issueGuid);
                                }
                            }
                        } else if (item instanceof HtmlBlock) {
                            ((HtmlBlock) item).setActive(true);
                        } else if (item instanceof ClickableAreaBlock) {
                            ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) item;
                            if (clickableAreaBlock.visibility == VisibilityMode.Visible) {
                                clickableAreaBlock.activate(getActivity());
                            }
                        }
                    }
                } else {
                    for (AbstractBlockItem item : block.items) {
                        if (item instanceof HtmlBlock) {
                            ((HtmlBlock) item).setActive(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * The deck is searched first and then the tower. The first clickable area with the identifier
     * is activated. If none has it, nothing happens.
     */
    public final void triggerClickableArea(String identifier) {
        ClickableAreaBlock target = null;
        // search the deck first, then the tower, for the first area with the identifier
        if (vertical.getDeck() != null && vertical.getDeck().slides != null) {
            deck_search:
            for (Slide slide : vertical.getDeck().slides) {
                for (Block block : slide.blocks) {
                    for (AbstractBlockItem item : block.items) {
                        if (item instanceof ClickableAreaBlock) {
                            ClickableAreaBlock area = (ClickableAreaBlock) item;
                            if (area.identifier != null && area.identifier.equals(identifier)) {
                                target = area;
                                break deck_search;
                            }
                        }
                    }
                }
            }
        }
        if (target == null) {
            Tower tower = vertical.getTower();
            if (tower != null) {
                tower_search:
                for (Block block : tower.blocks) {
                    for (AbstractBlockItem item : block.items) {
                        if (item instanceof ClickableAreaBlock) {
                            ClickableAreaBlock area = (ClickableAreaBlock) item;
                            if (area.identifier != null && area.identifier.equals(identifier)) {
                                target = area;
                                break tower_search;
                            }
                        }
                    }
                }
            }
        }
        if (target != null) {
            target.activate(getActivity());
        }
    }

    public final String getArticleName() {
        return vertical.name;
    }

    /**
     * The player is added to the pending list so onPause and unselection can save or release it.
     * Its finish listener removes it again, so only unfinished players are tracked.
     */
    public final AudioPlayer createMediaState(){
        AudioPlayer player = new AudioPlayer(getActivity(), AudioPlayer.NO_POSITION);
        player.onFinishedListener = new AudioPlayer.OnFinishedListener() {
            @Override
            public void onFinished(AudioPlayer state) {
                pendingMediaStates.remove(state);
            }
        };
        pendingMediaStates.add(player);
        return player;
    }
}
