/*
 * A placed rectangle with its content items. VerticalParser fills it, and DeckPagerAdapter turns
 * it into a frame with one view per item.
 */
package com.alvavex.svenbenny.mibkit.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A rectangle of a slide or of the tower; openable when it has a popup.
 */
public class Block implements Serializable {
    public String id;
    public int x;
    public int y;
    public int width;
    public int height;
    public Popup popup;
    public List<AbstractBlockItem> items = new ArrayList<>();
}
