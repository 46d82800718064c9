package app.feed.articles;

import androidx.fragment.app.Fragment;

/** A fragment that hosts an article list as its child; the list then leaves the app bar search alone. */
public class ContentHostFragment extends Fragment {
}
