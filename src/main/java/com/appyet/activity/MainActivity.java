package com.appyet.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.context.SuggestionProvider;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.usa.latest.news.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.core.callback.FragmentPanelCallback;
import app.core.enums.BrowseMode;
import app.core.helper.ModuleNames;
import app.data.forum.ForumItem;
import app.data.forum.ForumModule;
import app.feed.articles.ArticleListFragment;
import app.feed.articles.adapter.ListOptions;
import app.feed.core.types.ListSource;
import app.feed.dialog.SheetActionListener;
import app.forum.browse.ConversationBoxFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumTopicFragment;
import app.forum.browse.ForumTopicRootFragment;
import app.service.ForumService;
import app.util.ColorUtils;
import app.util.DateUtils;

/**
 * The launcher: a navigation list of the modules (with unread counts) beside the screen of the
 * module opened in main_content_frame, the toolbar above it, a bottom bar with the downloads in
 * progress, and the article sheet in bottom_sheet_frame.
 */
public class MainActivity extends AppCompatActivity implements ArticleListFragment.ArticleListListener,
        ForumBrowseFragment.OnTopicSelectedListener, ForumTopicFragment.OnForumSelectedListener,
        ConversationBoxFragment.OnConversationSelectedListener {

    /** One row of the navigation list. */
    public static class NavigationEntry {
        public final String title;
        final String type;
        final Long moduleId;
        final BrowseMode mode;

        NavigationEntry(String title, String type, Long moduleId, BrowseMode mode) {
            this.title = title;
            this.type = type;
            this.moduleId = moduleId;
            this.mode = mode;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    private ApplicationContext appContext;
    private DrawerLayout drawer;
    private AppBarLayout appBarLayout;
    private View tabFrame;
    private TextView bottomBar;
    private BottomSheetBehavior<View> sheet;
    private ArrayAdapter<NavigationEntry> navigationAdapter;
    public final List<NavigationEntry> navigationEntries = new ArrayList<>();
    private Fragment activeFragment;
    private FragmentPanelCallback panelCallback;
    private FeedItem shownItem;
    private boolean toolbarShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_open, R.string.navigation_close);
        drawer.addDrawerListener(toggle);
        // Unread counts are read again whenever the navigation opens.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                refreshNavigation();
            }
        });
        toggle.syncState();
        appBarLayout = findViewById(R.id.appBarLayout);
        int barColor = ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor);
        appBarLayout.setBackgroundColor(barColor);
        toolbar.setTitleTextColor(ColorUtils.contrastColor(barColor));
        tabFrame = findViewById(R.id.home_tab_frame);
        bottomBar = findViewById(R.id.bottom_bar);
        appContext.mediaManager.controls = bottomBar;
        sheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));
        sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        findViewById(R.id.sheet_action).setOnClickListener(v -> {
            if (activeFragment instanceof SheetActionListener) {
                ((SheetActionListener) activeFragment).onSheetAction();
            }
        });

        ListView navigation = findViewById(R.id.navigation_list);
        navigationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, navigationEntries);
        navigation.setAdapter(navigationAdapter);
        navigation.setOnItemClickListener((parent, view, position, id) -> openEntry(navigationEntries.get(position)));
        refreshNavigation();
        refreshBottomBar();
        if (ExoDownLoadManger.getSingle() != null) {
            ExoDownLoadManger.getSingle().getExoDownloadTracker().onChange = this::refreshBottomBar;
        }

        if (savedInstanceState == null && !navigationEntries.isEmpty()) {
            openEntry(navigationEntries.get(0));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A query submitted through the system search opens the article search.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            new SearchRecentSuggestions(this, SuggestionProvider.AUTHORITY, 1).saveRecentQuery(query, null);
            ArticleListFragment fragment = new ArticleListFragment();
            Bundle args = new Bundle();
            args.putString("DisplayType", "Search");
            args.putLong("ModuleId", appContext.moduleSettings.currentModuleId);
            args.putString("SearchTerm", query);
            fragment.setArguments(args);
            showContent(fragment, true);
        }
    }

    /** The modules with their unread counts; a forum also offers its topic lists and inbox. */
    public void refreshNavigation() {
        navigationEntries.clear();
        for (Module module : appContext.database.getModules()) {
            String name = ModuleNames.getDisplayName(this, module.getName());
            if ("Forum".equals(module.getType())) {
                navigationEntries.add(new NavigationEntry(name, module.getType(), module.getModuleId(), null));
                String[] titles = getResources().getStringArray(R.array.forum_lists);
                BrowseMode[] modes = {BrowseMode.Subscribed, BrowseMode.Unread, BrowseMode.Timeline, BrowseMode.Participated, BrowseMode.StartedBy, BrowseMode.RepliedBy, null};
                for (int i = 0; i < modes.length; i++) {
                    navigationEntries.add(new NavigationEntry(name + ": " + titles[i], modes[i] == null ? "Inbox" : "ForumList", module.getModuleId(), modes[i]));
                }
            } else {
                int unread = appContext.database.getUnreadCount(module);
                navigationEntries.add(new NavigationEntry(unread > 0 ? name + " (" + unread + ")" : name, module.getType(), module.getModuleId(), null));
                if ("Media".equals(module.getType())) {
                    navigationEntries.add(new NavigationEntry(name + ": " + getString(R.string.downloads), "Download", module.getModuleId(), null));
                }
            }
        }
        navigationEntries.add(new NavigationEntry(getString(R.string.all_articles), "All", null, null));
        navigationAdapter.notifyDataSetChanged();
    }

    private void openEntry(NavigationEntry entry) {
        drawer.closeDrawers();
        // Screens that set a title of their own replace this one.
        setToolbarTitle(entry.title);
        if (entry.moduleId != null) {
            appContext.moduleSettings.setCurrentModule(entry.moduleId);
        }
        Bundle args = new Bundle();
        Fragment fragment;
        if ("ForumList".equals(entry.type) || "Inbox".equals(entry.type)) {
            ForumModule module = appContext.forumService.getModule(entry.moduleId);
            args.putLong("ARG_MODULE_ID", entry.moduleId);
            if (entry.mode == null) {
                fragment = new ConversationBoxFragment();
            } else {
                fragment = new ForumTopicRootFragment();
                args.putSerializable("ARG_DISPLAY_MODE", entry.mode);
                args.putString("ARG_USER_NAME", appContext.accountManager.getUserName(module));
                args.putString("ARG_USER_ID", module.userInfo == null ? null : module.userInfo.userId);
            }
            fragment.setArguments(args);
            showContent(fragment, false);
        } else if ("All".equals(entry.type)) {
            fragment = new ArticleListFragment();
            fragment.setRetainInstance(true);
            showContent(fragment, false);
        } else if ("Download".equals(entry.type)) {
            fragment = new ArticleListFragment();
            args.putString("DisplayType", "Download");
            args.putLong("ModuleId", entry.moduleId);
            fragment.setArguments(args);
            fragment.setRetainInstance(true);
            showContent(fragment, false);
        } else {
            openModule(entry.type, entry.moduleId, null, false, true);
        }
    }

    /** Shows a module's screen in main_content_frame: a forum's browser or an article list. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean hideTabStrip) {
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        Fragment fragment;
        if ("Forum".equals(type)) {
            fragment = new ForumBrowseRootFragment();
        } else {
            fragment = new ArticleListFragment();
            args.putString("DisplayType", type);
            args.putBoolean("HideTabStrip", hideTabStrip);
            fragment.setRetainInstance(true);
        }
        fragment.setArguments(args);
        showContent(fragment, addToBackStack);
    }

    private void showContent(Fragment fragment, boolean addToBackStack) {
        panelCallback = null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onArticleSelected(List<FeedItem> items, Module module, ListSource listType, String searchTerm, int currentPage, boolean endReached, int position, Long moduleId) {
        FeedItem item = position >= 0 && position < items.size() ? items.get(position) : null;
        if (item == null) {
            return;
        }
        shownItem = item;
        ((TextView) findViewById(R.id.sheet_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.sheet_feed)).setText(item.getFeed() == null ? null : item.getFeed().getTitle());
        Date date = item.getPubDate();
        ((TextView) findViewById(R.id.sheet_date)).setText(date == null ? null : DateUtils.formatDate(this, date, TimeZone.getDefault()) + " " + DateUtils.formatTime(this, date, TimeZone.getDefault()));
        ((TextView) findViewById(R.id.sheet_text)).setText(item.getDescription() == null ? null : Html.fromHtml(item.getDescription()));
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Stored articles are marked read; a preview's rows (feed -1) are not stored.
        if (!item.getIsRead() && item.getFeed() != null && item.getFeed().getFeedId() >= 0) {
            item.setIsRead(true);
            appContext.database.setRead(item, true);
            refreshNavigation();
        }
    }

    /** The sheet's action: the shown article's page. */
    public void handleSheetAction() {
        if (shownItem != null && shownItem.getLink() != null) {
            appContext.openUrl(shownItem.getLink());
        }
    }

    public boolean isBottomSheetOpen() {
        return sheet.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /** Collapses the article sheet out of sight, or hides it. */
    public void closeBottomSheet(View source, boolean hide) {
        sheet.setState(hide ? BottomSheetBehavior.STATE_HIDDEN : BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(findViewById(R.id.navigation_list))) {
            drawer.closeDrawers();
        } else if (isBottomSheetOpen()) {
            closeBottomSheet(null, false);
        } else if (panelCallback == null || !panelCallback.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ForumItem item = appContext.forumSession.selectedItem;
        appContext.openUrl(ForumService.getTopicUrl(appContext.forumService.getModule(moduleId), topicId, item.title, forumId, item.announcement));
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        appContext.openUrl(ForumService.getConversationUrl(appContext.forumService.getModule(moduleId), conversationId));
    }

    /** Results of activities a fragment started through this activity go to the fragment shown. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The bottom bar shows how many downloads are in progress. */
    public void refreshBottomBar() {
        int count = 0;
        if (ExoDownLoadManger.getSingle() != null) {
            for (Download download : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().values()) {
                if (download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED) {
                    count++;
                }
            }
        }
        bottomBar.setText(getResources().getQuantityString(R.plurals.downloads_in_progress, count, count));
    }

    public ListOptions getListOptions() {
        return new ListOptions(this);
    }

    public void setActiveFragment(Fragment fragment) {
        activeFragment = fragment;
    }

    public void setPanelCallback(FragmentPanelCallback callback) {
        panelCallback = callback;
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void resetToolbar() {
        showToolbar(null);
        appBarLayout.setExpanded(true);
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(View source) {
        toolbarShown = false;
        appBarLayout.animate().translationY(-appBarLayout.getHeight());
    }

    public void showToolbar(View source) {
        toolbarShown = true;
        appBarLayout.animate().translationY(0);
    }
}
