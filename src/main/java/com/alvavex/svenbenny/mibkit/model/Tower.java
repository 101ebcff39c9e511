/*
 * The blocks of a vertical's tower, which TowerScrollAdapter lays out shifted by the issue's side
 * border.
 */
package com.alvavex.svenbenny.mibkit.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Tower implements Serializable {
    public List<Block> blocks = new ArrayList<>();
}
