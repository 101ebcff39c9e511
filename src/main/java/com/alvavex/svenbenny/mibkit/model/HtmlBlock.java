package com.alvavex.svenbenny.mibkit.model;

import android.net.Uri;
import android.webkit.WebView;

import java.io.File;

public class HtmlBlock extends AbstractBlockItem {
    public String src;
    public transient WebView webView;

    /**
     * Loads the page while it shows and about:blank while it does not, so that its scripts and
     * sound stop off screen.
     */
    public void setActive(boolean active) {
        if (webView != null) {
            webView.loadUrl(active ? Uri.fromFile(new File(src)).toString() : "about:blank");
        }
    }
}
