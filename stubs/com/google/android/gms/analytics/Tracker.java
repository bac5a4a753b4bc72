// Stand-in for Google Analytics' Tracker, which no registry here serves. It sends nothing anywhere:
// a screen view is only written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", "screen view (not sent): " + screenName + " " + hit);
    }
}
