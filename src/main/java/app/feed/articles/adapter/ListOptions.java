/*
 * Reads the row display toggles from the default shared preferences once, at construction. Both
 * default to true when unset, and a new instance is needed to see later changes.
 */
package app.feed.articles.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The display options of the article rows, from the preferences. */
public class ListOptions {
    public final boolean showThumbnails;
    public final boolean showFeedTitle;

    public ListOptions(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        showThumbnails = prefs.getBoolean("list_show_thumbnails", true);
        showFeedTitle = prefs.getBoolean("list_show_feed_title", true);
    }
}
