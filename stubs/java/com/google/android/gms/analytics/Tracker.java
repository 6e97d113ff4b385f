// Stand-in for Google Analytics (Play services): a tracker that remembers the screen name and
// drops every hit; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // Analytics is not available here: the hit is dropped.
    }
}
