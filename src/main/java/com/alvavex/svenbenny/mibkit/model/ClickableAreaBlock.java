/*
 * A tappable region; activate opens its url with an ACTION_VIEW intent.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ClickableAreaBlock extends AbstractBlockItem {
    public String identifier;
    public VisibilityMode visibility;
    public String url;

    public void activate(Context context) {
        // The intent goes to whichever app handles the url's scheme; if no app does, startActivity
        // throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
