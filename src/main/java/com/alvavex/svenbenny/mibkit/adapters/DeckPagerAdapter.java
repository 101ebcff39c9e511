/*
 * Builds the pages of a deck for a ViewPager. instantiateItem makes one page per Slide, centres an
 * issue-sized frame in it and fills that frame through createBlockView; destroyItem removes the
 * page again. createBlockView is shared with TowerScrollAdapter. It stores each WebView and
 * ViewFlipper it creates on its HtmlBlock or SlideShowBlock item, so the items' setActive, start
 * and stop act on the views on screen.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.BlockType;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.ViewIdResolver;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import java.util.List;

/**
 * One page per slide: the slide's block views on an issue-sized frame in the page's centre.
 */
public class DeckPagerAdapter extends PagerAdapter {
    /**
     * Read by position, and getCount follows its size, so the list must not change while the pager
     * shows it.
     */
    public final List<Slide> slides;
    private final Context context;
    private final IssueSize issueSize;

    public DeckPagerAdapter(List<Slide> slides, Context context, IssueSize issueSize, float scale) {
        this.slides = slides;
        this.context = context;
        this.issueSize = issueSize;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page frame itself as the key object, so identity is the
        // whole test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(context);
        FrameLayout issue = new FrameLayout(context);
        for (Block block : slides.get(position).blocks) {
            issue.addView(createBlockView(context, block));
        }
        // Block margins are measured from this frame, so centring it places every block relative
        // to the issue, not the page. For example, a 768 px wide issue in a 1024 px wide page
        // starts 128 px from the left.
        page.addView(issue, new FrameLayout.LayoutParams(issueSize.width, issueSize.height, Gravity.CENTER));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page frame from instantiateItem, so removing it drops all of that
        // slide's block views at once.
        container.removeView((View) object);
    }

    /**
     * The view of a block, at its place, GONE while its popup is closed.
     */
    public static View createBlockView(Context context, Block block) {
        // The frame is sized by the block's width and height and placed by margins from its x and
        // y within the parent FrameLayout. A block at x 40, y 100 has its top left corner 40 px
        // right of and 100 px below the parent's corner.
        FrameLayout frame = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(block.width, block.height);
        params.leftMargin = block.x;
        params.topMargin = block.y;
        frame.setLayoutParams(params);
        frame.setId(ViewIdResolver.getViewId(block.id));
        // Blocks without a popup always show. An openable block starts hidden unless its popup is
        // visibleOnStart.
        if (block.popup != null && !block.popup.visibleOnStart) {
            frame.setVisibility(View.GONE);
        }
        for (AbstractBlockItem item : block.items) {
            View view;
            if (item instanceof HtmlBlock) {
                // The WebView is kept on the item and stays empty here; HtmlBlock.setActive is
                // what loads its src.
                view = ((HtmlBlock) item).webView = new WebView(context);
            } else if (item instanceof MediaBlock && ((MediaBlock) item).type == BlockType.INLINE) {
                AlvaVexVideoView video = new AlvaVexVideoView(context);
                video.setId(ViewIdResolver.getViewId(((MediaBlock) item).id));
                video.setVideoURI(((MediaBlock) item).getUri());
                // Inline video starts GONE, and nothing in this method shows or starts it.
                video.setVisibility(View.GONE);
                view = video;
            } else if (item instanceof SlideShowBlock) {
                ViewFlipper flipper = new ViewFlipper(context);
                for (String image : ((SlideShowBlock) item).images) {
                    ImageView imageView = new ImageView(context);
                    // Each image is decoded in full, from the path of its uri, when the page is
                    // built. The flipper shows its first child until SlideShowBlock.start runs.
                    imageView.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(image).getPath()));
                    flipper.addView(imageView);
                }
                view = ((SlideShowBlock) item).flipper = flipper;
            } else if (item instanceof ClickableAreaBlock) {
                final ClickableAreaBlock area = (ClickableAreaBlock) item;
                view = new View(context);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        area.activate(v.getContext());
                    }
                });
            } else {
                // Other items, including media of any type but INLINE, get no view in the block.
                continue;
            }
            // Every item view fills the block's frame, so several items in one block lie over each
            // other, the last one on top.
            frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return frame;
    }
}
