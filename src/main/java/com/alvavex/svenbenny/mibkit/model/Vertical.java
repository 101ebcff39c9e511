/*
 * Built by VerticalParser. The three block maps hold the same Block objects as the slides and the
 * tower, so a lookup by id reaches the very object those lists contain.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One vertical (article) as read from its vertical.xml. It travels in a Parcel as one
 * Serializable.
 */
public class Vertical implements Parcelable, Serializable {
    public String name;
    /**
     * The orientation passed to VerticalParser.parse; it is separate from requiredOrientation.
     */
    public int orientation;
    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE; 0 when any will do.
     */
    public int requiredOrientation;
    public boolean hasDeck;
    public Deck deck;
    public Tower tower;
    /**
     * Keyed by block id: every block, the blocks with a popup, and those holding media.
     */
    public Map<String, Block> blocks = new HashMap<>();
    public Map<String, Block> openableBlocks = new HashMap<>();
    /**
     * Keyed by the id of the block that holds the media, not by the media's own id, so a block
     * with two media items is stored only once.
     */
    public Map<String, Block> mediaBlocks = new HashMap<>();
    public boolean doubleTapTogglesTower;
    public boolean towerFadeEnabled;
    /**
     * Set from towerFade only when that attribute is present; otherwise towerFadeEnabled is false
     * and fadeRange is 0.
     */
    public float fadeRange;
    public int backgroundColor;

    public Deck getDeck() {
        return deck;
    }

    public Tower getTower() {
        return tower;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object graph (deck, tower and maps) goes in as one Serializable. Transient
        // views on the items are left out.
        dest.writeSerializable(this);
    }

    public static final Creator<Vertical> CREATOR = new Creator<Vertical>() {
        @Override
        public Vertical createFromParcel(Parcel source) {
            return (Vertical) source.readSerializable();
        }

        @Override
        public Vertical[] newArray(int size) {
            return new Vertical[size];
        }
    };
}
