/*
 * Shows the layout names as a single-choice list with the module's current layout checked. Picking
 * one saves it for moduleId, passes it to layoutListener and closes the dialog; onDismiss then
 * forwards to the optional dismiss listener. module, moduleId and layoutListener must be set
 * before the dialog is shown, as onCreateDialog and the pick read them unguarded.
 */
package app.feed.articles;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.usa.latest.news.R;

import java.util.Arrays;
import java.util.List;

/**
 * The chooser of a module's list layout: it lists the layout names the article list knows, marks
 * the module's current one, saves the pick as the module's layout and reports it.
 */
public class LayoutChooserDialog extends DialogFragment {
    /** The layouts ArticleListFragment.configureLayout knows by name. */
    static final List<String> LAYOUTS = Arrays.asList("LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT");

    public interface LayoutListener {
        void onLayoutSelected(String layout);
    }

    /**
     * Public fields set by the caller after newInstance; none of them is put in the fragment's
     * arguments.
     */
    public Long moduleId;
    public Module module;
    public LayoutListener layoutListener;
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutChooserDialog newInstance() {
        return new LayoutChooserDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(LAYOUTS.toArray(new String[0]), LAYOUTS.indexOf(module.getLayout()), (dialog, which) -> {
                    // which indexes LAYOUTS directly because the items were built from it in the
                    // same order.
                    String layout = LAYOUTS.get(which);
                    // Saved before the listener runs, so the new layout is stored by the time the
                    // listener reacts.
                    appContext.database.setModuleLayout(moduleId, layout);
                    layoutListener.onLayoutSelected(layout);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
