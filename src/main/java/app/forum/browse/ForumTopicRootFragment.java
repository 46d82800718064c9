/*
 * Inflates forum_topic_root, adds a ForumTopicFragment to the child fragment manager only when
 * none is there yet, and on every resume makes itself the MainActivity's panel target through
 * FragmentPanelCallback.
 */
package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.usa.latest.news.R;

import app.core.callback.FragmentPanelCallback;
import app.util.ErrorLogger;

/**
 * Hosts a topic list outside browsing (Subscribed, Unread, Timeline, Participated, StartedBy,
 * RepliedBy): a ForumTopicFragment with this fragment's arguments in forum_topic_root_frame, where
 * the levels opened from it are pushed too.
 */
public class ForumTopicRootFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child manager restores the list itself.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment frag = new ForumTopicFragment();
            // The same argument Bundle is handed on, so the list gets whatever this root was
            // started with.
            frag.setArguments(getArguments());
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // The tag is what the check above looks for, so it must match that string exactly.
            ft.replace(R.id.forum_topic_root_frame, frag, "ForumTopicFragment");
            ft.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast fails when the host is not a MainActivity; any exception is logged so that
        // resuming does not crash.
        try {
            setMenuVisibility(true);
            MainActivity activity = (MainActivity) getActivity();
            activity.setPanelCallback(new FragmentPanelCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
