/*
 * Lets MainActivity route Back to a root fragment: while the fragment's child back stack has
 * entries, one is popped and Back is consumed; otherwise the activity handles it.
 */
package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * What MainActivity asks on Back while a root fragment is shown: the fragment's own levels are
 * walked back first.
 */
public class FragmentPanelCallback {
    private final Fragment fragment;

    public FragmentPanelCallback(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** Pops the fragment's child back stack when it has entries, and says whether it did. */
    public boolean onBackPressed() {
        // A fragment that is not attached has no child fragment manager to ask, so Back passes on.
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        return false;
    }
}
