package com.alvavex.svenbenny.mibkit;

public final class ViewIds {
    public static final int verticalFrame = R.id.verticalFrame;
    public static final int deckViewPager = R.id.deckViewPager;
    public static final int deckViewIndicator = R.id.deckViewIndicator;
    public static final int TowerView = R.id.TowerView;
    public static final int bookmarkIcon = R.id.bookmarkIcon;
    public static final int turn_overlay = R.id.turn_overlay;
}
