/*
 * A holder for one analytics event: its description and a map of named string parameters.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Something for the host's analytics: "Article Entered", "Article Viewed" or "Video Played".
 */
public class AnalyticsEvent {
    public String mEventDescription;
    public Map<String, String> mParameters = new HashMap<>();
}
