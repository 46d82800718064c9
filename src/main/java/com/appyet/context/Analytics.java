/*
 * Writes each screen name to the Android log under the tag Analytics; track passes the enum
 * constant's name to logScreen.
 */
package com.appyet.context;

import android.util.Log;

import app.feed.core.types.ScreenName;

/**
 * Stand-in for an analytics service, which is not rebuilt here: it only logs the screen names it
 * is given.
 */
public class Analytics {
    public void logScreen(String screen) {
        Log.i("Analytics", screen);
    }

    public void track(ScreenName screen) {
        logScreen(screen.name());
    }
}
