/*
 * An HTML page inside a block, shown in the WebView that DeckPagerAdapter creates for it.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.webkit.WebView;

public class HtmlBlock extends AbstractBlockItem {
    public String src;
    /**
     * Marked transient, so it is never serialized with the Vertical; after deserializing it is
     * null and setActive does nothing.
     */
    public transient WebView webView;

    /**
     * Loads the page while it shows and about:blank while it does not, so that its scripts and
     * sound stop off screen.
     */
    public void setActive(boolean active) {
        if (webView != null) {
            webView.loadUrl(active ? src : "about:blank");
        }
    }
}
