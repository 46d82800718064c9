/*
 * Turns a stored module or forum name into display text by running it through Html.fromHtml.
 */
package app.core.helper;

import android.content.Context;
import android.text.Html;

public final class ModuleNames {
    private ModuleNames() {
    }

    /** A module or forum name as shown: its HTML entities decoded. */
    public static String getDisplayName(Context context, String name) {
        return Html.fromHtml(name).toString();
    }
}
