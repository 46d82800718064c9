/*
 * Stores one user name and one password per forum module in a private SharedPreferences file named
 * accounts. The keys are user_<moduleId> and password_<moduleId>. Both getters return null until
 * setCredentials has run for that module.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.forum.ForumModule;

/** The forum credentials the user signed in with, kept for the next start. */
public class AccountManager {
    private final SharedPreferences prefs;

    public AccountManager(ApplicationContext appContext) {
        prefs = appContext.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule module) {
        return prefs.getString("user_" + module.moduleId, null);
    }

    public String getPassword(ForumModule module) {
        return prefs.getString("password_" + module.moduleId, null);
    }

    public void setCredentials(ForumModule module, String userName, String password) {
        // Both keys are put in a single editor, so they are applied together; apply writes to disk
        // asynchronously.
        prefs.edit().putString("user_" + module.moduleId, userName).putString("password_" + module.moduleId, password).apply();
    }
}
