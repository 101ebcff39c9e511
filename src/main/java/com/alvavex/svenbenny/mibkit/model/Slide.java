/*
 * One page of a deck: its id, which transitions target, and its blocks in document order.
 */
package com.alvavex.svenbenny.mibkit.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Slide implements Serializable {
    public String id;
    public List<Block> blocks = new ArrayList<>();
}
