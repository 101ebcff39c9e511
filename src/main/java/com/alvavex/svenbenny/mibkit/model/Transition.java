/*
 * Serializable like the rest of the model, so it can be carried inside a Bundle or an Intent.
 */
package com.alvavex.svenbenny.mibkit.model;

import java.io.Serializable;

/**
 * A move of the deck to the slide targetSlideId over duration ms; 0 jumps.
 */
public class Transition implements Serializable {
    public String targetSlideId;
    public int duration;
}
