/*
 * A holder of a vertical position and an optional Transition, whose targetSlideId and duration
 * describe the move.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.Transition;

/**
 * Moves the deck of the vertical at mPosition to the transition's slide; without one, to slide 0.
 */
public class TransitionEvent {
    public int mPosition;
    public Transition mTransition;
}
