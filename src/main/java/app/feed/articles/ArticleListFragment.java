/*
 * Shows a paged list of feed articles in a RecyclerView with a GridLayoutManager and handles
 * per-article actions. Fragment arguments pick the list source. RefreshTask loads the first page
 * in the background, adds null placeholder rows and a leading null header, and configureLayout
 * then builds the adapter and spans for the module's layout name. Scrolling near the end starts
 * LoadMoreTask for 50 more articles, and after a pause UpdateTask re-reads the rows already shown.
 * Star, read, played, delete and download run as small async tasks that write to the database and
 * then rebind the row or reload the list; all of them share the adapter, module and paging fields.
 */
package app.feed.articles;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed.articles.adapter.FeedItemAdapter;
import app.util.ColorUtils;
import app.util.ErrorLogger;
import app.util.DimenUtils;
import app.feed.core.types.ListSource;
import app.feed.core.types.ScreenName;
import app.feed.dialog.ItemBottomSheetDialog;
import app.feed.dialog.SheetActionListener;
import app.feed.fetcher.AtomFetcher;
import app.feed.fetcher.FetchResult;
import app.feed.fetcher.RdfFetcher;
import app.feed.fetcher.RssFetcher;
import app.feed.helper.ConfigurationHelper;
import app.feed.model.FeedGroupData;
import app.feed.receiver.SyncListener;
import app.feed.receiver.SyncReceiver;
import app.common.BaseAsyncTask;
import app.common.BaseAsyncTask.TaskStatus;
import app.common.MenuIconTinter;
import app.core.helper.ModuleNames;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MenuSheetView;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.usa.latest.news.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ArticleListFragment extends Fragment implements SyncListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks,
        SheetActionListener, LayoutChooserDialog.LayoutListener {

    public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");
    /**
     * Posts the one-second spinner stop in onRefresh. It is built with the no-argument
     * constructor, so its posts run on the looper of the thread that creates the fragment.
     */
    private final Handler mainHandler = new Handler();
    /**
     * RefreshTask resolves this from the module table by moduleId on every run. It is null when
     * there is no moduleId, and a Preview list replaces it with a new Module. configureLayout,
     * insertPlaceholders, showItemMenu and MarkAllReadTask all branch on its layout name or type.
     */
    public Module module;
    /**
     * Null until the first RefreshTask finishes. The sort dialog sets it back to null, so the next
     * RefreshTask builds a fresh adapter through configureLayout instead of calling setItems. Its
     * item list holds a null header at index 0 and null placeholder rows among the articles.
     */
    FeedItemAdapter adapter;
    TextView emptyView;
    ObservableRecyclerView recyclerView;
    private ApplicationContext appContext;
    private MainActivity mainActivity;
    private SearchView searchView;
    /**
     * Chosen from the DisplayType argument in onActivityCreated, and ListSource.All when there is
     * none. It picks the query in RefreshTask, LoadMoreTask and DeleteAllTask, and a Preview list
     * hides most menu entries.
     */
    private ListSource listType;
    private String searchTerm;
    /**
     * Set from Bundle.getLong whenever DisplayType is present. getLong gives 0 when ModuleId is
     * absent, so this stays null only for a list opened without arguments.
     */
    private Long moduleId = null;
    private String previewLink;
    private List<String> previewImages;
    private String previewTitle;

    /**
     * At most one UpdateTask and one RefreshTask are started at a time. loadUpdates and
     * reloadItems start a new task only when the field is null or the old task has FINISHED, and
     * each task clears its field in onPostExecute.
     */
    private UpdateTask updateTask;
    private RefreshTask refreshTask;
    /**
     * RefreshTask fills both tables on its background thread, and each new FeedItemAdapter is
     * given them. feedsById is also shared as appContext.feedCache.feedsById, so the temporary
     * Preview feed put into the cache shows up here too.
     */
    private Hashtable<Long, Feed> feedsById;
    private Hashtable<Long, Module> modulesById;
    /**
     * Added twice to the 640 dp and 960 dp width thresholds in configureLayout and
     * insertPlaceholders. onCreate sets it from 0 dp, so with the fixed 10 dp on each side the
     * thresholds become 660 dp and 980 dp.
     */
    private int sidePadding;
    private MenuItem searchMenuItem = null;
    private boolean pauseOnScroll = false;
    private boolean pauseOnFling = true;
    /**
     * Counts showRefreshDelayed calls since the last stopRefreshing. The delayed spinner turns on
     * only while this count is above zero.
     */
    private int refreshCounter = 0;
    /**
     * The orientation the layout was last built for, -1 until onActivityCreated reads the real
     * one. onResume and onConfigurationChanged compare the current configuration against it to
     * decide whether to rebuild.
     */
    private int orientation = -1;

    /**
     * The page load in progress, if any. The endless scroll listener replaces it only when it is
     * null, PENDING or FINISHED, so a page that is still loading blocks a second request.
     */
    private LoadMoreTask loadMoreTask = null;
    private boolean hideTabStrip = true;
    /**
     * How many rows the first load fetched. LoadMoreTask starts each later page at pageSize +
     * (currentPage - 1) * 50.
     */
    private long pageSize;
    /**
     * Number of extra pages loaded since the last refresh. RefreshTask.onPreExecute resets it to
     * 0, and LoadMoreTask raises it by one per run.
     */
    private int currentPage = 0;
    /**
     * Stops LoadMoreTask from querying once a page came back empty or short. onCreate and each
     * RefreshTask set it back to false.
     */
    private boolean endReached = true;

    /**
     * onPause sets this, so the next onResume runs loadUpdates once and clears it.
     * onActivityCreated also clears it, so a freshly created view does not trigger an update.
     */
    private boolean paused = false;

    private TabLayout tabLayout;
    private RelativeLayout tabFrame;
    private TextView appBarSearchView;
    private AppBarLayout appBarLayout;

    /**
     * registerSyncReceiver creates a new receiver on every call and keeps it here, so onPause
     * unregisters that same instance.
     */
    SyncReceiver syncReceiver;
    /**
     * Holds a layout manager state captured in onPause, onSaveInstanceState,
     * onConfigurationChanged or onResume, or restored from the bundle in onViewStateRestored.
     * configureLayout applies it once to the next GridLayoutManager it builds and then sets this
     * back to null.
     */
    private Parcelable savedLayoutState;


    /**
     * setupScrollListener rebuilds this for each new GridLayoutManager, because the listener is
     * bound to the manager passed to its constructor.
     */
    private EndlessScrollListener scrollListener;
    /**
     * Id of the first fully visible article, set in onConfigurationChanged. restoreScrollPosition
     * looks for it and clears it afterwards, whether or not it was found.
     */
    private Long pendingScrollItemId;

    /**
     * The host activity, cast in onAttach. openItem hands it the row list and the paging state
     * when a row is tapped.
     */
    private ArticleListListener articleListener;
    /**
     * onResume posts the first refreshRunnable here, and onPause removes every callback and
     * message it holds.
     */
    private Handler delayHandler = new Handler();
    /**
     * refreshVisibleItems reposts this runnable on the fragment's view one second later. It
     * therefore keeps polling download and playback state for as long as a view is found.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItems();
        }
    };

    /**
     * Found in onActivityCreated. showRefreshDelayed, stopRefreshing and onRefresh drive its
     * spinner, and onResume offsets the spinner below the toolbar.
     */
    private MultiSwipeRefreshLayout swipeRefreshLayout;

    private int itemCount;

    /**
     * onRefresh uses this for a module of type Feed; other lists go through syncAll instead.
     */
    private void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * The position is an adapter row, counting the header and placeholder rows. ToggleStarTask
     * takes the item at that row in its onPreExecute. Any exception from building or starting the
     * task is logged rather than thrown.
     */
    private void toggleStar(int position) {
        try {
            ToggleStarTask task = new ToggleStarTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Same pattern as toggleStar, with ToggleReadTask flipping the read flag.
     */
    private void toggleRead(int position) {
        try {
            ToggleReadTask task = new ToggleReadTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Same pattern as toggleStar, with TogglePlayedTask moving the media position to its end or
     * back to the start.
     */
    private void togglePlayed(int position) {
        try {
            TogglePlayedTask task = new TogglePlayedTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Pairs with registerSyncReceiver in onResume. Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so the two calls must stay
     * balanced across pause and resume.
     */
    private void unregisterSyncReceiver() {
        getActivity().unregisterReceiver(syncReceiver);
    }

    /**
     * Shows a warning dialog that can be closed with the back key or the cancel button. Only the
     * confirm button starts UnsubscribeTask, which deactivates the module and then pops this
     * fragment off the back stack.
     */
    private void confirmUnsubscribe() {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);

            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });

            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            pDialog.show();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Polls the visible rows and rebinds only those whose download or playback state changed,
     * calling notifyItemChanged with the item as payload. Download state comes from the ExoPlayer
     * download tracker, keyed by media URL, and is copied onto the FeedItem's DownloadState and
     * PercentDownloaded fields. Playback state is compared against appContext.playingItemId and
     * appContext.playState. An exception ends the current pass but still reaches the repost at the
     * end.
     */
    private void refreshVisibleItems() {
        try {
            final DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = null;
            final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // There is no layout manager while onConfigurationChanged or onLayoutSelected swap
            // layouts, and without one the visible range cannot be read.
            if (layoutManager == null)
                return;
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            for (int i = firstVisible; i <= lastVisible; i++) {
                FeedItem item = this.adapter.getItem(i);
                // Skips the null header and placeholder rows, and any item whose id is null or
                // negative.
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                    if (item.getEnclosureLink() != null && downloadTracker != null) {
                        download = downloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            // Only a change in state or percentage triggers a rebind, so an idle
                            // list does not rebind every row each second. For example, a download
                            // going from 40.0 to 42.5 percent updates both fields and notifies
                            // just that one row.
                            if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                this.adapter.notifyItemChanged(i, item);
                                ErrorLogger.debug("mAdapter: " + i);
                            }
                        } else {
                            // When no download is tracked for the media URL, any state other than
                            // -2 or -1 is reset to -1 and the row is rebound once. Rows already at
                            // -2 or -1 are left alone.
                            if (item.DownloadState != -2 && item.DownloadState != -1) {
                                item.DownloadState = -1;
                                this.adapter.notifyItemChanged(i, item);
                                ErrorLogger.debug("mAdapter: " + i);
                            }
                        }
                    }
                    // True when the row's isPlaying flag disagrees with whether its id is the
                    // app's playing item, in either direction: a row that just started playing, or
                    // one that stopped. The flag is not changed here; the row is only rebound.
                    if ((!item.isPlaying && item.getFeedItemId().equals(this.appContext.playingItemId)) || (item.isPlaying && !item.getFeedItemId().equals(this.appContext.playingItemId))) {
                        this.adapter.notifyItemChanged(i, item);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                    // Covers the playing row whose stored playState differs from the app's current
                    // playState, for example after a pause or resume.
                    if (item.isPlaying && item.getFeedItemId().equals(this.appContext.playingItemId) && item.playState != this.appContext.playState) {
                        this.adapter.notifyItemChanged(i, item);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        // The repost goes through the view rather than delayHandler. When the view is gone nothing
        // is posted, and the loop ends.
        if (this.getView() != null) {
            this.getView().postDelayed(refreshRunnable, 1000);
        }
    }

    /**
     * Builds a fresh EndlessScrollListener for the current GridLayoutManager. On the first call
     * only the listener is made. On later calls pageSize is also recomputed from the rows shown
     * and currentPage is reset, so paging continues after the rows already in the list.
     */
    private void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (this.scrollListener == null) {
                this.scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A RUNNING task blocks a new one, so fast scrolling cannot start two
                        // loads for the same page. A PENDING or FINISHED task is replaced.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == TaskStatus.PENDING || loadMoreTask.getStatus() == TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                this.scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == TaskStatus.PENDING || loadMoreTask.getStatus() == TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // The pageSize rule matches RefreshTask's, with paging starting again from it: the
                // articles shown (the rows less the header and placeholders), with a minimum of 50.
                if (adapter != null && adapter.getItemCount() > 50) {
                    // For example, 63 rows of which 7 are null (the header and six placeholders)
                    // give a pageSize of 56. The test against 50 counts every row, nulls included.
                    this.pageSize = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                } else {
                    this.pageSize = 50;
                }
                this.currentPage = 0;
            }
        }
        // clearOnScrollListeners removes every scroll listener on the view, not only the previous
        // endless one, before the new one is added.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(this.scrollListener);
    }

    /**
     * Always removes index 0 until none remain, because each removal shifts the remaining
     * decorations down.
     */
    private void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }


    /**
     * Picks the column count from the screen width, then the item layout and span count from the
     * module's layout name. It sets up a GridLayoutManager whose header and placeholder rows span
     * the full width. buildNew makes a new FeedItemAdapter over feedItems; otherwise the current
     * adapter is kept. The manager, scroll listener and click listeners are built only when there
     * is no manager yet or isRotating is true, so a call with both false just reapplies the
     * background. A null module or an unknown layout name falls through to the plain list set-up
     * at the end.
     */
    private void configureLayout(boolean buildNew, List<FeedItem> feedItems, boolean shouldRestoreScroll, boolean isRotating) {


        // DETERMINE NUMBER OF COLUMNS FOR THE SCREEN WIDTH
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Width in dp is pixels divided by density; for example, 1080 px at density 2.625 is about
        // 411 dp.
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 2;

        final FragmentActivity activity = this.getActivity();
        if (activity != null) {
            columns = 1;
            // With sidePadding 0 the first test is 660 dp, so a 411 dp phone gets one column and
            // an 800 dp tablet gets two. The 980 dp test also gives two.
            if (dpWidth >= (640 + (sidePadding * 2)) + (10 * 2)) {
                columns = 2;
            }
            if (dpWidth >= (960 + (sidePadding * 2)) + (10 * 2)) {
                columns = 2;
            }
        } else {
            columns = 1;
        }

        // IS MODULE GRID LAYOUT?
        if (this.module != null) {
            // An empty layout name is replaced on the module object by the default layout from
            // preferences, so insertPlaceholders and later calls see the same name.
            if (TextUtils.isEmpty(this.module.getLayout())) {
                this.module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // Grid layouts use three spans per column, or two for TILE, and each article takes one
            // span. A one-column GRID therefore shows three articles per row and a TILE shows two.
            // The header and placeholder rows take the whole row through the span lookup below.
            if (this.module.getLayout().equals("GRID") || this.module.getLayout().equals("GRID_COMPACT") || this.module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int spanCount = columns * 3;
                int adapterLayout = R.layout.feeditem_grid_item_classic_simple;
                if (this.module.getLayout().equals("GRID_COMPACT")) {
                    adapterLayout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (this.module.getLayout().equals("TILE")) {
                    spanCount = columns * 2;
                    adapterLayout = R.layout.feeditem_tile_item_classic_simple;
                }

                // Each grid variant gets its own item layout, and the adapter receives spanCount +
                // 1 as its last argument. Stable ids are switched off.
                if (buildNew) {
                    // CONFIGURE LIST ADAPTER
                    this.adapter = new FeedItemAdapter(this.appContext, feedItems, this.module, this.feedsById, this.modulesById, adapterLayout, -1, DimenUtils.dpToPx(this.appContext, 6), true, false, this.module.getLayout(), mainActivity.getListOptions(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                // CONFIGURE GRID LAYOUT
                if (recyclerView.getLayoutManager() == null || isRotating) {
                    GridLayoutManager layoutManager = new GridLayoutManager(this.appContext, spanCount);
                    // INITIALIZE GRID LAYOUT
                    final int fullRowSpan = spanCount;
                    // View types -2, -1 and 0 take fullRowSpan, the whole row, and every other
                    // type takes one span. Without an adapter, each position takes one span.
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                    return fullRowSpan;
                                case -1:
                                    return fullRowSpan;
                                case 0:
                                    return fullRowSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // The saved state is applied before setLayoutManager, so the new manager lays
                    // out at the saved position. Clearing it afterwards stops a later rebuild from
                    // jumping back to the same place.
                    if (this.savedLayoutState != null) {
                        layoutManager.onRestoreInstanceState(this.savedLayoutState);
                        // UNSET SAVED STATE
                        this.savedLayoutState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    // SETUP SCROLL LISTENER
                    setupScrollListener();

                    // ITEM DECORATIONS
                    clearItemDecorations();

                    // SET LISTENERS FOR CLICKS
                    setItemListeners();

                    // RESTORE SCROLL POSITION
                    if (shouldRestoreScroll) {
                        // Grid layouts pass spanCount, which moves the target back by one row of
                        // items; for example, an article found at row 20 with spanCount 3 scrolls
                        // to 17.
                        restoreScrollPosition(spanCount);
                    }
                }
                // Returning here keeps the fallback list set-up at the end of the method from
                // replacing what this branch built.
                return;
            } else if (this.module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (buildNew) {
                    // CONFIGURE LIST ADAPTER

                    adapter = new FeedItemAdapter(this.appContext, feedItems, module, this.feedsById, this.modulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DimenUtils.dpToPx(this.appContext, 4), false, true, module.getLayout(), mainActivity.getListOptions(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                // CONFIGURE GRID LAYOUT
                if (recyclerView.getLayoutManager() == null || isRotating) {
                    GridLayoutManager layoutManager = new GridLayoutManager(this.appContext, columns);
                    // INITIALIZE GRID LAYOUT
                    final int fullRowSpan = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                    return fullRowSpan;
                                case -1:
                                    return fullRowSpan;
                                case 0:
                                    return fullRowSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (this.savedLayoutState != null) {
                        layoutManager.onRestoreInstanceState(this.savedLayoutState);
                        // UNSET SAVED STATE
                        this.savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    // SETUP SCROLL LISTENER
                    setupScrollListener();

                    // ITEM DECORATIONS
                    clearItemDecorations();

                    // SET LISTENERS FOR CLICKS
                    setItemListeners();

                    // RESTORE SCROLL POSITION
                    if (shouldRestoreScroll) {
                        // List layouts scroll straight to the found row, with no adjustment.
                        restoreScrollPosition(0);
                    }
                }
                return;
            } else if (this.module.getLayout().equals("CARD_MAGAZINE") ||
                    this.module.getLayout().equals("CARD_MAGAZINE_X2") ||
                    this.module.getLayout().equals("CARD_MAGAZINE_X3") ||
                    this.module.getLayout().equals("CARD_MAGAZINE_FLAT") ||
                    this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") ||
                    this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int adapterLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                int adapterLayoutLastItem = R.layout.feeditem_list_item_classic_mg_card_light;
                int spanCount = columns;
                // contains("FLAT") is enough here, because only the three FLAT names reach this
                // branch with that text.
                if (this.module.getLayout().contains("FLAT")) {
                    adapterLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    adapterLayoutLastItem = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = columns * 2;
                        adapterLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        adapterLayoutLastItem = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = columns * 3;
                        adapterLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        adapterLayoutLastItem = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanCount = columns * 2;
                        adapterLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                        adapterLayoutLastItem = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanCount = columns * 3;
                        adapterLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        adapterLayoutLastItem = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    }
                }

                if (buildNew) {
                    // CONFIGURE LIST ADAPTER
                    adapter = new FeedItemAdapter(this.appContext, feedItems, module, this.feedsById, this.modulesById, adapterLayout, adapterLayoutLastItem, DimenUtils.dpToPx(this.appContext, 4), false, false, module.getLayout(), mainActivity.getListOptions(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                // CONFIGURE GRID LAYOUT
                if (recyclerView.getLayoutManager() == null || isRotating) {
                    GridLayoutManager layoutManager = new GridLayoutManager(this.appContext, spanCount);
                    // INITIALIZE GRID LAYOUT
                    final int fullRowSpan = spanCount;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                    return fullRowSpan;
                                case -1:
                                    return fullRowSpan;
                                case 0:
                                    return fullRowSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (this.savedLayoutState != null) {
                        layoutManager.onRestoreInstanceState(this.savedLayoutState);
                        // UNSET SAVED STATE
                        this.savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    // SETUP SCROLL LISTENER
                    setupScrollListener();

                    // ITEM DECORATIONS
                    clearItemDecorations();

                    // SET LISTENERS FOR CLICKS
                    setItemListeners();

                    // RESTORE SCROLL POSITION
                    if (shouldRestoreScroll) {
                        // Card layouts scroll to the position just before the found row.
                        restoreScrollPosition(1);
                    }
                }
                return;
            } else if (this.module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (buildNew) {
                    // CONFIGURE LIST ADAPTER
                    adapter = new FeedItemAdapter(this.appContext, feedItems, module, this.feedsById, this.modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DimenUtils.dpToPx(this.appContext, 4), false, false, module.getLayout(), mainActivity.getListOptions(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                // CONFIGURE GRID LAYOUT
                if (recyclerView.getLayoutManager() == null || isRotating) {
                    GridLayoutManager layoutManager = new GridLayoutManager(this.appContext, columns);

                    // INITIALIZE GRID LAYOUT
                    final int fullRowSpan = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                    return fullRowSpan;
                                case -1:
                                    return fullRowSpan;
                                case 0:
                                    return fullRowSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (this.savedLayoutState != null) {
                        layoutManager.onRestoreInstanceState(this.savedLayoutState);
                        // UNSET SAVED STATE
                        this.savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    // SETUP SCROLL LISTENER
                    setupScrollListener();

                    // ITEM DECORATIONS
                    clearItemDecorations();

                    // SET LISTENERS FOR CLICKS
                    setItemListeners();

                    // RESTORE SCROLL POSITION
                    if (shouldRestoreScroll) {
                        restoreScrollPosition(1);
                    }
                }
                return;
            }
        }

        // SET BACKGROUND COLORS
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }


        if (buildNew) {
            // CONFIGURE LIST ADAPTER
            adapter = new FeedItemAdapter(this.appContext, feedItems, module, this.feedsById, this.modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DimenUtils.dpToPx(this.appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getListOptions(), columns + 1);
            adapter.setHasStableIds(false);
        }

        // CONFIGURE GRID LAYOUT
        if (recyclerView.getLayoutManager() == null || isRotating) {
            GridLayoutManager layoutManager = new GridLayoutManager(this.appContext, columns);

            // INITIALIZE GRID LAYOUT
            final int fullRowSpan = columns;
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) return 1;
                    int type = adapter.getItemViewType(position);
                    switch (type) {
                        case -2:
                            return fullRowSpan;
                        case -1:
                            return fullRowSpan;
                        case 0:
                            return fullRowSpan;
                        default:
                            return 1;
                    }
                }
            });
            if (this.savedLayoutState != null) {
                layoutManager.onRestoreInstanceState(this.savedLayoutState);
                // UNSET SAVED STATE
                this.savedLayoutState = null;
            }
            recyclerView.setLayoutManager(layoutManager);

            // SETUP SCROLL LISTENER
            setupScrollListener();

            // ITEM DECORATIONS
            clearItemDecorations();

            // SET LISTENERS FOR CLICKS
            setItemListeners();

            // RESTORE SCROLL POSITION
            if (shouldRestoreScroll) {
                restoreScrollPosition(1);
            }
        }
    }

    /**
     * Hands the dialog this fragment as its LayoutListener, so a choice comes back through
     * onLayoutSelected, which rebuilds the adapter and layout manager for the new name.
     */
    private void showLayoutChooserDialog() {
        LayoutChooserDialog dialog = LayoutChooserDialog.newInstance();
        dialog.moduleId = this.moduleId;
        dialog.module = module;
        dialog.layoutListener = this;
        dialog.show(getActivity().getSupportFragmentManager(), "LayoutChooserDialog");
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * readOnly true removes only read, unstarred articles; false removes every unstarred one. Both
     * go through the per-feed delete permission. DeleteAllTask gets null items, so it loads the
     * list itself, and showUndo true, so the result offers an undo snackbar.
     */
    public void confirmDeleteAll(final boolean readOnly) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);

            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new DeleteAllTask(null, true, readOnly).execute();
                    sDialog.dismiss();
                }
            });

            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            pDialog.show();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * A null row (header or placeholder) returns at once. Marking the item deleted in memory
     * before the task starts makes a second call on the same item do nothing.
     */
    public void deleteItem(int position) {
        FeedItem item = this.getItem(position);
        if (item == null) {
            return;
        }
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for the item's media URL. The feed item id
     * becomes the download id, and loadDownloadedIds later reads it back as a Long. The snackbar
     * stays for 6000 ms, and the bottom bar is refreshed afterwards.
     */
    public void downloadMedia(int position) {
        FeedItem item = getItem(position);
        if (item == null) {
            return;
        }
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        final DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        if (downloadTracker.getDownload(item.getMediaUrl()) == null) {
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.refreshBottomBar();
        }
    }

    /**
     * Toolbar height in px: 48 dp in landscape and 56 dp otherwise, plus 46 dp when the fragment
     * sits inside a parent fragment. For example, portrait inside a parent gives 102 dp, about 268
     * px at density 2.625. It reads the orientation field rather than the current configuration.
     */
    public int getToolbarHeight() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimenUtils.dpToPx(appContext, 48 + 46);
            }
            return DimenUtils.dpToPx(appContext, 48);
        } else {
            if (getParentFragment() != null) {
                return DimenUtils.dpToPx(appContext, 56 + 46);
            }
            return DimenUtils.dpToPx(appContext, 56);
        }
    }

    /**
     * The position is an adapter row. The header and placeholder rows are null in the list the
     * adapter is given.
     */
    final FeedItem getItem(int position) {
        return this.adapter.getItem(position);
    }

    /**
     * Collects the request id of every tracked download as a Long. downloadMedia sets that id from
     * the feed item id, and the result is passed to the Download list queries. Long.valueOf throws
     * NumberFormatException for an id that is not a number.
     */
    public List<Long> loadDownloadedIds() {
        List<Long> downloadedIds = new ArrayList<>();
        Map<Uri, Download> downloads = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        for (Map.Entry<Uri, Download> entry : downloads.entrySet()) {
            Download value = entry.getValue();
            if (value != null && value.request != null) {
                downloadedIds.add(Long.valueOf(value.request.id));
            }
        }
        return downloadedIds;
    }

    /**
     * Saves the query to the recent-suggestions provider whose authority is the package name plus
     * ".suggestion.provider", then replaces the main content frame with a new Search list for the
     * query. A set moduleId is passed on. The transaction goes on the back stack, so back returns
     * to this list. Returning true marks the submission as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        // A retained fragment keeps its fields, including the adapter, across activity recreation.
        // That is why onActivityCreated reuses an existing adapter instead of reloading.
        fragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        transaction.commit();
        // Collapsing the action view closes the search field on this list, which stays underneath
        // on the back stack.
        if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded()) {
            this.searchMenuItem.collapseActionView();
        }
        return true;
    }


    /**
     * Casting here makes a host that does not implement ArticleListListener fail when the fragment
     * is attached, rather than on the first tap.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Make sure that container activity implement the callback interface
        try {
            this.articleListener = (ArticleListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Records the id of the first fully visible article in pendingScrollItemId. When the
     * orientation really changed, it saves the layout state, detaches the layout manager and
     * re-places placeholders for the new width, so the final configureLayout builds a
     * GridLayoutManager with the new column count. With the same orientation, configureLayout only
     * reapplies the background.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ConfigurationHelper.apply(getActivity());
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
                int firstItem = manager.findFirstCompletelyVisibleItemPosition();
                FeedItem item = adapter.getItem(firstItem);
                if (item != null) {
                    this.pendingScrollItemId = item.getFeedItemId();
                }
            }
            // SET CHANGING ORIENTATION
            if (newConfig.orientation != this.orientation) {
                this.orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    this.savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                // insertPlaceholders with removeExisting drops every null, the header included, so
                // the header null is put back at index 0 afterwards. With placeholders disabled
                // nothing is removed, and the list is left as it is.
                if (adapter != null && adapter.getItems() != null) {
                    if (!appContext.placeholdersDisabled) {
                        insertPlaceholders(adapter.getItems(), true, false);
                        adapter.getItems().add(0, null);
                    }
                }
            }
            configureLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The menu info is read as an AdapterContextMenuInfo, and the chosen entry goes to the toggle
     * and delete helpers. Any exception falls back to the default handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = info.position;
            position = resolvePosition(position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                this.toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                this.toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                this.togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                this.deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The casts assume the host is MainActivity and the application object is ApplicationContext;
     * any other host throws ClassCastException here. Paging starts over with currentPage 0 and
     * endReached false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) this.getActivity().getApplicationContext();
        mainActivity = (MainActivity) this.getActivity();
        this.currentPage = 0;
        this.endReached = false;
        this.pendingScrollItemId = null;
        setHasOptionsMenu(true);
        appContext.preferences.resetState();
        this.sidePadding = DimenUtils.dpToPx(appContext, 0);
    }

    /**
     * Titles the menu with the article's title. The delete entry is shown unless the feed's
     * metadata forbids deleting, and a feed without metadata keeps it. A null row builds no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            position = resolvePosition(position);
            FeedItem item = getItem(position);
            if (item == null) {
                return;
            }
            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataModuleFeed != null) {
                deleteItem.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The search entry is made visible only in search mode 1, and setupSearchView makes this
     * fragment its listener. The icon is tinted white when the contrast colour of the action bar
     * background is white, and grey otherwise.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            this.searchMenuItem = menu.findItem(R.id.menu_search);
            if (this.appContext.searchSettings.getSearchMode() == 1) {
                this.searchMenuItem.setVisible(true);
            }
            this.searchView = (SearchView) this.searchMenuItem.getActionView();
            this.setupSearchView();
            if (ColorUtils.parseContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent ignores the root's layout parameters from XML; the
        // container is not used.
        View rootView = inflater.inflate(R.layout.feeditem, null);
        return rootView;

    }

    /**
     * Detaching the adapter lets the RecyclerView release its views. The adapter field itself is
     * kept.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.releaseMemory();
        super.onLowMemory();
    }

    /**
     * Show-read and hide-read store the preference and reload the list. onPrepareOptionsMenu then
     * shows whichever of the two would change the setting. Every branch still returns the
     * superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_layout:
                showLayoutChooserDialog();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                this.appContext.preferences.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_hide_read:
                this.appContext.preferences.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes what onResume set up: the adapter is deactivated, the sync receiver unregistered, the
     * search field collapsed, the layout state saved, delayed callbacks dropped and the bottom
     * sheet callback removed. paused is set, so the next onResume loads updates for the rows
     * already shown.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.setActive(false);
        }

        // UNREGISTER SYNC RECEVIER
        this.unregisterSyncReceiver();

        if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded()) {
            this.searchMenuItem.collapseActionView();
        }

        // Save list state
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        this.paused = true;
        // Drops the first refreshRunnable post if it has not run yet; later reposts go through the
        // view instead.
        delayHandler.removeCallbacksAndMessages(null);
        final BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * A Preview list hides every entry and leaves the layout chooser as it is. Other lists show
     * only the one read toggle that would change the current setting, subject to the global
     * metadata switches for hiding read, deleting and switching layouts. Unsubscribe stays hidden
     * there, and the layout chooser needs a moduleId.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadMenuItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenuItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadMenuItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllMenuItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteallread = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortbyMenuItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenuItem = menu.findItem(R.id.menu_layout);
        if (listType == ListSource.Preview) {
            showReadMenuItem.setVisible(false);
            hideReadMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
            markAllReadMenuItem.setVisible(false);
            deleteAllMenuItem.setVisible(false);
            deleteallread.setVisible(false);
            sortbyMenuItem.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            showReadMenuItem.setEnabled(true);
            hideReadMenuItem.setEnabled(true);

            if (appContext.preferences.isHideRead()) {
                showReadMenuItem.setVisible(true);
                hideReadMenuItem.setVisible(false);
            } else {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllMenuItem.setVisible(false);
                deleteallread.setVisible(false);
            }
            unsubscribe.setVisible(false);
            layoutMenuItem.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutMenuItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks this fragment active in the main activity, re-registers the sync receiver, re-adds the
     * bottom sheet callback and starts the one-second polling of visible rows. If onPause ran
     * before, it starts UpdateTask for the rows already shown. It also places the swipe spinner
     * below the toolbar.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setActiveFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }
        if (this.appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        this.setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if (mainActivity.isBottomSheetOpen()) {
            mainActivity.closeBottomSheet(null, false);
        }
        appBarSearchView = (TextView) getActivity().findViewById(R.id.app_bar_search);

        // The app bar search field opens this list's search item only when the list is not hosted
        // in a ContentHostFragment and is not a Preview. Search mode 2 shows the field, and any
        // other mode hides it.
        if (!(getParentFragment() instanceof ContentHostFragment) && listType != ListSource.Preview) {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.searchSettings.getSearchMode() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        } else {
            appBarSearchView.setVisibility(View.GONE);
        }


        // REGISTER SYNC RECEVIER
        this.registerSyncReceiver();

        // TRACK ANALYTICS
        appContext.analytics.track(ScreenName.FeedArticleView);

        // REDRAW IF ANYTHING HAS CHANGED
        if (this.orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                this.savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            this.configureLayout(false, null, false, false);
            this.orientation = getActivity().getResources().getConfiguration().orientation;
        }

        this.updateTitle();


        // Rows shown before the pause may have changed in the database since. UpdateTask re-reads
        // them and rebinds the list only if something differs.
        if (paused) {
            //GET UPDATES FOR ALL CURRENT ITEMS
            loadUpdates();
            paused = false;
        }
        final BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

        delayHandler.postDelayed(refreshRunnable, 1000);


        // Both spinner offsets are shifted by the toolbar height, so the spinner appears below the
        // toolbar. For example, a 268 px toolbar with a 20 px start margin would start the spinner
        // 288 px from the top.
        final int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        final int toolbarHeight = getToolbarHeight();
        swipeRefreshLayout.setProgressViewOffset(false, swipeStart + toolbarHeight, toolbarHeight + swipeEnd);

        if (!appContext.placeholdersDisabled) {
            mainActivity.refreshBottomBar();
        }
    }

    /**
     * Reloads the list whenever the activity's bottom sheet settles hidden or collapsed; other
     * states are ignored. It is added in onResume and removed in onPause.
     */
    BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Besides the two pause flags, the layout manager state is stored under LIST_STATE_KEY, which
     * onViewStateRestored reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        // Save list state
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", savedLayoutState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fragment calls this after onActivityCreated, so the restored state waits in savedLayoutState
     * for the next layout manager that configureLayout builds.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            savedLayoutState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    // OVERRIDES FOR OBSERVABLE SCROLLVIEW
    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Lifting the finger after an upward scroll hides the toolbar and the media controls, and
     * after a downward scroll shows them. Each direction acts only when the toolbar is not already
     * in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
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

    /**
     * Returning false leaves suggestion selection, text changes and closing to the SearchView's
     * default behaviour.
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    private int resolvePosition(int position) {
        return position;
    }

    /**
     * Passes bottom-sheet actions straight to the main activity.
     */
    @Override
    public void onSheetAction() {
        mainActivity.handleSheetAction();
    }


    /**
     * Get suggestion text from position
     */
    private String getSuggestionText(int position) {
        // Reads the suggestion's text from the SUGGEST_COLUMN_TEXT_1 column of the SearchView's
        // suggestions cursor, at the given position.
        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * OpenChannelTask resolves the row's feed to its module in the background and then opens that
     * module.
     */
    private void openChannel(int position) {
        new OpenChannelTask(position).execute();
    }

    /**
     * Suggestion interface
     */
    @Override
    public boolean onSuggestionClick(int position) {
        // Setting the query with submit true runs onQueryTextSubmit, so choosing a suggestion
        // opens the same search list as typing it. Returning true stops the default handling.
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    /**
     * Resetting the counter at once cancels the effect of any showRefreshDelayed post still
     * waiting, and a spinner that is showing is turned off 500 ms later. Any finishing task resets
     * the count to zero.
     */
    private void stopRefreshing() {
        refreshCounter = 0;
        swipeRefreshLayout.postDelayed(() -> {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 500);
    }

    /**
     * Pulling to refresh reloads the list from the database and, except for a Preview, also starts
     * a sync. A Feed module syncs only itself. Other lists sync everything when no sync is
     * running, and only show the toast when syncs are already under way. The spinner is turned off
     * after one second, whatever the tasks do.
     */
    @Override
    public void onRefresh() {
        // Refresh View
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
        reloadItems();
        if (this.listType != ListSource.Preview) {
            // Sync module
            if (this.module != null && this.module.getType().equals("Feed")) {
                syncModule();
            } else if (appContext.getSyncingCount() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks for confirmation only when the preference calls for it. Both buttons share one
     * listener, and only the positive button starts MarkAllReadTask.
     */
    public void confirmMarkAllRead() {
        try {
            final DialogInterface.OnClickListener listener = (dialog, button) -> {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    new MarkAllReadTask().execute();
                }
            };
            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());

                alertDialog.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), listener).setNegativeButton(getString(R.string.cancel), listener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Scans every row for the article whose id is pendingScrollItemId and scrolls to that position
     * minus scrollAdjustment. The scan does not stop at a match, so a later row with the same id
     * wins. For example, an id found at row 20 with adjustment 1 scrolls to 19. The finally block
     * clears the pending id whether or not it was found.
     */
    private void restoreScrollPosition(int scrollAdjustment) {
        try {
            if (this.pendingScrollItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(this.pendingScrollItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - scrollAdjustment);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } finally {
            this.pendingScrollItemId = null;
        }
    }


    /**
     * Hands the host the full row list, nulls included, together with the module, list source,
     * search term, moduleId and the paging state currentPage and endReached. The position is the
     * adapter row that was tapped.
     */
    private void openItem(final int position) {
        articleListener.onArticleSelected(this.adapter.getItems(), (this.module), this.listType, this.searchTerm, this.currentPage, this.endReached, position, this.moduleId);
    }

    /**
     * Binds the activity's app bar and tab views and this layout's views, configures the
     * RecyclerView and swipe layout, and reads the arguments that choose the list source. It then
     * starts the first RefreshTask. A retained instance that still has an adapter instead rebuilds
     * the layout and attaches that adapter right away.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View v = getView();
            this.appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            this.tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            this.tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            this.emptyView = v.findViewById(R.id.empty);
            if (this.appContext.themeManager.isDarkTheme()) {
                this.emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                this.emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            // GET GRID FOR FRAGMENT TYPES
            recyclerView = v.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            this.recyclerView.setScrollViewCallbacks(this);
            this.recyclerView.setVerticalFadingEdgeEnabled(false);
            // The recycled view pool comes from the application context, so row views can be
            // reused across list fragments.
            this.recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefreshLayout = v.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefreshLayout.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);


            Bundle args = this.getArguments();

            if (args != null && args.containsKey("DisplayType")) {
                String displayType = args.getString("DisplayType");
                moduleId = args.getLong("ModuleId");

                // Feed is shown the same way as Module. Search also reads the term, and Preview
                // reads the link, title and image list that RefreshTask's fetch uses.
                if (displayType.equals("Module")) {
                    this.listType = ListSource.Module;
                } else if (displayType.equals("Search")) {
                    this.listType = ListSource.Search;
                    this.searchTerm = args.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery")) {
                    this.listType = ListSource.FeedQuery;
                } else if (displayType.equals("Feed")) {
                    this.listType = ListSource.Module;
                } else if (displayType.equals("FeedGroup")) {
                    this.listType = ListSource.FeedGroup;
                } else if (displayType.equals("Preview")) {
                    this.listType = ListSource.Preview;
                    this.previewLink = args.getString("PreviewLink");
                    this.previewTitle = args.getString("PreviewTitle");
                    this.previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayType.equals("Download")) {
                    this.listType = ListSource.Download;
                } else if (displayType.equals("Media")) {
                    this.listType = ListSource.Media;
                }
            } else {
                this.listType = ListSource.All;
            }
            if (args != null && args.containsKey("HideTabStrip")) {
                this.hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                this.hideTabStrip = true;
            }

            if (this.hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }
            if (!(this.getParentFragment() instanceof TabContainerFragment)) {
                mainActivity.resetToolbar();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            // TRACK ANALYTICS
            appContext.analytics.logScreen("FeedArticleList");
            // SET ORIENTATION
            this.orientation = getActivity().getResources().getConfiguration().orientation;

            // LOAD ITEMS OR SET ADAPTER IF ALREADY LOADED
            if (adapter == null) {
                this.reloadItems();
            } else {
                // CONFIGURE LAYOUT
                configureLayout(false, null, false, false);

                // SET ADAPTER VIEW
                if (adapter.getItemCount() == 0) {
                    // Here an adapter with no rows counts as empty. The task callbacks test for
                    // one row instead, because their lists always carry the header.
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            // A fresh view starts unpaused, so the first onResume does not start UpdateTask.
            paused = false;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens a bottom sheet menu for a long-pressed row. Nothing is shown without a module, for a
     * Preview, for a null row, or for an article with media when the download manager singleton is
     * not set up. Entries are hidden by delete permission, module type, download state and the
     * global podcast-download switch. Every tap dismisses the sheet first.
     */
    private void showItemMenu(final int position) {
        if (module == null) {
            return;
        }
        if (listType == ListSource.Preview) {
            return;
        }
        resolvePosition(position);
        final FeedItem item = getItem(position);
        if (item == null) {
            return;
        }
        MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
        int theme = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        final ItemBottomSheetDialog dialog = new ItemBottomSheetDialog(getActivity(), theme);
        MenuSheetView menuView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(position);
                    return true;
                }
                // Toggling played does not return early; like the download entries, it reaches the
                // final return true.
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                } else {
                    if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                        deleteItem(position);
                        return true;
                    }
                    if (menuItem.getItemId() == R.id.menu_media_download) {
                        downloadMedia(position);
                        return true;
                    }
                    if (menuItem.getItemId() == R.id.menu_delete) {
                        // The media manager call changes the tracked download, and updateItem
                        // rebinds the row.
                        appContext.mediaManager.deleteDownload(item);
                        adapter.updateItem(item);
                        return true;
                    }
                    if (menuItem.getItemId() == R.id.menu_resume) {
                        appContext.mediaManager.resumeDownload(item);
                        adapter.updateItem(item);
                        return true;
                    }
                    if (menuItem.getItemId() == R.id.menu_pause) {
                        appContext.mediaManager.pauseDownload(item);
                        adapter.updateItem(item);
                    }
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        // COLLECT MENU ITEMS TO HIDE
        List<Integer> hiddenItems = new ArrayList<>();
        // Without feed metadata the delete entry stays, whatever the global delete setting.
        if (metadataModuleFeed != null && (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            hiddenItems.add(R.id.feeditem_context_menu_delete);
        }
        // Go-to-channel is offered only in FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hiddenItems.add(R.id.feeditem_context_menu_goto_channel);
        }
        // For an article with media, the tracked download decides the entries. With none tracked,
        // resume, pause and delete are hidden. Otherwise download is hidden; downloading also
        // hides resume; failed, stopped or queued hide pause; completed hides both. An article
        // without media hides every media entry and toggle played.
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
            if (download == null) {
                hiddenItems.add(R.id.menu_resume);
                hiddenItems.add(R.id.menu_pause);
                hiddenItems.add(R.id.menu_delete);
            } else {
                hiddenItems.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenItems.add(R.id.menu_resume);
                }
                int state = download.state;
                if (state == Download.STATE_FAILED || state == Download.STATE_STOPPED || state == Download.STATE_QUEUED) {
                    hiddenItems.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hiddenItems.add(R.id.menu_resume);
                    hiddenItems.add(R.id.menu_pause);
                }
            }
        } else {
            hiddenItems.add(R.id.menu_resume);
            hiddenItems.add(R.id.menu_pause);
            hiddenItems.add(R.id.menu_delete);
            hiddenItems.add(R.id.menu_media_download);
            hiddenItems.add(R.id.feeditem_context_menu_toggle_played);
        }
        // menu_download is a separate entry from menu_media_download. It is hidden whenever a
        // download exists or the article has no media.
        boolean hideDownload;
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            hideDownload = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl()) != null;
        } else {
            hideDownload = true;
        }
        if (hideDownload) {
            hiddenItems.add(R.id.menu_download);
        }
        // The global podcast-download switch hides the four media-download entries, even when the
        // tracked state would show them.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hiddenItems.add(R.id.menu_resume);
            hiddenItems.add(R.id.menu_pause);
            hiddenItems.add(R.id.menu_delete);
            hiddenItems.add(R.id.menu_media_download);
        }
        menuView.inflateMenu(R.menu.feeditem_context_menu, hiddenItems);
        if (appContext.themeManager.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        // The sheet opens straight in the expanded state, and skipCollapsed means a drag down
        // hides it instead of stopping half way. The sheet view is found by the material library's
        // design_bottom_sheet id.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet));
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(menuView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Stores the new layout name on the module, re-places placeholders for that layout's interval
     * and puts the header back. It then detaches both adapter and layout manager, so
     * configureLayout(true, ..., true) builds a new adapter over the same list and a new
     * GridLayoutManager. The empty view shows only when the new adapter has no rows.
     */
    @Override
    public void onLayoutSelected(final String layout) {
        module.setLayout(layout);
        // RE-INSERT PLACEHOLDERS
        List<FeedItem> items = adapter.getItems();
        if (!appContext.placeholdersDisabled) {
            insertPlaceholders(items, true, false);
            // ADD HEADER ITEM
            items.add(0, null);
        }


        // UNSET LAYOUT BEFORE CHANGING SO IT RELOADS
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        configureLayout(true, items, false, true);

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Broadcasts that arrive while the fragment is not visible are ignored. The receiver is also
     * unregistered while the fragment is paused.
     */
    @Override
    public void onSyncUpdate(Intent intent) {
        try {
            if (!this.isVisible()) {
                return;
            }
            this.reloadItems();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Inserts a null placeholder at index firstPosition, then one after each further interval
     * articles, with the spacing chosen from the screen width and the module layout.
     * removeExisting first strips every null, the header too. append continues the adapter's
     * existing pattern into a newly loaded page. For example, a LIST layout on a phone
     * (firstPosition 1, interval 10) with 25 articles gets nulls at 1, 12 and 23, which become 2,
     * 13 and 24 once RefreshTask adds the header.
     */
    private void insertPlaceholders(List<FeedItem> items, boolean removeExisting, boolean append) {
        // REMOVE EXISTING PLACEHOLDERS
        if (removeExisting) {
            Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == null) {
                    iterator.remove();
                }
            }
        }
        int interval = 10;
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        final FragmentActivity activity = this.getActivity();
        int columns = 1;
        int firstPosition;
        // Same width thresholds as configureLayout: at 660 dp or more (with sidePadding 0) columns
        // and firstPosition are both 2, otherwise 1.
        if (activity != null) {
            if (dpWidth >= (640 + (sidePadding * 2)) + (10 * 2)) {
                firstPosition = 2;
                columns = 2;
            } else {
                firstPosition = 1;
            }
            if (dpWidth >= (960 + (sidePadding * 2)) + (10 * 2)) {
                firstPosition = 2;
                columns = 2;
            }
        } else {
            firstPosition = 1;
        }
        // ADJUST FIRST POSITION AND INTERVAL TO THE LAYOUT
        if (this.module != null) {
            if (TextUtils.isEmpty(this.module.getLayout())) {
                this.module.setLayout(appContext.preferences.getDefaultLayout());
            }
            // Grid layouts put the first null after one row (columns * 3) and then every five
            // rows, so a one-column GRID gets 3 and 15. TILE uses columns * 2 instead, so one
            // column gives 2 and 10. Magazine cards use one row for firstPosition and five rows
            // for the interval in the X2 and X3 variants, for example 2 and 10 for
            // CARD_MAGAZINE_X2 on one column. All other layouts keep interval 10.
            if (!this.module.getLayout().equals("GRID") && !this.module.getLayout().equals("GRID_COMPACT") && !this.module.getLayout().equals("TILE")) {
                if (this.module.getLayout().equals("CARD_MAGAZINE") ||
                        this.module.getLayout().equals("CARD_MAGAZINE_X2") ||
                        this.module.getLayout().equals("CARD_MAGAZINE_X3") ||
                        this.module.getLayout().equals("CARD_MAGAZINE_FLAT") ||
                        this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") ||
                        this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                    if (this.module.getLayout().contains("FLAT")) {
                        if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            columns *= 2;
                            interval = columns * 5;
                        } else if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                            columns *= 3;
                            interval = columns * 5;
                        }
                    } else if (this.module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns *= 2;
                        interval = columns * 5;
                    } else if (this.module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns *= 3;
                        interval = columns * 5;
                    }
                    firstPosition = columns;
                }
            } else {
                firstPosition = columns * 3;
                interval = firstPosition * 5;
                if (this.module.getLayout().equals("TILE")) {
                    columns *= 2;
                    interval = columns * 5;
                    firstPosition = columns;
                }
            }
        }
        // INSERT A NULL PLACEHOLDER AFTER EVERY INTERVAL OF ITEMS
        if (append && !removeExisting) {
            // offset is how far the current list has moved through its placeholder cycle, so the
            // new page's first null lands where the pattern would put it. For example, 50 LIST
            // articles on a phone plus header and nulls make 56 rows. offset = (56 - 1 - 2) % 11 =
            // 9, so the first null goes at 10 - 9 = 1 in the page, which is row 57 overall, eleven
            // after the last one at 46.
            int offset = (adapter.getItems().size() - firstPosition - 2) % (interval + 1);
            if (items != null) {
                for (int position = interval - offset; position <= items.size(); position++, position += interval) {
                    items.add(position, null);
                }
            }
        } else if (items != null) {
            // Each step adds one for the null just inserted plus interval articles. The test uses
            // the growing size, so a null can also land at the very end of the list.
            for (int position = firstPosition; position <= items.size(); position++, position += interval) {
                items.add(position, null);
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * A call made while a refresh is still running is dropped rather than queued; the running
     * task's result stands.
     */
    public void reloadItems() {
        try {
            if (this.refreshTask == null || this.refreshTask.getStatus() == TaskStatus.FINISHED) {
                this.refreshTask = new RefreshTask();
                this.refreshTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Same guard as reloadItems, applied to UpdateTask.
     */
    public void loadUpdates() {
        try {
            if (this.updateTask == null || this.updateTask.getStatus() == TaskStatus.FINISHED) {
                this.updateTask = new UpdateTask();
                this.updateTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Load More Task
     */
    class LoadMoreTask extends BaseAsyncTask<Void, Void, Void> {
        /**
         * Loads the next 50 articles for the current list source in the background and appends
         * them, with placeholders continuing the existing pattern. items stays null when the end
         * was already reached, the adapter is missing, or a FeedGroup has no feeds; onPostExecute
         * treats that as the end of the list.
         */
        private List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // currentPage is raised before the check, even when nothing is loaded. The offset
                // skips the first load and the earlier pages; with pageSize 56, page 1 starts at
                // 56 and page 2 at 106.
                ++ArticleListFragment.this.currentPage;
                if (ArticleListFragment.this.adapter != null && !ArticleListFragment.this.endReached) {
                    switch (ArticleListFragment.this.listType) {
                        case Module:
                            this.items = ArticleListFragment.this.appContext.database.getFeedItemsByModule(ArticleListFragment.this.moduleId, 50, pageSize + (currentPage - 1) * 50);
                            break;
                        case FeedGroup:
                            FeedGroupData feedGroupData = new Gson().fromJson(ArticleListFragment.this.module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData == null || feedGroupData.feeds == null || feedGroupData.feeds.size() <= 0) {
                                break;
                            } else {
                                this.items = ArticleListFragment.this.appContext.database.getFeedItemsByGroup(feedGroupData, 50, pageSize + (currentPage - 1) * 50);
                            }
                            break;
                        case All:
                            this.items = ArticleListFragment.this.appContext.database.getAllFeedItems(50, pageSize + (currentPage - 1) * 50);
                            break;
                        case Search:
                            this.items = ArticleListFragment.this.appContext.database.searchFeedItems(ArticleListFragment.this.searchTerm, 50, pageSize + (currentPage - 1) * 50);
                            break;
                        case FeedQuery:
                            this.items = ArticleListFragment.this.appContext.feedCache.queryFeedItems(ArticleListFragment.this.module, 50, pageSize + (currentPage - 1) * 50);
                            break;
                        case Download:
                            // The Download list reads articles that have an enclosure and are not
                            // deleted, and passes the ids of the tracked downloads along.
                            this.items = ArticleListFragment.this.appContext.database.getFeedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadedIds(), 50, pageSize + (currentPage - 1) * 50);
                            break;
                        case Media:
                            this.items = ArticleListFragment.this.appContext.database.getFeedItemsByModule(ArticleListFragment.this.moduleId, 50, pageSize + (currentPage - 1) * 50);
                            break;
                    }
                }
                if (!appContext.placeholdersDisabled) {
                    insertPlaceholders(this.items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The fragment may have been detached while the query ran, and then the adapter
                // must not be touched.
                if (!ArticleListFragment.this.isAdded()) return;

                if (this.items == null || this.items.size() == 0) {
                    ArticleListFragment.this.endReached = true;
                } else {
                    ArticleListFragment.this.adapter.addItems(this.items);
                    ArticleListFragment.this.itemCount = ArticleListFragment.this.adapter.getItemCount();
                    // The size counts the rows just built, placeholders included, and a page
                    // shorter than 50 is taken as the last one.
                    if (this.items.size() < 50) {
                        ArticleListFragment.this.endReached = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

    }

    /**
     * Update Task
     */
    class UpdateTask extends BaseAsyncTask<Void, Void, Void> {
        /**
         * Re-reads the shown articles from the database and copies any changes into the shown
         * FeedItem objects in place, so the adapter keeps its list and positions. itemsById
         * indexes the fresh copies by id, and changed records whether any row differed.
         */
        private List<FeedItem> items;
        private Hashtable<Long, FeedItem> itemsById;
        private boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The empty view is hidden and a spinner scheduled before the background read starts.
            ArticleListFragment.this.emptyView.setVisibility(View.GONE);
            ArticleListFragment.this.showRefreshDelayed();

        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Fresh copies are matched to shown rows by id. Null rows and negative ids are
                // skipped, and a row whose fresh copy is missing is left as it was.
                this.items = ArticleListFragment.this.appContext.database.reloadItems(ArticleListFragment.this.adapter.getItems());
                this.itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : this.items) {
                    this.itemsById.put(item.getFeedItemId(), item);
                }
                for (int i = 0; i < ArticleListFragment.this.adapter.getItemCount(); i++) {
                    FeedItem item = ArticleListFragment.this.adapter.getItem(i);
                    if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                        FeedItem feedItem = this.itemsById.get(item.getFeedItemId());
                        if (feedItem != null && !feedItem.compare(item, appContext)) {
                            item.applyChange(feedItem);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!ArticleListFragment.this.isAdded()) return;

                ArticleListFragment.this.stopRefreshing();

                if (!(ArticleListFragment.this.getParentFragment() instanceof TabContainerFragment)) {
                    ArticleListFragment.this.updateTitle();
                }

                // notifyDataSetChanged runs only when a row actually changed and the adapter is
                // attached to the view.
                if (ArticleListFragment.this.adapter != null && ArticleListFragment.this.recyclerView.getAdapter() != null) {
                    if (changed)
                        ArticleListFragment.this.adapter.notifyDataSetChanged();
                }

                // A list with no articles still holds the header null, so one row means empty.
                if (ArticleListFragment.this.adapter.getItemCount() == 1) {
                    ArticleListFragment.this.emptyView.setVisibility(View.VISIBLE);
                    ArticleListFragment.this.recyclerView.setVisibility(View.GONE);
                } else {
                    ArticleListFragment.this.emptyView.setVisibility(View.GONE);
                    if (ArticleListFragment.this.recyclerView.getAdapter() == null) {
                        ArticleListFragment.this.recyclerView.setAdapter(ArticleListFragment.this.adapter);
                    }
                    ArticleListFragment.this.recyclerView.setVisibility(View.VISIBLE);
                }

                // APPLY THEME
                ArticleListFragment.this.configureLayout(false, null, false, false);

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // Clearing the field lets the next loadUpdates start a new task.
            updateTask = null;
        }
    }

    /**
     * Refresh Task
     */
    class RefreshTask extends BaseAsyncTask<Void, Void, Void> {
        /**
         * Reloads the module and feed tables and the first page of articles for the current list
         * source, or fetches the Preview feed from the network. It then resets flags and adds
         * placeholders and the header row. onPostExecute either swaps the list into the attached
         * adapter or builds adapter and layout through configureLayout.
         */
        private List<FeedItem> items;


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ArticleListFragment.this.emptyView.setVisibility(View.GONE);
            ArticleListFragment.this.showRefreshDelayed();
            // Paging restarts from the top, and a running UpdateTask is cancelled because this
            // task replaces the whole list.
            ArticleListFragment.this.currentPage = 0;
            ArticleListFragment.this.endReached = false;

            if (ArticleListFragment.this.updateTask != null) {
                updateTask.cancel();
            }
            // When more than 50 rows are shown, the reload fetches that many so the list keeps its
            // length; for example, 166 rows after two extra pages give a pageSize of 166. The row
            // count includes the header and placeholders.
            if (ArticleListFragment.this.adapter != null && ArticleListFragment.this.adapter.getItemCount() > 50) {
                ArticleListFragment.this.pageSize = ArticleListFragment.this.adapter.getItemCount();
            } else {
                ArticleListFragment.this.pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Modules are added or replaced by id, and a null result empties the table.
                List<Module> modules = ArticleListFragment.this.appContext.database.getModules();

                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }
                if (modules != null) {
                    for (Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                if (ArticleListFragment.this.moduleId != null) {
                    ArticleListFragment.this.module = modulesById.get(ArticleListFragment.this.moduleId);
                } else {
                    ArticleListFragment.this.module = null;
                }

                // The feed list is cached in feedCache. Each feed's metadata entry is found by
                // matching Guid, and the first match is kept.
                List<Feed> feeds = ArticleListFragment.this.appContext.database.getFeeds();
                ArticleListFragment.this.appContext.feedCache.feeds = feeds;
                if (ArticleListFragment.this.feedsById == null) {
                    ArticleListFragment.this.feedsById = new Hashtable<Long, Feed>();
                }
                if (ArticleListFragment.this.appContext.feedCache.metadataFeeds == null) {
                    ArticleListFragment.this.appContext.feedCache.metadataFeeds = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    ArticleListFragment.this.appContext.feedCache.metadataFeeds.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        ArticleListFragment.this.feedsById.put(feed.getFeedId(), feed);
                        for (MetadataModuleFeed moduleFeed : ArticleListFragment.this.appContext.metadata.MetadataModuleFeeds) {
                            if (moduleFeed.Guid.equals(feed.getGuid())) {
                                ArticleListFragment.this.appContext.feedCache.metadataFeeds.put(feed.getFeedId(), moduleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    ArticleListFragment.this.feedsById.clear();
                }
                ArticleListFragment.this.appContext.feedCache.feedsById = feedsById;

                // Preview items are numbered 0, 1, 2 and so on in fetch order, and all get the
                // temporary feed with id -1.
                long itemId = 0;
                switch (ArticleListFragment.this.listType) {
                    case Module:
                        // currentPage was set to 0 in onPreExecute, so the limit here equals
                        // pageSize, starting at offset 0.
                        this.items = ArticleListFragment.this.appContext.database.getFeedItemsByModule(ArticleListFragment.this.moduleId, pageSize * (currentPage + 1), 0);
                        break;
                    case FeedGroup:
                        FeedGroupData feedGroupData = new Gson().fromJson(ArticleListFragment.this.module.getJsonData(), FeedGroupData.class);
                        if (feedGroupData == null || feedGroupData.feeds == null || feedGroupData.feeds.size() <= 0) {
                            break;
                        } else {
                            this.items = ArticleListFragment.this.appContext.database.getFeedItemsByGroup(feedGroupData, pageSize * (currentPage + 1), 0);
                        }
                        break;
                    case All:
                        this.items = ArticleListFragment.this.appContext.database.getAllFeedItems(pageSize * (currentPage + 1), 0);
                        break;
                    case Search:
                        this.items = ArticleListFragment.this.appContext.database.searchFeedItems(ArticleListFragment.this.searchTerm, pageSize * (currentPage + 1), 0);
                        break;
                    case FeedQuery:
                        this.items = ArticleListFragment.this.appContext.feedCache.queryFeedItems(ArticleListFragment.this.module, pageSize * (currentPage + 1), 0);
                        break;
                    case Download:
                        this.items = ArticleListFragment.this.appContext.database.getFeedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadedIds(), pageSize * (currentPage + 1), 0);
                        break;
                    case Media:
                        this.items = ArticleListFragment.this.appContext.database.getFeedItemsByModule(ArticleListFragment.this.moduleId, pageSize * (currentPage + 1), 0);
                        break;
                    // Tries RSS, then Atom, then RDF, moving on only when the previous fetch gave
                    // null or Failed, and tags the feed type on success. A NoChange result, or no
                    // usable result, returns at once and leaves items unset.
                    case Preview:
                        Feed feed = new Feed();
                        feed.setLink(ArticleListFragment.this.previewLink);
                        FetchResult fetchResult;
                        try {
                            // TRY RSS
                            fetchResult = new RssFetcher(ArticleListFragment.this.appContext).fetch(feed);
                            if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            // TRY ATOM
                            if ((fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed)) {
                                fetchResult = new AtomFetcher(ArticleListFragment.this.appContext).fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            // TRY RDF
                            if ((fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed)) {
                                fetchResult = new RdfFetcher(ArticleListFragment.this.appContext).fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            if (fetchResult != null && fetchResult.getStatus() != FetchResult.Status.Failed && fetchResult.getFeed() != null && fetchResult.getFeed().getFeedItems() != null) {
                                if (fetchResult.getStatus() == FetchResult.Status.NoChange) {
                                    return null;
                                }
                                this.items = fetchResult.getFeed().getFeedItems();
                                // The temporary feed with id -1 goes into feedCache.feedsById,
                                // which is the same table as feedsById, so the adapter can resolve
                                // the preview items' feed.
                                ArticleListFragment.this.module = new Module();
                                Feed tempFeed = new Feed();
                                tempFeed.setFeedId(-1L);
                                tempFeed.setLink(ArticleListFragment.this.previewLink);
                                tempFeed.setTitle(ArticleListFragment.this.previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    tempFeed.setImageLink(previewImages.get(0));
                                }
                                ArticleListFragment.this.appContext.feedCache.feedsById.put(tempFeed.getFeedId(), tempFeed);

                                for (FeedItem item : this.items) {
                                    item.setFeed(tempFeed);
                                    item.setFeedItemId(itemId);
                                    // Each fetched item gets the temporary feed and its running id
                                    // before the sync manager prepares it; the whole list is then
                                    // passed to saveItems.
                                    ArticleListFragment.this.appContext.syncManager.prepareItem(tempFeed, item);
                                    itemId++;
                                }
                                ArticleListFragment.this.appContext.syncManager.saveItems(this.items, false);

                            } else {
                                return null;
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                        break;
                }
                // A missing list becomes an empty one, so the flag reset, placeholders and header
                // below still run.
                if (this.items == null) {
                    this.items = new ArrayList<FeedItem>();
                }
                ArticleListFragment.this.itemCount = this.items.size();

                if (this.items != null) {
                    for (int i = 0; i < this.items.size(); i++) {
                        FeedItem item = this.items.get(i);
                        // Every loaded item's flag is reset to None before the list is shown.
                        item.setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.placeholdersDisabled) {
                    insertPlaceholders(this.items, false, false);
                }
                // The header null goes in after the placeholders, so it shifts every placeholder
                // down by one.
                this.items.add(0, null);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!ArticleListFragment.this.isAdded()) return;

                ArticleListFragment.this.stopRefreshing();
                if (!(ArticleListFragment.this.getParentFragment() instanceof TabContainerFragment)) {
                    ArticleListFragment.this.updateTitle();
                }

                // An attached adapter only gets the new list. On the first load, or after the sort
                // dialog dropped the adapter, configureLayout builds one over the list instead.
                if (ArticleListFragment.this.adapter != null && ArticleListFragment.this.recyclerView.getAdapter() != null) {
                    ArticleListFragment.this.adapter.setItems(this.items);
                } else {
                    ArticleListFragment.this.configureLayout(true, this.items, false, false);
                }

                if (ArticleListFragment.this.adapter.getItemCount() == 1) {
                    ArticleListFragment.this.emptyView.setVisibility(View.VISIBLE);
                    ArticleListFragment.this.recyclerView.setVisibility(View.GONE);
                } else {
                    ArticleListFragment.this.emptyView.setVisibility(View.GONE);
                    if (ArticleListFragment.this.recyclerView.getAdapter() == null) {
                        ArticleListFragment.this.recyclerView.setAdapter(ArticleListFragment.this.adapter);
                    }
                    ArticleListFragment.this.recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            refreshTask = null;
        }
    }

    /**
     * Flips the star on the row's article and writes the change to the database on the background
     * thread. Starring also marks the article unread when that preference is set. The item is
     * taken from the row in onPreExecute, and a null row does nothing.
     */
    public class ToggleStarTask extends BaseAsyncTask<Void, Void, Void> {
        private int position;
        private FeedItem item;


        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ArticleListFragment.this.showRefreshDelayed();
            try {
                this.item = getItem(position);
                if (this.item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (item == null) return null;

                if (item.getIsStar()) {
                    item.setIsStar(false);
                    ArticleListFragment.this.appContext.database.setStar(this.item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    ArticleListFragment.this.appContext.database.setStar(this.item.getFeedItemId(), true);
                    // MARK AS UNREAD IF ENABLED
                    if (ArticleListFragment.this.appContext.preferences.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        ArticleListFragment.this.appContext.database.setRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!ArticleListFragment.this.isAdded()) return;

            ArticleListFragment.this.stopRefreshing();
            // updateItem rebinds the changed row.
            adapter.updateItem(item);
        }
    }

    /**
     * Flips the read flag of the row's article in memory and in the database, then rebinds the row
     * and refreshes the navigation.
     */
    public class ToggleReadTask extends BaseAsyncTask<Void, Void, Void> {
        private int position;
        private FeedItem item;


        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ArticleListFragment.this.showRefreshDelayed();
            try {
                this.item = getItem(position);
                if (this.item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    ArticleListFragment.this.appContext.database.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    ArticleListFragment.this.appContext.database.setRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!ArticleListFragment.this.isAdded()) return;

            ArticleListFragment.this.stopRefreshing();
            ArticleListFragment.this.adapter.updateItem(item);
            mainActivity.refreshNavigation();
        }
    }

    /**
     * Marks the row's media as played or not and keeps the read flag in step. A position equal to
     * a positive duration counts as played and is reset to 0 and unread; duration 300 at 300
     * becomes 0. Otherwise a known non-zero duration moves the position to the end and marks the
     * article read, so 120 of 300 becomes 300. With no duration, a positive position is reset to
     * 0; anything else is set to 1 and marked read.
     */
    public class TogglePlayedTask extends BaseAsyncTask<Void, Void, Void> {
        private int position;
        private FeedItem item;


        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ArticleListFragment.this.showRefreshDelayed();
            try {
                this.item = getItem(position);
                if (this.item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        ArticleListFragment.this.appContext.database.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    ArticleListFragment.this.appContext.database.setEnclosurePosition(item.getFeedItemId(), 0);
                } else if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                    item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        ArticleListFragment.this.appContext.database.setRead(item, true);
                    }
                    ArticleListFragment.this.appContext.database.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                    item.setEnclosureCurrentPosition(0);
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        ArticleListFragment.this.appContext.database.setRead(item, false);
                    }
                    ArticleListFragment.this.appContext.database.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    item.setEnclosureCurrentPosition(1);
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        ArticleListFragment.this.appContext.database.setRead(item, true);
                    }
                    ArticleListFragment.this.appContext.database.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!ArticleListFragment.this.isAdded()) return;

            ArticleListFragment.this.stopRefreshing();
            ArticleListFragment.this.adapter.updateItem(item);
            mainActivity.refreshNavigation();

        }
    }

    /**
     * Deactivates this module and runs the database cleanup in the background, then pops the back
     * stack to leave the list.
     */
    public class UnsubscribeTask extends BaseAsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {

        }


        @Override
        public Void doInBackground(Void... arg0) {
            ArticleListFragment.this.appContext.database.setModuleActive(ArticleListFragment.this.moduleId, false);
            ArticleListFragment.this.appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!ArticleListFragment.this.isAdded()) return;
            ArticleListFragment.this.getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * Marks the articles of the current list read in the database, then reloads the list and
     * refreshes the navigation.
     */
    public class MarkAllReadTask extends BaseAsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ArticleListFragment.this.showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                // A list without a module (All articles, a search from it) takes the last branch.
                String type = ArticleListFragment.this.module == null ? "" : ArticleListFragment.this.module.getType();
                // Feed, Media and FeedGroup modules are marked read as a whole by moduleId.
                if (type.equals("Feed")) {
                    ArticleListFragment.this.appContext.database.markModuleRead(ArticleListFragment.this.moduleId);
                } else if (type.equals("Media")) {
                    ArticleListFragment.this.appContext.database.markModuleRead(ArticleListFragment.this.moduleId);
                } else if (type.equals("FeedGroup")) {
                    ArticleListFragment.this.appContext.database.markModuleRead(ArticleListFragment.this.moduleId);
                } else if (type.equals("FeedQuery")) {
                    // For a FeedQuery module, the metadata module with the same Guid is found, and
                    // the SQL entry whose ModuleId matches its Id supplies the query; the first
                    // match returns.
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(ArticleListFragment.this.module.getGuid())) {
                                ArticleListFragment.this.appContext.database.markReadByQuery(metadataModuleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // The rows passed here include the null header and the placeholders.
                    List<FeedItem> feedItems = adapter.getItems();
                    ArticleListFragment.this.appContext.database.markItemsRead(feedItems);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!ArticleListFragment.this.isAdded()) return;

            ArticleListFragment.this.reloadItems();
            ArticleListFragment.this.stopRefreshing();
            mainActivity.refreshNavigation();
        }

    }

    /**
     * Deletes one article when its feed allows it. With showUndo the row leaves the adapter at
     * once and a snackbar offers undo. Undo runs this task again for the same item with showUndo
     * false, and that run is followed by a reload half a second later.
     */
    public class DeleteItemTask extends BaseAsyncTask<Void, Void, Void> {
        private FeedItem item;
        final private boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ArticleListFragment.this.showRefreshDelayed();

        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
                // The delete permission is checked again here, so an article whose feed forbids
                // deleting is never passed to the database.
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                    ArticleListFragment.this.appContext.database.deleteItem(this.item, this.showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!ArticleListFragment.this.isAdded()) return;

            if (showUndo) {
                ArticleListFragment.this.adapter.removeItem(this.item);

                // REMOVE FROM MEMORY AS WELL
                List<FeedItem> items = adapter.getItems();
                if (ArticleListFragment.this.appContext.feedCache != null && items != null) {
                    items.remove(this.item);
                }

                // The count is always 1, since a single article was deleted.
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), 1 + " " + ArticleListFragment.this.getResources().getString(R.string.deleted), 6000);
                ArticleListFragment.this.appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, view -> new DeleteItemTask(item, false).execute());
                snackbar.show();
                mainActivity.refreshBottomBar();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ArticleListFragment.this.reloadItems();
                    }
                }, 500);
            }
            ArticleListFragment.this.stopRefreshing();
            mainActivity.refreshNavigation();
        }

    }

    /**
     * Deletes many articles and offers an undo snackbar. Given null, it loads up to 50000 articles
     * for the current list source and keeps those that may be deleted. Given a list, as the undo
     * action does, it uses that list unchanged.
     */
    public class DeleteAllTask extends BaseAsyncTask<Void, Void, Void> {
        final private boolean showUndo;
        private int deletedCount = 0;
        private List<FeedItem> items;
        private boolean readOnly;
        private List<FeedItem> loadedItems;
        private boolean hasItems;

        /**
         * hasItems tells doInBackground whether to load the list itself, and readOnly only matters
         * when it does.
         */
        public DeleteAllTask(List<FeedItem> items, boolean showUndo, boolean readOnly) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<>();
                this.readOnly = readOnly;
                this.hasItems = false;
            } else {
                this.items = items;
                this.readOnly = readOnly;
                this.hasItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                ArticleListFragment.this.showRefreshDelayed();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                if (!hasItems) {
                    switch (ArticleListFragment.this.listType) {
                        case Module:
                            loadedItems = ArticleListFragment.this.appContext.database.getFeedItemsByModule(ArticleListFragment.this.moduleId, 50000, 0);
                            break;
                        case FeedGroup:
                            FeedGroupData feedGroupData = new Gson().fromJson(ArticleListFragment.this.module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData == null || feedGroupData.feeds == null || feedGroupData.feeds.size() <= 0) {
                                break;
                            } else {
                                loadedItems = ArticleListFragment.this.appContext.database.getFeedItemsByGroup(feedGroupData, 50000, 0);
                            }
                            break;
                        case All:
                            loadedItems = ArticleListFragment.this.appContext.database.getAllFeedItems(50000, 0);
                            break;
                        case Search:
                            loadedItems = ArticleListFragment.this.appContext.database.searchFeedItems(ArticleListFragment.this.searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            loadedItems = ArticleListFragment.this.appContext.feedCache.queryFeedItems(ArticleListFragment.this.module, 50000, 0);
                            break;
                        case Download:
                            loadedItems = ArticleListFragment.this.appContext.database.getFeedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadedIds(), 50000, 0);
                            break;
                        case Media:
                            loadedItems = ArticleListFragment.this.appContext.database.getFeedItemsByModule(ArticleListFragment.this.moduleId, 50000, 0);
                            break;
                    }
                    for (final FeedItem item : loadedItems) {
                        // SKIP STARRED ITEMS, AND UNREAD ITEMS WHEN ONLY READ ONES ARE DELETED
                        if (readOnly) {
                            if (!item.getIsRead() || item.getIsStar()) {
                                continue;
                            }
                        } else {
                            if (item.getIsStar()) {
                                continue;
                            }
                        }
                        // An article whose feed has no metadata may be deleted; when metadata
                        // exists, its IsAllowDelete decides.
                        MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
                        if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                            items.add(item);
                        }
                    }
                }

                if (this.items != null) {
                    // deletedCount is the database's count, and it feeds the snackbar text.
                    deletedCount = appContext.database.deleteItems(this.items, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!ArticleListFragment.this.isAdded()) return;

                if (showUndo) {
                    ArticleListFragment.this.reloadItems();
                    ArticleListFragment.this.stopRefreshing();
                    mainActivity.refreshNavigation();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), this.deletedCount + " " + ArticleListFragment.this.getResources().getString(R.string.deleted), 6000);
                    ArticleListFragment.this.appContext.themeManager.styleSnackbar(snackbar);
                    // Undo passes the same list with showUndo false, so the second run skips
                    // loading and acts on exactly the articles of the first.
                    snackbar.setAction(R.string.undo, view -> new DeleteAllTask(items, false, readOnly).execute());
                    snackbar.show();
                    mainActivity.refreshBottomBar();
                } else {
                    ArticleListFragment.this.reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

    }

    public interface ArticleListListener {
        /**
         * Implemented by the host activity, which onAttach checks. position is the adapter row,
         * counted with the header and placeholder nulls that items contains.
         */
        void onArticleSelected(List<FeedItem> items, Module module, ListSource listType, String searchTerm, int currentPage, boolean endReached, int position, Long moduleId);
    }

    /**
     * Opens the module that owns the row's feed. The feed is looked up in feedsById and its module
     * read from the database in the background, then the main activity opens it. A null row, a row
     * without a feed, or a feed missing from the table opens nothing.
     */
    public class OpenChannelTask extends BaseAsyncTask<Void, Void, Void> {
        private final int position;
        private Module module;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                ArticleListFragment.this.showRefreshDelayed();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item == null || item.getFeed() == null) return null;

                Feed feed = feedsById.get(item.getFeed().getFeedId());
                if (feed != null) {
                    this.module = appContext.database.getModule(feed.getModuleId());
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!ArticleListFragment.this.isAdded()) return;

                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

    }

    /**
     * Registers a new receiver for appContext.syncAction on the activity. Each broadcast reaches
     * onSyncUpdate, which reloads the list while the fragment is visible.
     */
    private void registerSyncReceiver() {

        this.syncReceiver = new SyncReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.syncAction);
        getActivity().registerReceiver(this.syncReceiver, filter);
    }

    /**
     * A tap opens the row's article, and a long press opens its bottom sheet menu and consumes the
     * press.
     */
    private void setItemListeners() {
        // SET OPEN ITEM CLICK LISTENER
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((view, position, v) -> openItem(position));

        // SET MENU OPEN LISTENER
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((view, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * The searchable info comes from the activity's component, and this fragment receives the
     * query, close and suggestion events.
     */
    private void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(this.getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * The spinner turns on 500 ms after the call, but only if no stopRefreshing ran in between, so
     * a task that finishes within half a second shows no spinner. For example, a star toggle that
     * completes in 200 ms resets the count before the post runs.
     */
    private void showRefreshDelayed() {
        refreshCounter++;
        this.swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCounter > 0) {
                    ArticleListFragment.this.swipeRefreshLayout.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * The chosen index is stored as the sort order. Dropping and detaching the adapter makes the
     * next RefreshTask build a new one through configureLayout, so the list is rebuilt in the new
     * order.
     */
    private void showSortDialog() {
        try {
            CharSequence[] sortarticleby_entries = getResources().getTextArray(R.array.sortarticleby_entries);

            MaterialAlertDialogBuilder alt_bld = new MaterialAlertDialogBuilder(getActivity());
            alt_bld.setSingleChoiceItems(sortarticleby_entries, appContext.preferences.getSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    appContext.preferences.setSortOrder(item);
                    adapter = null;
                    recyclerView.setAdapter(null);
                    reloadItems();
                    dialog.dismiss();
                }

            }).show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Does nothing until onResume has found the app bar search view. The title is the search term
     * if set, else the preview title, else the module's display name. Exceptions without a message
     * are not logged.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(this.searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = ModuleNames.getDisplayName(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) ErrorLogger.logException(ex);
        }
    }
}
