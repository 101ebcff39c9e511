/*
 * A FrameLayout that keeps the Tower model it shows, which TowerScrollView reads to walk the
 * tower's blocks.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Tower;

/**
 * The scrolled content of the tower: its block views at their places.
 */
public class TowerContentView extends FrameLayout {
    /**
     * Package-private so TowerScrollView can read it; null until setTowerModel is called.
     */
    Tower tower;

    public TowerContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTowerModel(Tower tower) {
        this.tower = tower;
    }
}
