/*
 * Wraps the default SharedPreferences for the article list settings: default layout, hide-read,
 * sort order and two flags, each with a fixed default when unset. The metadata supplies the
 * fallback for the default layout and decides in resetState whether hide-read may stay on.
 * Database reads hide-read and sort order on every article query.
 */
package com.appyet.context;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The user's choices for the article lists, kept in the default SharedPreferences. */
public class Preferences {
    private final ApplicationContext appContext;
    private final SharedPreferences prefs;

    public Preferences(ApplicationContext appContext) {
        this.appContext = appContext;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /** The layout of a module that names none: the metadata's default, else LIST. */
    public String getDefaultLayout() {
        String layout = appContext.metadata.MetadataSetting.DefaultLayout;
        // A stored default_layout always wins; the metadata value and LIST are used only when the
        // key is absent. Example: with no stored key and a null DefaultLayout in the metadata, the
        // result is LIST.
        return prefs.getString("default_layout", layout != null ? layout : "LIST");
    }

    /** Puts back states the metadata does not allow: hide-read is turned off where it may not be switched. */
    public void resetState() {
        if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
            setHideRead(false);
        }
    }

    public boolean isHideRead() {
        return prefs.getBoolean("hide_read", false);
    }

    public void setHideRead(boolean hideRead) {
        prefs.edit().putBoolean("hide_read", hideRead).apply();
    }

    /** Index into R.array.sortarticleby_entries. */
    public int getSortOrder() {
        // Database.queryItems falls back to 0 for an out-of-range value, so a stale index still
        // yields a valid ORDER BY.
        return prefs.getInt("sort_order", 0);
    }

    public void setSortOrder(int sortOrder) {
        prefs.edit().putInt("sort_order", sortOrder).apply();
    }

    public boolean isMarkUnreadOnStar() {
        return prefs.getBoolean("mark_unread_on_star", false);
    }

    public boolean isConfirmMarkAllRead() {
        // Defaults to true, while the other two flags default to false.
        return prefs.getBoolean("confirm_mark_all_read", true);
    }
}
