/*
 * The ordered slides of a vertical; the deck pager shows one page per slide, by index.
 */
package com.alvavex.svenbenny.mibkit.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Deck implements Serializable {
    public ArrayList<Slide> slides = new ArrayList<>();
}
