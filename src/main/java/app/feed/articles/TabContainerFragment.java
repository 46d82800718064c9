package app.feed.articles;

import androidx.fragment.app.Fragment;

/** A fragment that hosts article lists as tabs; such a list leaves the toolbar and title to it. */
public class TabContainerFragment extends Fragment {
}
