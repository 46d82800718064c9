/*
 * Searches a view tree depth first for a TextView showing exactly the given text, checking the
 * view itself before its children, and returns the first match or null.
 */
package testsupport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Looks up what a screen shows. */
public final class Views {
    private Views() {
    }

    /** The text view under view showing exactly that text, or null. */
    public static TextView findText(View view, String text) {
        // contentEquals compares against the CharSequence the view holds, so styled text still
        // matches on its characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
