/*
 * Reads the theme from the loaded metadata on each call. It styles snackbars with the action bar
 * colour and picks text and action colours with ColorUtils.contrastColor against that background.
 */
package com.appyet.context;

import android.widget.TextView;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.util.ColorUtils;

/** The metadata's theme. */
public class ThemeManager {
    private final ApplicationContext appContext;

    public ThemeManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public boolean isDarkTheme() {
        return getTheme().IsDarkTheme;
    }

    public MetadataTheme getTheme() {
        return appContext.metadata.MetadataTheme;
    }

    /** The snackbar in the action bar's colour, its text in the colour that reads on it. */
    public void styleSnackbar(Snackbar snackbar) {
        // The single parsed colour sets the background and is the input to both contrast colours,
        // so the message and the action always match each other.
        int background = ColorUtils.parseColor(getTheme().ActionBarBgColor);
        snackbar.getView().setBackgroundColor(background);
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(ColorUtils.contrastColor(background));
        snackbar.setActionTextColor(ColorUtils.contrastColor(background));
    }
}
