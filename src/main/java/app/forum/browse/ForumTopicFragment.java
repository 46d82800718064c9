/*
 * Shows one forum module's topics, or in Subscribed mode its subscribed forums above them, as a
 * paged, endlessly scrolling list. LoadTopicsTask reads pageIndex + 1, fetches that page in the
 * background through the call chosen by displayMode, then on the main thread advances pageIndex,
 * turns topics and forums into ForumItems and appends them to ForumItemAdapter. Reaching the last
 * row starts the next page while canLoadMore is true and no load is running. The refresh paths
 * (swipe, menu, a new topic posted) clear the adapter, set pageIndex back to -1 and restore the
 * footer before loading again. Taps open a forum by replacing this fragment in its parent's child
 * fragment manager, or pass a topic to the host listener; scroll direction hides or shows the
 * floating button and the host toolbar.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.usa.latest.news.R;

import app.feed.core.types.ScreenName;
import app.core.enums.BrowseMode;
import app.data.forum.ForumEntry;
import app.data.forum.ForumItem;
import app.data.forum.ForumModule;
import app.data.forum.ForumTopic;
import app.service.ForumService;
import app.common.BaseAsyncTask;
import app.common.MenuIconTinter;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DimenUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own search listener, swipe refresh listener and scroll callback target. The fragment
 * and its inner tasks share state through the public fields below, so the tasks read and change
 * paging state directly.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Created with the fragment; onRefresh uses it to stop the swipe indicator after a fixed
     * delay.
     */
    public final Handler handler = new Handler();
    /**
     * Taken from the host activity in onAttach; openTopic reports the chosen topic through it.
     */
    public OnForumSelectedListener listener;
    public ApplicationContext appContext;
    /**
     * Looked up by moduleId in onActivityCreated. Its sign-in state decides whether the new topic
     * actions open sign-in or the composer, and it also affects the menus and the row colours.
     */
    public ForumModule module;
    public ObservableListView listView;
    public TextView emptyView;
    /**
     * Set only when the host is a MainActivity and null otherwise; when it is null, the scroll
     * callbacks leave the toolbar alone.
     */
    public MainActivity activity;
    public SearchView searchView;
    /**
     * Null until onCreateOptionsMenu finds the search item; the app bar search click handler set
     * in onResume expands it.
     */
    public MenuItem searchMenuItem = null;
    public FloatingActionButton fab;
    public ForumItemAdapter adapter;
    public View footerView;
    /**
     * Stays true until a page comes back with fewer than pageSize topics, or the mode is StartedBy
     * or RepliedBy. While it is false, scrolling starts no loads and the footer is removed. Every
     * refresh path sets it back to true.
     */
    public boolean canLoadMore = true;
    /**
     * Set in onPreExecute and cleared when the task finishes, whatever its result; the scroll
     * listener starts nothing while it is true.
     */
    public boolean loading = false;
    /**
     * Index of the last page added to the list; -1 means nothing has loaded yet. A task requests
     * pageIndex + 1 and raises this only after a successful, non-empty result, so it goes -1 →
     * request 0 → 0 → request 1 → 1.
     */
    public int pageIndex = -1;
    /**
     * Limit sent with each page request, and also the test for the last page: with 20 requested, a
     * page of 13 topics sets canLoadMore to false.
     */
    public int pageSize = 20;
    /**
     * Null until the first load. onActivityCreated starts a load only when this is null. The
     * scroll listener and the swipe and menu refresh start a new one only when it is null or
     * FINISHED, so they never replace a running task.
     */
    public LoadTopicsTask loadTask;
    /**
     * Read from ARG_DISPLAY_MODE. It picks the service call in doInBackground, and only Browse
     * shows the floating button and the new thread menu item.
     */
    public BrowseMode displayMode;
    public long moduleId;
    /**
     * Set only when the arguments contain ARG_FORUM_ID. The Browse topic request and the new topic
     * intent use it.
     */
    public String forumId;
    public String userName;
    public String userId;
    public String searchQuery;
    /**
     * onActivityCreated applies whatever value this has at that moment. onCreateOptionsMenu then
     * sets it again from displayMode (true only for Browse) and shows or hides the button to
     * match.
     */
    public boolean showFab = false;
    public MultiSwipeRefreshLayout swipeRefresh;
    public View headerView;
    /**
     * Number of header views added to the list, 0 or 1. List positions include the header, adapter
     * indexes do not: with the spacer header, a tap at list position 3 is adapter item 2.
     */
    public int headerCount;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle arguments = getArguments();
            moduleId = arguments.getLong("ARG_MODULE_ID");
            userName = arguments.getString("ARG_USER_NAME");
            userId = arguments.getString("ARG_USER_ID");
            searchQuery = arguments.getString("ARG_SEARCH_QUERY");
            appContext.moduleSettings.setCurrentModule(moduleId);
            module = appContext.forumService.getModule(moduleId);
            displayMode = (BrowseMode) arguments.getSerializable("ARG_DISPLAY_MODE");
            if (arguments.containsKey("ARG_FORUM_ID")) {
                forumId = arguments.getString("ARG_FORUM_ID");
            }
            View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView) view.findViewById(R.id.list);

            headerCount = 0;
            // The spacer header is the action bar height plus 4 dp, or plus 54 dp under
            // MainActivity; the dp value is converted to pixels by DimenUtils before it is added.
            // Other hosts get no header and headerCount stays 0.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int dp = 4;
                if (getActivity() instanceof MainActivity) {
                    dp += 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.dpToPx(appContext, dp)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Sends gesture callbacks to onUpOrCancelMotionEvent, which toggles the floating
            // button and the toolbar.
            listView.setScrollViewCallbacks(this);

            fab = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            // Has its own try, so a theme colour string that Color.parseColor rejects only loses
            // the button colouring. The pressed colour is the normal colour darkened by 0.2.
            try {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            if (showFab) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            // A signed-out user gets the sign-in screen, started from the application context with
            // no result. A signed-in user gets the new topic screen under request code 4, which
            // onActivityResult handles.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!module.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both stay hidden until a load finishes; until then the progress bar is the only
            // feedback.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // A long press on a row then builds its menu in onCreateContextMenu.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            // getItemAtPosition works with list positions, which include the header. openForum and
            // openTopic take adapter indexes, so headerCount is subtracted before they are called.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    if (item.type == ForumItem.ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }
            });

            // totalItemCount counts the header and footer. Example: header + 20 items + footer =
            // 22; with firstVisibleItem 15 and 7 rows visible, 15 + 7 = 22, so the next page
            // loads. The loadTask null check means scrolling never starts the first load itself.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (canLoadMore) {
                        if (visibleItemCount > 0 && totalItemCount > 0) {
                            if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                                if (loadTask != null && loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                                    loadTask = new LoadTopicsTask();
                                    loadTask.execute();
                                }
                            }
                        }
                    }
                }
            });

            // The loading footer is added only while more pages may follow. onPostExecute removes
            // it once the last page has arrived.
            if (canLoadMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                // Clickable like the spacer header, so its taps do not reach the item click listener.
                footerView.setClickable(true);
                listView.addFooterView(footerView);
            }

            // Covers a view rebuilt while the fragment instance, with its adapter and finished
            // task, was kept. It reattaches the adapter and picks the list or the empty view
            // without reloading. If the task is still running, nothing happens here: its
            // onPostExecute sets the adapter when the list has none.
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
                // First creation: page 0 is requested.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_FIRST_USER) { //refresh list
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                pageIndex = -1;
                // The footer count drops to zero only after onPostExecute removed the footer at
                // the last page; adding it unconditionally could put a second footer on the list.
                if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView);
                canLoadMore = true;

                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position - headerCount);
                    return true;
                }
                if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                }
                if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                }
                if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                }
                if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
                return super.onContextItemSelected(item);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return super.onContextItemSelected(item);
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            ForumItem item = adapter.getItem(info.position - headerCount);
            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }

            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            if (!module.isSignedIn()) {
                menuToggleSubscribe.setVisible(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.searchSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            if (!module.isSignedIn() && !module.canSearch()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();

                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);

            MenuItem menuNewThread = menu.findItem(R.id.menu_new_thread);
            // Posting a new thread is offered only while browsing a single forum.
            menuNewThread.setVisible(displayMode == BrowseMode.Browse);

            // This recomputes showFab, so the button follows displayMode no matter what
            // onActivityCreated applied earlier.
            showFab = displayMode == BrowseMode.Browse;
            if (showFab) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // The icon tint is chosen by comparing the parsed action bar colour exactly to white:
            // white gets grey600, any other colour white.
            if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuRefresh, R.color.white);

                menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewThread, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);

            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuRefresh, R.color.grey600);

                menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewThread, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);

            }

            // Subscribing is offered only through the row context menu, never from the options
            // menu.
            MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            menuToggleSubscribe.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_topic_card, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int offset = getActionBarHeight() + DimenUtils.dpToPx(getContext(), 50.0f);
        swipeRefresh.setProgressViewOffset(false, startMargin + offset, offset + endMargin);
        // Registers the list and the empty view ids with the swipe layout.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_new_thread: {
                if (!module.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;
            }
            case R.id.menu_refresh: {
                if (loadTask == null || loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                    if (displayMode == BrowseMode.Subscribed) {
                        appContext.forumService.resetSubscribed(moduleId);
                    }
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    pageIndex = -1;
                    if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView);
                    canLoadMore = true;

                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
        menuRefresh.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        appContext.analytics.track(ScreenName.FeedArticleView);

        TextView appBarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.searchSettings.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }

        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Configures the SearchView found in onCreateOptionsMenu, taking its searchable info from the
     * host activity's component when SearchManager is available. Both listeners point back to this
     * fragment, so a submit goes to onQueryTextSubmit.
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
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
            if (displayMode == BrowseMode.Subscribed) {
                appContext.forumService.resetSubscribed(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            pageIndex = -1;
            if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView);
            canLoadMore = true;

            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }

    }

    /**
     * Opens a topic list for a forum that is not a category and has no child forum in
     * module.forums whose parentId equals forumId; otherwise it opens a browse list. The condition
     * groups as (!isCategory && !matched) || currentForumId == forumId. The new fragment replaces
     * this one in the parent fragment's child manager and is added to the back stack. Without a
     * parent fragment the call throws, the error is logged and nothing opens.
     */
    public void openForumFragment(Long moduleId, String forumId, String currentForumId) {
        try {
            ForumModule module = appContext.forumService.getModule(moduleId);
            boolean matched = false;
            ForumEntry forum = appContext.forumService.getForum(moduleId, forumId);
            // An id unknown to the service opens nothing.
            if (forum == null) {
                return;
            }

            // a forum that has sub forums is shown as a browse list
            if (!forum.isCategory) {
                for (ForumEntry child : module.forums) {
                    if (child.parentId.equals(forumId)) {
                        matched = true;
                        break;
                    }
                }
            }

            // The topic fragment reads the ARG_ keys used in onActivityCreated, while the browse
            // fragment gets its ids under "ForumId" and "ModuleId".
            if (!forum.isCategory && !matched || currentForumId == forumId) {
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", BrowseMode.Browse);
                fragment.setArguments(args);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(getId(), fragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss still commits when the activity has already saved its
                // state, where commit would throw.
                transaction.commitAllowingStateLoss();
            } else {
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(getId(), fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * position is an adapter index. The "-1" argument means no current forum.
     */
    public final void openForum(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            openForumFragment(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Non-topic rows are ignored. The item is stored on the shared forum session before the
     * listener is given the module, forum and topic ids.
     */
    public final void openTopic(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.type != ForumItem.ItemType.Topic) {
                return;
            }

            appContext.forumSession.selectedItem = item;
            listener.onForumSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Shares only topic rows, sending the title as subject and the title, a blank line and the
     * topic URL as text through a chooser. Errors are caught as well as exceptions and logged.
     */
    public final void shareTopic(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.type != ForumItem.ItemType.Topic) {
                return;
            }
            String url = ForumService.getTopicUrl(module, item.topicId, item.title, item.forumId, item.announcement);

            Intent intentSend = new Intent();
            intentSend.setAction(Intent.ACTION_SEND);
            intentSend.putExtra(Intent.EXTRA_SUBJECT, item.title);
            intentSend.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            intentSend.setType("text/plain");
            startActivity(Intent.createChooser(intentSend, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error err) {
            ErrorLogger.logError(err);
        }
    }

    /**
     * Takes a list position, header included, and turns it into a child index counted from the
     * first visible row. Example: first visible 5, position 8 → child 3. Rows outside the visible
     * range give null.
     */
    public final View getChildViewAt(int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }

            int childIndex = position - listView.getFirstVisiblePosition();
            return listView.getChildAt(childIndex);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return null;
    }

    /**
     * position is an adapter index, so headerCount is added back to reach the row. The subscribe
     * icon is flipped at once, before the task runs; the task then flips the item's flag. The row
     * must be on screen: otherwise getChildViewAt returns null, the lookup throws, the catch logs
     * it and no task starts.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item.subscribed) {
                ImageView icon = (ImageView) getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
                icon.setVisibility(View.GONE);
            } else {
                ImageView icon = (ImageView) getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
                icon.setVisibility(View.VISIBLE);
            }

            ToggleSubscribeTask task = new ToggleSubscribeTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error err) {
            ErrorLogger.logError(err);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (showFab) {
                if (!fab.isHidden()) {
                    fab.hide(true);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFab) {
                if (fab.isHidden()) {
                    fab.show(true);
                }
            }
        }

        if (activity != null) {
            if (scrollState == ScrollState.UP) {
                if (activity.isToolbarShown()) {
                    activity.hideToolbar(null);
                    appContext.mediaManager.hideControls();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!activity.isToolbarShown()) {
                    activity.showToolbar(null);
                    appContext.mediaManager.showControls();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Errors such as a missing view are logged, not thrown.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Checks getView because it runs from task callbacks that may finish after the view is gone.
     * The bar fades, then ProgressHideListener sets it to GONE.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressHideListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Resolves actionBarSize from the activity's theme, and gives -1 when the value is not a
     * dimension. The TypedArray is recycled right after the single read.
     */
    public int getActionBarHeight() {
        final TypedValue typedValue = new TypedValue();
        final int[] attrs = new int[] {
                R.attr.actionBarSize
        };

        final TypedArray array = getActivity().obtainStyledAttributes(typedValue.data, attrs);
        final int actionBarSize = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return actionBarSize;
    }

    /**
     * Implemented by the host activity; it receives the topic picked in openTopic.
     */
    public interface OnForumSelectedListener {
        void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Sets the bar to GONE when the fade ends, so it does not stay visible; start and repeat need
     * nothing.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar bar;

        public ProgressHideListener(ProgressBar bar) {
            this.bar = bar;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            bar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }
    }

    /**
     * Loads one page per run. doInBackground fills the list fields and onPostExecute reads them.
     * success starts true and changes only when the StartedBy or RepliedBy result reports a
     * failure.
     */
    public class LoadTopicsTask extends BaseAsyncTask<Void, Void, Boolean> {
        public List<ForumTopic> topics;
        public List<ForumEntry> forums;
        public List<ForumTopic> pinnedTopics;
        public List<ForumTopic> announcements;
        public boolean success = true;
        public String errorMessage;


        public LoadTopicsTask() {
        }

        @Override
        public void onPreExecute() {
            loading = true;

            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                int nextPage = pageIndex + 1;
                int limit = pageSize;

                if (module.forumInfo == null) {
                    appContext.forumService.loadForumInfo(moduleId);
                }

                if (module.userInfo == null) {
                    if (!appContext.forumService.isLoggedIn()) {
                        String username = appContext.accountManager.getUserName(module);
                        String password = appContext.accountManager.getPassword(module);
                        appContext.forumService.login(username, password);
                    }

                    appContext.forumService.loadUserInfo(moduleId);
                }

                if (displayMode == BrowseMode.Browse) {
                    // The first Browse page also fetches the TOP and ANN lists with the same page
                    // and limit; onPostExecute merges them into topics.
                    if (nextPage == 0) {
                        pinnedTopics = appContext.forumService.getTopics(moduleId, forumId, nextPage, limit, "TOP");
                        announcements = appContext.forumService.getTopics(moduleId, forumId, nextPage, limit, "ANN");
                    }
                    topics = appContext.forumService.getTopics(moduleId, forumId, nextPage, limit, "");
                } else if (displayMode == BrowseMode.Subscribed) {
                    topics = appContext.forumService.getSubscribedTopics(moduleId, nextPage, limit);
                    // Subscribed forums are fetched only with page 0, so they appear once, at the
                    // top.
                    if (nextPage == 0) {
                        appContext.forumService.loadSubscribedForums(moduleId);
                        forums = appContext.forumService.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == BrowseMode.Participated) {
                    topics = appContext.forumService.getParticipatedTopics(moduleId, nextPage, limit, userName, userId);
                } else if (displayMode == BrowseMode.Unread) {
                    topics = appContext.forumService.getUnreadTopics(moduleId, nextPage, limit);
                } else if (displayMode == BrowseMode.Timeline) {
                    topics = appContext.forumService.getTimelineTopics(moduleId, nextPage, limit);
                } else if (displayMode == BrowseMode.StartedBy) {
                    // These modes return everything in one result, so canLoadMore is cleared here
                    // and onPostExecute removes the footer. A null result leaves topics null and
                    // success true.
                    ForumService.PagedResult<List<ForumTopic>> startedBy = appContext.forumService.getTopicsStartedBy(moduleId, userName, userId);
                    if (startedBy != null) {
                        topics = startedBy.data;
                        success = startedBy.success;
                        errorMessage = startedBy.message;
                    }
                    canLoadMore = false;
                } else if (displayMode == BrowseMode.RepliedBy) {
                    ForumService.PagedResult<List<ForumTopic>> repliedBy = appContext.forumService.getTopicsRepliedBy(moduleId, userName, userId);
                    if (repliedBy != null) {
                        topics = repliedBy.data;
                        success = repliedBy.success;
                        errorMessage = repliedBy.message;
                    }
                    canLoadMore = false;
                } else if (displayMode == BrowseMode.Search) {
                    topics = appContext.forumService.searchTopics(moduleId, nextPage, limit, searchQuery);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);

                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }


        @Override
        public void onPostExecute(final Boolean result) {
            loading = false;
            try {
                if (!isAdded()) {
                    return;
                }
                // A reported failure shows the server message when there is one. Rows already
                // loaded stay visible, and pageIndex is not advanced.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    fadeOutProgress();
                    return;
                }

                if (result != null && result) {
                    // Nothing came back: the empty view is shown and pageIndex stays put.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgress();
                        return;
                    }

                    pageIndex++;

                    // Each pinned topic and then each announcement is inserted at index 0, which
                    // reverses each list and puts announcements first. Example: pinned [A, B],
                    // announcements [N], topics [x, y] → [B, A, x, y] → [N, B, A, x, y]. Deleted
                    // ones are skipped, and the rest are flagged sticky or announcement.
                    if (pageIndex == 0) {
                        if (pinnedTopics != null && pinnedTopics.size() > 0) {
                            for (ForumTopic topic : pinnedTopics) {
                                if (topic.deleted) {
                                    continue;
                                }
                                topic.sticky = true;
                                topics.add(0, topic);
                            }
                        }

                        if (announcements != null && announcements.size() > 0) {
                            for (ForumTopic announcement : announcements) {
                                if (announcement.deleted) {
                                    continue;
                                }
                                announcement.announcement = true;
                                topics.add(0, announcement);
                            }
                        }
                    }


                    List<ForumItem> items = new ArrayList<>();

                    // Forum rows come before topic rows in the page.
                    if (forums != null && forums.size() > 0) {
                        for (ForumEntry forum : forums) {
                            ForumItem item = new ForumItem();
                            item.type = ForumItem.ItemType.Forum;
                            item.forumId = forum.id;
                            item.forumName = forum.name;
                            item.unread = forum.unread;
                            items.add(item);
                        }
                    }

                    // Each topic is copied into a topic-type ForumItem, the row model the adapter
                    // binds.
                    for (ForumTopic topic : topics) {
                        ForumItem item = new ForumItem();

                        item.type = ForumItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.sticky = topic.sticky;
                        item.announcement = topic.announcement;
                        item.closed = topic.closed;
                        item.deleted = topic.deleted;
                        item.replyCount = topic.replyCount;
                        item.unread = topic.unread;
                        item.viewCount = topic.viewCount;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorName = topic.authorName;
                        item.authorId = topic.authorId;
                        item.likeCount = topic.likeCount;
                        item.updateTime = topic.updateTime;
                        item.postTime = topic.postTime;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.subscribed = topic.subscribed;
                        item.canDelete = topic.canDelete;
                        item.canClose = topic.canClose;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.canApprove = topic.canApprove;
                        item.canRename = topic.canRename;
                        item.approved = topic.approved;
                        items.add(item);
                    }


                    // The first page creates the adapter with the theme's topic row layout. Later
                    // pages are appended with addAll, and the adapter is reattached when a rebuilt
                    // list has none.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new ForumItemAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new ForumItemAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // if count < pagesize, cannot load more
                    if (topics.size() < pageSize) {
                        // topics already includes the pinned topics and announcements added above
                        // on page 0: 18 regular topics plus 3 pinned make 21, so canLoadMore stays
                        // true.
                        canLoadMore = false;
                    }

                    if (!canLoadMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (adapter != null && adapter.getCount() != 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else        // if no item
                    {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // A fresh first page scrolls to the first row below the spacer header.
                    if (pageIndex == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    loading = false;

                    fadeOutProgress();
                } else {
                    // An exception while loading shows the standard error message. Pages already
                    // loaded stay visible; the empty view is shown only when the adapter has nothing.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();

                    listView.setVisibility(adapter != null && adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
                    emptyView.setVisibility(adapter != null && adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                    fadeOutProgress();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * One holder class serves both row types: forum rows fill only forumIcon and forumName, topic
     * rows fill the other fields. The holder is stored as the row view's tag.
     */
    public class ViewHolder {
        public TextView title;
        public TextView author;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public TextView time;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closedIcon;

        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView forumName;
        public ImageView forumIcon;
    }

    /**
     * TOPICS ADAPTER
     */
    public class ForumItemAdapter extends ArrayAdapter<ForumItem> {
        public LayoutInflater inflater;
        public int itemLayout;
        public ApplicationContext context;

        /**
         * Topic rows use itemLayout, while forum rows choose their own dark or light layout in
         * getView. context is the application context and supplies the theme manager and
         * resources.
         */
        public ForumItemAdapter(Context context, int textViewResourceId, List<ForumItem> objects, int itemLayout) {
            super(context, textViewResourceId, objects);
            this.context = (ApplicationContext) context.getApplicationContext();
            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Uses the item type's ordinal so that recycled views are reused only for rows of the same
         * type; ListView requires these values to stay below getViewTypeCount's 2.
         */
        @Override
        public int getItemViewType(int position) {
            ForumItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;
                    if (view == null) {
                        if (context.themeManager.isDarkTheme()) {
                            view = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            view = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumIcon = (ImageView) view.findViewById(R.id.icon);
                        holder.forumName = (TextView) view.findViewById(R.id.title);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }

                    ForumItem item = adapter.getItem(position);

                    holder.forumName.setText(item.forumName);
                    if (context.themeManager.isDarkTheme()) {
                        // Dimmed to the footer colour only when the module tracks read status, the
                        // user is signed in and the forum has no unread posts; otherwise the title
                        // colour is used.
                        if (module.hasReadStatus() && module.isSignedIn() && !item.unread) {
                            holder.forumName.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(context.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumName.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(context.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (module.hasReadStatus() && module.isSignedIn() && !item.unread) {
                            holder.forumName.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(context.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumName.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else {
                try {
                    ViewHolder holder;
                    if (view == null) {
                        view = inflater.inflate(itemLayout, null, false);

                        holder = new ViewHolder();
                        holder.title = (TextView) view.findViewById(R.id.topictitle);
                        holder.replyCount = (TextView) view.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) view.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) view.findViewById(R.id.breaker);
                        holder.likeCount = (TextView) view.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) view.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) view.findViewById(R.id.breaker3);
                        holder.viewCount = (TextView) view.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) view.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) view.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) view.findViewById(R.id.subscribe_icon);
                        holder.author = (TextView) view.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) view.findViewById(R.id.shortcontent);
                        holder.time = (TextView) view.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) view.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) view.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) view.findViewById(R.id.topic_ann);
                        holder.closedIcon = (ImageView) view.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) view.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) view.findViewById(R.id.forumtitle);

                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }

                    ForumItem item = adapter.getItem(position);

                    if (context.themeManager.isDarkTheme()) {
                        // Same read-state rule as forum rows: a read topic title is dimmed.
                        if (module.hasReadStatus() && module.isSignedIn() && !item.unread) {
                            holder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        }

                    } else {
                        if (module.hasReadStatus() && module.isSignedIn() && !item.unread) {
                            holder.title.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through is set or cleared on every bind, because a recycled row
                    // may still carry it from a deleted topic.
                    if (item.deleted) {
                        holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.title.setPaintFlags(holder.title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.title.setText(item.title);

                    if (context.themeManager.isDarkTheme()) {
                        holder.author.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                        holder.time.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.author.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                        holder.time.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                    }

                    //author
                    String authorName = item.authorDisplayName;
                    if (authorName == null) {
                        authorName = item.authorName;
                    }
                    if (authorName == null) {
                        authorName = item.authorId;
                    }
                    if (authorName == null) {
                        holder.author.setText("");
                    } else {
                        holder.author.setText(authorName);
                    }


                    // A count is shown only when it is greater than zero, and its icon follows it.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Prefers the update time over the post time. A date on the current day shows
                    // the time of day, any other the date, both in the default time zone. The time
                    // field stays visible even when empty.
                    Date createDate = item.updateTime != null ? item.updateTime : item.postTime;
                    if (createDate != null) {
                        holder.time.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(createDate, new Date())) {
                            holder.time.setText(DateUtils.formatTime(context, createDate, TimeZone.getDefault()));
                        } else {
                            holder.time.setText(DateUtils.formatDate(context, createDate, TimeZone.getDefault()));
                        }
                    } else {
                        holder.time.setVisibility(View.VISIBLE);
                        holder.time.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }


                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else if (context.themeManager.isDarkTheme()) {
                        holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                    }

                    if (item.closed) {
                        holder.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closedIcon.setVisibility(View.GONE);
                    }


                    if (item.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.announcement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }


                    // Separators follow how many of reply count, view count and time are visible;
                    // time is always visible here. Example: 4 replies and 0 views → count 2; the
                    // reply-and-view test fails because time is visible, so only breaker2 shows.
                    // With a count of 1, both stay hidden.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int availableCount = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        availableCount += 1;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        availableCount += 1;
                    }
                    if (holder.time.getVisibility() == View.VISIBLE) {
                        availableCount += 1;
                    }

                    if (availableCount == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (availableCount == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.time.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }


                    // Reflects the item's flag, which ToggleSubscribeTask flips.
                    if (item.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            return view;
        }
    }

    /**
     * Subscribes to or unsubscribes from one topic, given as an adapter index, and reports
     * failures with a toast.
     */
    public class ToggleSubscribeTask extends BaseAsyncTask<Void, Void, ForumService.ActionResult> {
        public ForumItem item;
        public int position;

        public ToggleSubscribeTask(int pos) {
            position = pos;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();

            try {
                item = adapter.getItem(position);
                if (item == null || item.type != ForumItem.ItemType.Topic) {
                    cancel(false);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ForumService.ActionResult doInBackground(Void... voids) {
            try {
                if (item.subscribed) {
                    item.subscribed = false;
                    return appContext.forumService.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.subscribed = true;
                    return appContext.forumService.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            fadeOutProgress();
            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
