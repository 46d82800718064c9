/*
 * Makes an activity's resources use the app's chosen language, so strings load in that locale
 * after a configuration change.
 */
package app.feed.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

import java.util.Locale;

public final class ConfigurationHelper {
    private ConfigurationHelper() {
    }

    /**
     * Re-applies the app's locale to the activity's resources after a configuration change: the
     * metadata's language when it names one, else the device's.
     */
    public static void apply(Activity activity) {
        String language = ((ApplicationContext) activity.getApplicationContext()).metadata.MetadataSetting.Language;
        // A null or empty Language falls back to the system locale; otherwise the tag is parsed,
        // so "de" gives German.
        Locale locale = TextUtils.isEmpty(language) ? Resources.getSystem().getConfiguration().locale : Locale.forLanguageTag(language);
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
