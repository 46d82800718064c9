/*
 * Hosts the forum browser in a child container. After the activity is created it posts a task that
 * adds a root ForumBrowseFragment, with no ForumId, unless one is already tagged. On each resume
 * it registers a FragmentPanelCallback with MainActivity. moduleId is read in onCreateView, which
 * runs before onActivityCreated, so the posted task already has it.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.usa.latest.news.R;

import app.core.callback.FragmentPanelCallback;
import app.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A zero delay runs the transaction after the current lifecycle pass. isAdded covers
            // the fragment being removed in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    // The tag lookup stops a second root being added when the child manager has
                    // already restored one.
                    Fragment f = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");

                    if (f == null) {
                        Fragment frag = new ForumBrowseFragment();
                        Bundle b = new Bundle();
                        b.putLong("ModuleId", moduleId);
                        frag.setArguments(b);
                        // Retained so the browser's load task and adapter survive configuration
                        // changes.
                        frag.setRetainInstance(true);

                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        // Not added to the back stack, so Back never removes the root level.
                        ft.replace(R.id.forum_browse_root_frame, frag, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle args = getArguments();
        moduleId = args.getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);

            MainActivity activity = ((MainActivity) getActivity());

            // A new callback is set on every resume, so the activity's panel points at this
            // fragment.
            activity.setPanelCallback(
                    new FragmentPanelCallback(
                            activity, this
                    )
            );
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
