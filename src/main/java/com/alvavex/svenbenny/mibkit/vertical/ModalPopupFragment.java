/*
 * Builds a dialog around one block: newInstance stores the block and a hasDeck flag in the
 * fragment's arguments, and onCreateView rebuilds the block's view from them, forces it visible
 * and switches its HTML items on.
 */
package com.alvavex.svenbenny.mibkit.vertical;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.adapters.DeckPagerAdapter;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;

/**
 * Shows an openable block in a dialog.
 */
public class ModalPopupFragment extends DialogFragment {

    public static ModalPopupFragment newInstance(Block block, boolean hasDeck) {
        ModalPopupFragment fragment = new ModalPopupFragment();
        // Arguments are kept when the fragment is recreated, so the block must be Serializable to
        // be stored here.
        Bundle args = new Bundle();
        args.putSerializable("block", block);
        args.putBoolean("hasDeck", hasDeck);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Block block = (Block) getArguments().getSerializable("block");
        View blockView = DeckPagerAdapter.createBlockView(getActivity(), block);
        // Forced visible so the block shows in the dialog whatever visibility createBlockView gave
        // it.
        blockView.setVisibility(View.VISIBLE);
        // HTML items are activated so their content runs while the popup is shown.
        for (AbstractBlockItem item : block.items) {
            if (item instanceof HtmlBlock) {
                ((HtmlBlock) item).setActive(true);
            }
        }
        // The block view goes into a new FrameLayout, which becomes the dialog's content view.
        FrameLayout frame = new FrameLayout(getActivity());
        frame.addView(blockView);
        return frame;
    }
}
