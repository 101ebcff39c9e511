/*
 * Builds the tower's block views with the same DeckPagerAdapter.createBlockView that slides use.
 * It collects them in views and tracks the height their content needs.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;

import java.util.ArrayList;
import java.util.List;

/**
 * The views of the tower's blocks, moved right by the issue's side border, and the height that
 * holds them all.
 */
public class TowerScrollAdapter {
    public final List<View> views = new ArrayList<>();
    public int contentHeight;

    public TowerScrollAdapter(Context context, float scale, Tower tower, List<Block> blocks, IssueBorder issueBorder, String mibVersion) {
        for (Block block : blocks) {
            // The tower has no centred issue frame, so after creation the side border is added to
            // each left margin. With a 1024 px wide display and a 768 px issue, every block moves
            // 128 px right.
            View view = DeckPagerAdapter.createBlockView(context, block);
            ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin += issueBorder.side;
            views.add(view);
            // contentHeight is the lowest block bottom: a block at y 900 with height 300 gives
            // 1200. It stays 0 when there are no blocks.
            contentHeight = Math.max(contentHeight, block.y + block.height);
        }
    }
}
