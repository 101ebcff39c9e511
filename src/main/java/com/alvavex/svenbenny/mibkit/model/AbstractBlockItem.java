package com.alvavex.svenbenny.mibkit.model;

import java.io.Serializable;

/**
 * One thing shown in a block: media, an HTML page, a clickable area or a slideshow.
 */
public abstract class AbstractBlockItem implements Serializable {
}
