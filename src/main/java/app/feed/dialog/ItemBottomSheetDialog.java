/*
 * Opens a bottom sheet with the given theme; it adds nothing to BottomSheetDialog but its own
 * type.
 */
package app.feed.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The bottom sheet that holds an article's item menu. */
public class ItemBottomSheetDialog extends BottomSheetDialog {
    public ItemBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
