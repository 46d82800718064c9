/*
 * Shows one level of a forum tree as a list, and sends each tap to a deeper level, a topic list or
 * an external URL. LoadForumsTask fills the module's shared forum list in the background through
 * the forum service. Its onPostExecute then copies the children of forumId into the fragment's own
 * forums list and binds a ForumListAdapter. onActivityCreated reads the ModuleId and ForumId
 * arguments, adds a header spacer and starts the task unless one has already run. Swipe or menu
 * refresh clears the service data and nulls forumModule.forums so the task loads again, while
 * scroll direction hides or shows the activity toolbar.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.usa.latest.news.R;

import app.core.enums.BrowseMode;
import app.data.forum.ForumEntry;
import app.data.forum.ForumModule;
import app.util.ColorUtils;
import app.util.DimenUtils;
import app.util.ErrorLogger;
import app.common.BaseAsyncTask;
import app.common.MenuIconTinter;
import app.core.helper.ModuleNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance shows the children of one forumId, where "-1" stands for the root. Deeper levels
 * are new instances that replace this one in the parent's child container and go on the back
 * stack.
 */
public class ForumBrowseFragment
        extends Fragment
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Hides the bar only once the fade-out has ended, so the animation plays in full. GONE also
     * frees the bar's layout space.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar p) {
            progressBar = p;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationStart(Animation animation) {

        }

        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * doInBackground touches only the service and forumModule. All view changes are kept in
     * onPreExecute and onPostExecute.
     */
    public class LoadForumsTask extends BaseAsyncTask<Void, Void, Boolean> {

        @Override
        public Boolean doInBackground(Void... params) {

            try {
                // This runs only when nothing is loaded; refresh nulls forumModule.forums to force
                // this path.
                if (forumModule.forums == null || forumModule.forums.size() == 0) {
                    // Runs on every load that finds the list empty, before the first-sync check
                    // below.
                    appContext.forumService.prepareForums(
                            moduleId
                    );

                    // A null lastSync means the module has never synced. The forums are then
                    // downloaded from the source before being loaded, while later loads only call
                    // loadForums.
                    if (forumModule.lastSync == null) {
                        // The service is configured once, with the source and icon URLs taken from
                        // the module settings.
                        if (!appContext.forumService.isConfigured()) {
                            String srcUrl = appContext.moduleSettings
                                    .getSourceUrl(forumModule);
                            String iconUrl = appContext.moduleSettings
                                    .getIconUrl(forumModule);
                            appContext.forumService.configure(
                                    srcUrl, iconUrl
                            );
                        }

                        appContext.forumService.downloadForums(
                                moduleId
                        );
                    }

                    // onPostExecute iterates forumModule.forums, so it has to be filled by the time
                    // this returns true. Otherwise that loop throws and its catch shows the error.
                    appContext.forumService.loadForums(moduleId);
                }

                // Also returns true when forums were already present, so onPostExecute just
                // rebuilds the rows from the existing data.
                return true;
            } catch (Exception ex) {
                // Any exception becomes false, which onPostExecute turns into the empty view and
                // an error toast.
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A null result counts as a failure too.
            if (result == null || result == false) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                Toast.makeText(getActivity(),
                        getString(R.string.standard_error_message),
                        Toast.LENGTH_LONG
                ).show();
            } else {
                try {
                    // create topic
                    if (forums == null) {
                        forums = new ArrayList<ForumEntry>();
                    } else {
                        forums.clear();
                    }

                    // A non-category selected forum is shown as the first row. Tapping it passes
                    // its own id as both forumId and oldForumId to navigateToForum, which then
                    // opens its topics instead of another browser.
                    if (selectedForum != null) {
                        if (!selectedForum.isCategory) {
                            forums.add(selectedForum);
                        }
                    }

                    // Children are matched by parentId and keep their order in forumModule.forums.
                    for (ForumEntry f : forumModule.forums) {
                        if (f.parentId.equals(forumId)) {
                            forums.add(f);
                        }
                    }


                    // Select first forum id
                    if (forumId.equals("-1") && forumModule.forums.size() > 0) {
                        if (forums.size() == 0) {
                            for (ForumEntry f1 : forumModule.forums) {
                                boolean found = false;
                                for (ForumEntry f2 : forumModule.forums) {
                                    if (f1.parentId.equals(f2.id)) {
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    forumId = f1.parentId;

                                    for (ForumEntry f : forumModule.forums) {
                                        if (f.parentId.equals(forumId)) {
                                            forums.add(f);
                                        }
                                    }
                                    // Only the first parentless parent id is used.
                                    break;
                                }
                            }
                        }
                    }

                    // Creates a new adapter on every load. Its rows are inflated from
                    // forum_browse_item in getView.
                    adapter = new ForumListAdapter(
                            appContext,
                            R.layout.forum_browse,
                            forums,
                            R.layout.forum_browse_item
                    );

                    listView.setAdapter(adapter);

                    // The count includes the extra selected-forum row, if there is one.
                    if (adapter != null && adapter.getCount() != 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    // An entry with a null parentId throws in the loops above and ends up here.
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);

                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            // Runs after both success and failure, so the progress bar never stays visible.
            fadeOutProgress();
        }

        @Override
        public void onPreExecute() {
            // Hides any previous "empty" message while loading.
            emptyView.setVisibility(View.GONE);

            showProgress();
        }
    }

    /**
     * Has no methods. onAttach only requires the hosting activity to implement it.
     */
    public interface OnTopicSelectedListener { }

    public ForumListAdapter adapter;

    /**
     * Reads actionBarSize through the activity's theme. getDimensionPixelSize returns pixels, or
     * -1 when the attribute cannot be resolved.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int actionBarSize;
        final int[] actionbarSizeTypedArrayIndexes = new int[] { R.attr.actionBarSize };
        final TypedArray a = getActivity()
                .obtainStyledAttributes(
                    tv.data, actionbarSizeTypedArrayIndexes
                );

        actionBarSize = a.getDimensionPixelSize(0, -1);

        // A TypedArray has to be recycled once its values are read.
        a.recycle();
        return actionBarSize;
    }

    public ApplicationContext appContext;

    public ObservableListView listView;

    public MainActivity mainActivity;

    public long moduleId;

    public LoadForumsTask loadTask;

    public Module module;

    /**
     * Adapter position, with the header row already subtracted.
     */
    public int selectedPosition;

    public String forumId = "-1";

    /**
     * Null at the root. Otherwise it sets the title and may add the extra first row.
     */
    public ForumEntry selectedForum = null;

    /**
     * Shared per-module cache: the task fills its forums list and refresh sets it to null.
     */
    public ForumModule forumModule;

    /**
     * The list the adapter displays, rebuilt in place by each load.
     */
    public List<ForumEntry> forums;

    public TextView emptyView;

    /**
     * Bound to the thread that constructs the fragment. It is used only to end the swipe indicator
     * after a delay.
     */
    public final Handler handler = new Handler();

    /**
     * Transparent spacer at the top of the list, so the first row starts below the toolbar.
     */
    public View headerView;

    public MultiSwipeRefreshLayout swipeRefresh;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    public final void fadeOutProgress() {
        try {
            // Skipped when the view is gone, such as when a load ends after the view was
            // destroyed.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);

                Animation fadeOut = AnimationUtils
                        .loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // There is no null check here: a missing view throws, and the exception is caught and
            // logged.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Chooses between a deeper ForumBrowseFragment and a ForumTopicFragment. A category, or a
     * forum with at least one child, opens a browser, but only if forumId differs from oldForumId.
     * Example: at the root, tapping category "5" opens a browser with ForumId "5". Inside it,
     * tapping the "5" row opens its topics.
     */
    public void navigateToForum(Long moduleId, String forumId, String oldForumId) {
        //new branch if has sub forum
        ForumModule fm = appContext.forumService.getModule(moduleId);
        ForumEntry f = appContext.forumService.getForum(moduleId, forumId);

        // An unknown id does nothing.
        if (f == null) {
            return;
        }

        boolean hasForum = false;
        // The child scan runs only for non-category entries, because a category opens a browser
        // whether or not it has children.
        if (!f.isCategory || hasForum) {
            for (ForumEntry f2 : fm.forums) {
                if (f2.parentId.equals(forumId)) {
                    hasForum = true;
                    break;
                }
            }
        }

        if ((f.isCategory || hasForum) && !TextUtils.equals(oldForumId, forumId)) {
            Fragment frag = new ForumBrowseFragment();
            Bundle b = new Bundle();
            b.putString("ForumId", forumId);
            b.putLong("ModuleId", moduleId);
            frag.setArguments(b);
            Fragment parentFrag = getParentFragment();

            // Replaces this fragment's container in the parent's child manager and adds the change
            // to the back stack, so Back returns to this level. commitAllowingStateLoss lets the
            // commit go through after state has been saved, though the change may then be lost on
            // restore.
            FragmentTransaction ft = parentFrag.getChildFragmentManager().beginTransaction();
            ft.replace(getId(), frag, "ForumBrowseFragment");
            ft.addToBackStack("ForumBrowseFragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commitAllowingStateLoss();
        } else {
            Fragment frag = new ForumTopicFragment();
            Bundle b = new Bundle();
            // The topic fragment takes ARG_-prefixed keys, not the "ForumId" and "ModuleId" keys
            // this browser reads.
            b.putString("ARG_FORUM_ID", forumId);
            b.putLong("ARG_MODULE_ID", moduleId);
            b.putSerializable("ARG_DISPLAY_MODE", BrowseMode.Browse);
            frag.setArguments(b);

            Fragment parentFrag = getParentFragment();

            FragmentTransaction ft = parentFrag.getChildFragmentManager().beginTransaction();
            ft.replace(getId(), frag, "ForumTopicFragment");
            ft.addToBackStack("ForumTopicFragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear and collapse as it normally does.
        return false;
    }

    public final void openItem(int position) {
        // position already has the header removed, as done in the click listener.
        ForumEntry item = adapter.getItem(position);

        try {
            if (item.url != null && item.url.length() > 0) {
                // Only a valid URL is opened externally. A url field that isn't a URL falls back
                // to navigating by item.id.
                if (URLUtil.isValidUrl(item.url)) {
                    appContext.openUrl(item.url);
                } else {
                    // forum id
                    navigateToForum(moduleId, item.id, forumId);
                }
            } else {
                navigateToForum(moduleId, item.id, forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner always stops after one second, however long the load takes. The
        // progress bar shows the real load state.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            // A new task starts only once the previous one has finished; a running load is left
            // alone, with the list it reads.
            if (loadTask == null || loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                // clear topic & forum list

                appContext.forumService.clearTopics(moduleId);
                // Nulling forumModule.forums is what makes doInBackground take the load path
                // again.
                appContext.forumService.clearForums(moduleId);
                forumModule.forums = null;

                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext,ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapses the search field so it is closed when the user comes back.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // false: there is no filtering as the user types.
        return false;
    }

    /**
     * Must run after onCreateOptionsMenu has assigned searchView. Searchable info comes from the
     * hosting activity's component, and this fragment handles submit and close.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                // clear topic & forum list

                appContext.forumService.clearTopics(moduleId);
                appContext.forumService.clearForums(moduleId);
                forumModule.forums = null;

                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The root fragment retains this instance, so loadTask and adapter survive a configuration
     * change. If a finished task exists, its adapter is bound to the new ListView without a
     * reload. A task still running is left alone, and its onPostExecute binds the list.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ModuleId");
            module = appContext.database.getModule(moduleId);
            forumModule = appContext.forumService.getModule(moduleId);

            // Check if has forum id
            if (args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                selectedForum = appContext.forumService.getForum(
                        moduleId,
                        forumId
                );
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            View view = getView();

            listView = (ObservableListView) view.findViewById(R.id.list);

            // The spacer is as tall as the action bar plus 54dp. Its minimum height is the action
            // bar height.
            headerView = new View(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    getActionBarHeight() + DimenUtils.dpToPx(appContext, 54));
            headerView.setLayoutParams(params);

            headerView.setMinimumHeight(getActionBarHeight());
            // A clickable view handles its own taps, so the spacer doesn't reach onItemClick,
            // where position 0 would become index -1.
            headerView.setClickable(true);
            listView.addHeaderView(headerView);
            // Stays hidden until a load decides between the list and the empty view.
            listView.setVisibility(View.GONE);

            // Scroll gestures come back to onUpOrCancelMotionEvent, which shows or hides the
            // toolbar.
            listView.setScrollViewCallbacks(this);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            // The empty-text colour follows the theme, like the row colours in the adapter.
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                    // Subtract header view
                    selectedPosition = position - 1;
                    openItem(position - 1);
                }
            });

            // A loadTask already exists only when the instance was retained. A missing adapter or
            // an empty list shows the empty view instead.
            if (loadTask != null) {
                if (loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            OnTopicSelectedListener listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * These fields are used by every later callback, so they are set first. The host has to be
     * MainActivity, and the application has to be ApplicationContext, or the casts throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * The search item ends up visible, with a SearchView wired to this fragment, only when the
     * module can search or the user is signed in.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem menu_refresh = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.searchSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            if(forumModule.canSearch() || forumModule.isSignedIn()) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }

            // Icons are tinted white when white contrasts with the action-bar colour, and grey
            // otherwise.
            if(ColorUtils.parseContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE){
                menu_refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menu_refresh, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            }else {
                menu_refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menu_refresh, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout provides the list, empty, progress and swipe_container views that are looked
        // up later.
        return inflater.inflate(R.layout.forum_browse, null);
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs again each time this level returns from the back stack, so the title matches this
     * level. It also wires the activity's app-bar search text to expand the search menu item.
     */
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);

            // update title
            updateTitle();

            TextView search = (TextView)getActivity().findViewById(R.id.app_bar_search);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    searchMenuItem.expandActionView();
                }
            });
            // Search mode 2 shows the app-bar search text, and any other mode hides it.
            if(appContext.searchSettings.getSearchMode() == 2) {
                search.setVisibility(View.VISIBLE);
            } else {
                search.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Scrolling up hides the toolbar and media controls, and scrolling down shows them. The
     * visibility checks avoid repeating a call that has already taken effect.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // show hide actionbar
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.hideControls();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.showControls();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        swipeRefresh.setOnRefreshListener(this);
        // The swipe spinner cycles through these four colours.
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // IMPORTANT: SET THE SWIPEABLE CHILDREN
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        // Both spinner margins are shifted down by the action-bar height plus 50dp. Example: an
        // action bar of 168px and 50dp = 150px at density 3 push a start of 0 to 318 and an end of
        // 64 to 382.
        int start = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_end_margin);
        int offset = getActionBarHeight() + DimenUtils.dpToPx(getContext(), 50.0F);
        end += offset;
        start += offset;
        swipeRefresh.setProgressViewOffset(false, start, end);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Keeps the list it was given, the fragment's forums, so getView reads the same rows as
     * ArrayAdapter.getItem.
     */
    public class ForumListAdapter
            extends ArrayAdapter<ForumEntry> {

        public ApplicationContext appContext;
        public List<ForumEntry> forums;
        public int layoutResId;
        public LayoutInflater inflater;

        public ForumListAdapter(Context context, int textViewResourceId,
                List<ForumEntry> objects, int layoutResId) {
            super(context, textViewResourceId, objects);

            appContext = (ApplicationContext) context.getApplicationContext();
            forums = objects;

            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder viewHolder = null;
                // New rows store their views in a ViewHolder tag. Recycled rows reuse it and skip
                // findViewById.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);

                    viewHolder = new ViewHolder();
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.title);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // The ListView has already taken the header offset out of position.
                ForumEntry item = forums.get(position);
                viewHolder.title.setText(item.name);
                if (appContext.themeManager.isDarkTheme()) {
                    // Rows are dimmed to the footer colour when the module restricts access, the
                    // user is signed in and the entry is not accessible. The icon takes the same
                    // colour as the title.
                    if (forumModule.isAccessRestricted() && forumModule.isSignedIn() && !item.isAccessible) {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.icon.setColorFilter((appContext.getResources().getColor(R.color.theme_dark_footer)));
                    } else {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        viewHolder.icon.setColorFilter((appContext.getResources().getColor(R.color.theme_dark_title)));
                    }
                } else {
                    if (forumModule.isAccessRestricted() && forumModule.isSignedIn() && !item.isAccessible) {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.icon.setColorFilter((appContext.getResources().getColor(R.color.theme_light_footer)));
                    } else {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        viewHolder.icon.setColorFilter((appContext.getResources().getColor(R.color.theme_light_title)));
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return convertView;
        }
    }

    /**
     * The root shows the module name and deeper levels show the selected forum's name. Both go
     * through ModuleNames and are coloured in full with the contrast colour of the action bar.
     */
    public void updateTitle() {
        try {
            SpannableString s;
            if (selectedForum == null) {
                s = new SpannableString(ModuleNames.getDisplayName(appContext, module.getName()));
            } else {
                s = new SpannableString(ModuleNames.getDisplayName(appContext, selectedForum.name));
            }

            s.setSpan(
                    new ForegroundColorSpan(ColorUtils.contrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            String msg = ex.getMessage();

            // An exception with a null message is dropped without being logged.
            if (msg != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Stored as the row view's tag by getView.
     */
    public class ViewHolder {
        public TextView title;
        public ImageView icon;
    }
}
