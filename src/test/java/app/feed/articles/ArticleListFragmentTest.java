/*
 * Drives the article list inside a Robolectric-built MainActivity. Helpers store FeedItems
 * straight into the app database, start or reopen a module, then wait until the fragment in the
 * content frame has attached its adapter before any row is read. Each test acts through the real
 * UI path (row clicks, long-press menus, toolbar items, dialogs, the snackbar, touch drags) and
 * then checks both the adapter's items and what the database holds afterwards. The assertions rely
 * on these fixture modules: module 1 lists the RSS and Atom feeds, module 2 the RDF feed, module 3
 * the podcast, and group 4 and query 5 combine feeds. start() sets the activity field, so it must
 * come before open() or loaded() unless a test builds its own activity.
 */
package app.feed.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Views.findText;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.appcompat.widget.SearchView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.usa.latest.news.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class ArticleListFragmentTest {
    /**
     * Feed ids that store() attaches items to; the assertions expect 1 and 2 in module 1, 3 in
     * module 2 and 4 in media module 3.
     */
    private static final long RSS = 1, ATOM = 2, RDF = 3, PODCAST = 4;
    private ApplicationContext app;
    /**
     * Set only by start(), so only tests that begin with start() can rotate, pause or resume the
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    private FeedItem store(long feedId, String title, int minutesAgo) {
        FeedItem item = new FeedItem();
        // Links the item to the fixture feed with this id; when no feed matches, the item is
        // inserted without a feed.
        for (Feed feed : app.database.getFeeds()) {
            if (feed.getFeedId() == feedId) {
                item.setFeed(feed);
            }
        }
        item.setGuid(title);
        item.setTitle(title);
        item.setLink("http://example.invalid/" + title.replace(' ', '-'));
        item.setDescription("Text of " + title);
        // Publication time counts back from a fixed millisecond instant, so a smaller minutesAgo
        // is newer. In the default newest-first order, 1 minute ago sorts above 5 minutes ago.
        item.setPubDate(new Date(1700000000000L - minutesAgo * 60000L));
        app.database.insertFeedItem(item);
        return item;
    }

    /**
     * Stores "Article 0" to "Article n-1", with Article i being i minutes old, so the default
     * order lists them by index.
     */
    private void storeMany(long feedId, int count) {
        for (int i = 0; i < count; i++) {
            store(feedId, "Article " + i, i);
        }
    }

    private ArticleListFragment start() throws Exception {
        // setup() takes the activity through create, start and resume, so its first list begins
        // loading at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return loaded();
    }

    /**
     * Asks the activity to show a module of the given type ("Feed", "FeedGroup", "Media",
     * "FeedQuery"), then waits for the fragment that replaces the list.
     */
    private ArticleListFragment open(String type, long moduleId) throws Exception {
        activity.openModule(type, moduleId, null, false, true);
        return loaded();
    }

    /** The list in the content frame once its load has finished. */
    private ArticleListFragment loaded() throws Exception {
        // Polls until the frame holds a fragment whose adapter exists and is the one set on its
        // RecyclerView, which happens only once the load has delivered rows.
        Wait.until(() -> {
            ArticleListFragment f = (ArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
            return f != null && f.adapter != null && f.recyclerView.getAdapter() == f.adapter;
        });
        // Lets posted layout and binding work run, so view holders exist for the visible rows
        // before callers look them up.
        Wait.idle(600);
        return (ArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /**
     * Titles of the adapter's items with null entries skipped, so placeholder positions never
     * count toward sizes such as the 50 of the first page.
     */
    private static List<String> titles(ArticleListFragment f) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : f.adapter.getItems()) {
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    /**
     * Adapter position of the first non-null row with this title; the test fails when no row has
     * it.
     */
    private static int position(ArticleListFragment f, String title) {
        for (int i = 0; i < f.adapter.getItemCount(); i++) {
            if (f.adapter.getItem(i) != null && title.equals(f.adapter.getItem(i).getTitle())) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    /** Long-presses the row and returns the item menu it opens. */
    private Dialog itemMenu(ArticleListFragment f, String title) throws Exception {
        int position = position(f, title);
        // RecyclerView holds view holders only for rows it has laid out, so the row is scrolled
        // into view before its holder is fetched.
        f.recyclerView.scrollToPosition(position);
        Wait.idle(200);
        f.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        Wait.idle(300);
        // The long-press shows its menu as a Dialog, and ShadowDialog reports it as the most
        // recent one.
        return ShadowDialog.getLatestDialog();
    }

    private void pick(Dialog menu, int titleRes) throws Exception {
        // Clicks the menu entry whose text equals the string resource, then waits for the action's
        // database work and reload.
        findText(menu.getWindow().getDecorView(), activity.getString(titleRes)).performClick();
        Wait.idle(800);
    }

    private boolean visibleMenuItem(int id) {
        // Forces the options menu to be prepared again and drains the main looper, so the
        // visibility read reflects the current settings and metadata.
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    @Test
    public void eachLayoutBuildsItsGridAndRows() throws Exception {
        storeMany(RSS, 4);
        ArticleListFragment f = start();
        // Each layout name is stored on module 1 and the module is reopened. The span counts pair
        // with the names index by index, for example GRID 3 columns, TILE 2 and LIST 1.
        String[] layouts = {"GRID", "GRID_COMPACT", "TILE", "LIST", "LIST_RICH", "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3",
                "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT", "PLAIN"};
        int[] spans = {3, 3, 2, 1, 1, 1, 2, 3, 1, 2, 3, 1, 1};
        for (int i = 0; i < layouts.length; i++) {
            app.database.setModuleLayout(1L, layouts[i]);
            f = open("Feed", 1);
            assertEquals(layouts[i], spans[i], ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());
            // Position 0 is a type -1 entry in every layout. Row 1 is type 1 for the GRID layouts
            // and TILE, and type 0 for the list, card and plain ones.
            assertEquals(-1, f.adapter.getItemViewType(0));
            assertEquals(layouts[i], layouts[i].startsWith("GRID") || layouts[i].equals("TILE") ? 1 : 0, f.adapter.getItemViewType(1));
            assertNotNull(layouts[i], f.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_title));
        }
        // Reopening module 1 for every layout keeps its name as the toolbar title.
        assertEquals("Top News", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void placeholdersKeepTheLayoutsSpacing() throws Exception {
        storeMany(RSS, 25);
        ArticleListFragment f = start();
        // With 25 stored rows, the default layout puts null entries at 0, 2, 13 and 24; after
        // switching to GRID they move to 0, 4 and 20.
        assertNullsAt(f, 0, 2, 13, 24);
        app.database.setModuleLayout(1L, "GRID");
        assertNullsAt(open("Feed", 1), 0, 4, 20);
    }

    /**
     * Collects every index holding null and compares the list with the expected one. The second
     * expected index must report view type -2, unlike position 0's -1.
     */
    private static void assertNullsAt(ArticleListFragment f, Integer... expected) {
        List<Integer> nulls = new ArrayList<>();
        for (int i = 0; i < f.adapter.getItems().size(); i++) {
            if (f.adapter.getItems().get(i) == null) {
                nulls.add(i);
            }
        }
        assertEquals(Arrays.asList(expected), nulls);
        assertEquals(-2, f.adapter.getItemViewType(expected[1]));
    }

    @Test
    public void scrollingToTheEndLoadsPagesUntilAShortOne() throws Exception {
        // 120 rows load as 50, then 100 once the end is reached, then 120. That 20-row page is
        // shorter than the others, and paging stops there.
        storeMany(RSS, 120);
        ArticleListFragment f = start();
        assertEquals(50, titles(f).size());
        // Each round scrolls to the last row to trigger the next page, waits for the new total,
        // and then rotates the activity.
        for (int expected : new int[]{100, 120}) {
            f.recyclerView.scrollToPosition(f.adapter.getItemCount() - 1);
            Wait.until(() -> titles(f).size() == expected);
            // A rotation after a page goes on paging from the articles already shown.
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
        }
        // Article 100 and Article 119 sitting at their own indexes shows that the later pages were
        // appended in order, without gaps or repeats.
        assertEquals("Article 100", titles(f).get(100));
        assertEquals("Article 119", titles(f).get(119));
    }

    @Test
    public void otherSourcesListTheirArticles() throws Exception {
        // One story per feed, each a minute older than the previous one, so every module is
        // expected to list only its own feeds' stories, newest first.
        store(RSS, "Rss story", 1);
        store(ATOM, "Atom story", 2);
        store(RDF, "Rdf story", 3);
        store(PODCAST, "Episode one", 4);
        start();
        // Group 4 combines the RSS and RDF feeds, Media 3 holds only the podcast, and Feed 1 holds
        // the RSS and Atom feeds.
        assertEquals(Arrays.asList("Rss story", "Rdf story"), titles(open("FeedGroup", 4)));
        assertEquals(Arrays.asList("Episode one"), titles(open("Media", 3)));
        assertEquals(Arrays.asList("Rss story", "Atom story"), titles(open("Feed", 1)));
        // Stars the first item of module 2, the RDF story, so query module 5 is expected to list
        // just that starred story.
        app.database.setStar(app.database.getFeedItemsByModule(2L, 1, 0).get(0).getFeedItemId(), true);
        assertEquals(Arrays.asList("Rdf story"), titles(open("FeedQuery", 5)));
        // The last navigation entry opens the all-articles list, which holds all four stories from
        // minutesAgo 1 to 4.
        openAll();
        assertEquals(Arrays.asList("Rss story", "Atom story", "Rdf story", "Episode one"), titles(loaded()));
    }

    private void openAll() {
        ((android.widget.ListView) activity.findViewById(R.id.navigation_list)).performItemClick(null, activity.navigationEntries.size() - 1, 0);
    }

    @Test
    public void searchFromAllArticlesListsTheMatches() throws Exception {
        store(RSS, "Harbour bridge", 1);
        store(RDF, "Bridge lab", 2);
        store(ATOM, "Market hall", 3);
        start();
        openAll();
        loaded().onQueryTextSubmit("bridge");
        assertEquals(Arrays.asList("Harbour bridge", "Bridge lab"), titles(loaded()));
    }

    @Test
    public void markAllReadOnAllArticlesMarksTheLoadedRows() throws Exception {
        store(RSS, "Harbour bridge", 1);
        store(RDF, "Bridge lab", 2);
        start();
        // Module 1 holds only the unread RSS story, so its entry shows a count of 1; the RDF story
        // belongs to module 2.
        assertEquals("Top News (1)", activity.navigationEntries.get(0).title);
        openAll();
        loaded();
        // Mark all read first asks for confirmation in an AlertDialog. Its positive button marks
        // every loaded row read, including the RDF row from another module, and the count suffix
        // then disappears.
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        Wait.idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle(800);
        List<FeedItem> stored = app.database.getAllFeedItems(10, 0);
        assertEquals(2, stored.size());
        for (FeedItem item : stored) {
            assertTrue(item.getIsRead());
        }
        assertEquals("Top News", activity.navigationEntries.get(0).title);
    }

    @Test
    public void searchSavesTheQueryListsMatchesAndSuggestsItAgain() throws Exception {
        store(RSS, "Harbour bridge", 1);
        store(RSS, "Market hall", 2);
        ArticleListFragment f = start();
        // Submitting a query replaces the list with a search result titled by the query.
        f.onQueryTextSubmit("bridge");
        ArticleListFragment search = loaded();
        assertEquals(Arrays.asList("Harbour bridge"), titles(search));
        assertEquals("bridge", activity.getSupportActionBar().getTitle().toString());

        // The submitted query was also saved by the app's search suggestion provider, and the
        // prefix "bri" returns it as the first suggestion.
        Cursor suggestions = activity.getContentResolver().query(Uri.parse("content://" + activity.getPackageName() + ".suggestion.provider/search_suggest_query"),
                null, " ?", new String[]{"bri"}, null);
        assertTrue(suggestions.moveToFirst());
        String suggestion = suggestions.getString(suggestions.getColumnIndex(android.app.SearchManager.SUGGEST_COLUMN_TEXT_1));
        assertEquals("bridge", suggestion);

        // The search view offers the provider's rows; picking one searches again.
        store(RSS, "Bridge toll", 3);
        // The suggestion adapter is replaced with a one-row MatrixCursor, so onSuggestionClick(0)
        // reads the saved query from row 0.
        SearchView view = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", android.app.SearchManager.SUGGEST_COLUMN_TEXT_1});
        rows.addRow(new Object[]{1, suggestion});
        view.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, rows,
                new String[]{android.app.SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        search.onSuggestionClick(0);
        // Bridge toll was stored after the first search, so finding it shows that picking the
        // suggestion runs a fresh query.
        assertEquals(Arrays.asList("Harbour bridge", "Bridge toll"), titles(loaded()));
    }

    @Test
    public void openingAnArticleShowsItInTheSheetAndMarksItRead() throws Exception {
        store(RSS, "Sheet story", 1);
        ArticleListFragment f = start();
        int position = position(f, "Sheet story");
        // A click opens the article in the bottom sheet and stores it as read immediately, while
        // the sheet is still open.
        f.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        Wait.idle(500);
        assertTrue(activity.isBottomSheetOpen());
        assertEquals("Sheet story", ((TextView) activity.findViewById(R.id.sheet_title)).getText().toString());
        assertTrue(app.database.getFeedItemsByModule(1L, 1, 0).get(0).getIsRead());

        activity.findViewById(R.id.sheet_action).performClick();
        // The sheet action starts an activity for the article's link, which store() built from the
        // title.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("http://example.invalid/Sheet-story", opened.getDataString());

        // Back collapses the sheet instead of leaving the activity. The reloaded row at the same
        // position then reads as read, and its title takes the theme_light_footer colour.
        activity.onBackPressed();
        Wait.until(() -> BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame)).getState() == BottomSheetBehavior.STATE_COLLAPSED);
        ArticleListFragment reloaded = loaded();
        Wait.until(() -> reloaded.adapter.getItem(position).getIsRead());
        TextView title = reloaded.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.feeditem_title);
        assertEquals(activity.getColor(R.color.theme_light_footer), title.getCurrentTextColor());
    }

    @Test
    public void aRotatedListKeepsItsTitleAndItsSheetActionOpensTheLink() throws Exception {
        store(RSS, "Turned story", 1);
        start();
        // The land qualifier plus configurationChange recreates the activity, so the field is read
        // again from the controller before the list is looked up.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        activity = controller.get();
        ArticleListFragment f = loaded();
        assertEquals("Top News", activity.getSupportActionBar().getTitle().toString());
        f.recyclerView.findViewHolderForAdapterPosition(position(f, "Turned story")).itemView.performClick();
        Wait.idle(500);
        activity.findViewById(R.id.sheet_action).performClick();
        assertEquals("http://example.invalid/Turned-story", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void itemMenuStarsReadsAndOpensTheChannel() throws Exception {
        // The RDF story starts out read, and with mark_unread_on_star set, starring it from the
        // item menu also clears its read flag.
        FeedItem item = store(RDF, "Menu story", 1);
        app.database.setRead(item, true);
        // Built without start(), so controller stays unset and this test never rotates or pauses.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArticleListFragment f = open("FeedGroup", 4);
        // Written after the activity is up, so the star action has to read the preference when it
        // runs.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mark_unread_on_star", true).commit();
        pick(itemMenu(f, "Menu story"), R.string.toggle_star);
        FeedItem stored = app.database.getFeedItemsByModule(2L, 1, 0).get(0);
        assertTrue(stored.getIsStar());
        assertFalse("starring marks unread", stored.getIsRead());

        // Toggle read flips the flag each time: first read, then unread again, which returns
        // module 2's navigation entry to a count of 1.
        pick(itemMenu(f, "Menu story"), R.string.toggle_read);
        assertTrue(app.database.getFeedItemsByModule(2L, 1, 0).get(0).getIsRead());
        pick(itemMenu(f, "Menu story"), R.string.toggle_read);
        assertFalse(app.database.getFeedItemsByModule(2L, 1, 0).get(0).getIsRead());
        assertEquals("Science & Tech (1)", activity.navigationEntries.get(1).title);

        // Go to channel is offered because this list is a group. It opens the story's own module,
        // 2.
        pick(itemMenu(f, "Menu story"), R.string.goto_channel);
        ArticleListFragment channel = loaded();
        assertEquals("Science & Tech", activity.getSupportActionBar().getTitle().toString());
        assertEquals(2L, (long) channel.module.getModuleId());
    }

    @Test
    public void deletingAnItemIsUndoneFromTheSnackbar() throws Exception {
        store(RSS, "Keep", 1);
        store(RSS, "Remove", 2);
        ArticleListFragment f = start();
        // Delete removes the row from the list and the database at once. The snackbar's action
        // reinserts it, and the list reloads with both rows.
        pick(itemMenu(f, "Remove"), R.string.delete);
        assertEquals(Arrays.asList("Keep"), titles(f));
        assertEquals(1, app.database.getFeedItemsByModule(1L, 10, 0).size());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Wait.until(() -> titles(f).size() == 2);
        assertEquals(2, app.database.getFeedItemsByModule(1L, 10, 0).size());
    }

    @Test
    public void togglePlayedFollowsItsFourCases() throws Exception {
        // position, duration, read before -> position, read after
        Integer[][] cases = {{3600, 3600, 1, 0, 0}, {1200, 3600, 0, 3600, 1}, {50, null, 1, 0, 0}, {null, null, 0, 1, 1}};
        // Traced by case: 0 is fully played (3600 of 3600), so it resets to 0 and unread; 1
        // stopped at 1200, so it jumps to the duration 3600 and becomes read; 2 has a position but
        // no duration and resets like 0; 3 has neither and becomes read with position 1.
        for (int i = 0; i < cases.length; i++) {
            FeedItem item = store(PODCAST, "Episode " + i, i);
            app.database.setRead(item, cases[i][2] == 1);
            if (cases[i][0] != null) {
                app.database.setEnclosurePosition(item.getFeedItemId(), cases[i][0]);
            }
            if (cases[i][1] != null) {
                // The duration is written with raw SQL on the FeedItem table; a null case leaves
                // it unset.
                app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureDuration = ? WHERE FeedItemId = ?", new Object[]{cases[i][1], item.getFeedItemId()});
            }
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArticleListFragment f = open("Media", 3);
        for (int i = 0; i < cases.length; i++) {
            // TogglePlayedTask is an inner class of the fragment, so it is created on f with the
            // row's adapter position.
            f.new TogglePlayedTask(position(f, "Episode " + i)).execute();
            Wait.idle(300);
        }
        for (FeedItem stored : app.database.getFeedItemsByModule(3L, 10, 0)) {
            // Index 8 is the digit after "Episode ", which maps each stored row back to its case
            // whatever order the query returns.
            int i = stored.getTitle().charAt(8) - '0';
            assertEquals(stored.getTitle(), cases[i][3], stored.getEnclosureCurrentPosition());
            assertEquals(stored.getTitle(), cases[i][4] == 1, stored.getIsRead());
        }
    }

    @Test
    public void itemMenuHidesWhatTheMetadataAndItemForbid() throws Exception {
        // The Atom row hides delete while the RSS row offers it, so delete depends on the row's
        // feed. Go to channel and toggle played stay hidden in a plain feed list for an item with
        // no enclosure.
        store(ATOM, "Atom story", 1);
        store(RSS, "Rss story", 2);
        ArticleListFragment f = start();
        Dialog menu = itemMenu(f, "Atom story");
        View sheet = menu.getWindow().getDecorView();
        assertNull("feed forbids delete", findText(sheet, activity.getString(R.string.delete)));
        assertNull("channel only in groups and queries", findText(sheet, activity.getString(R.string.goto_channel)));
        assertNull("no enclosure", findText(sheet, activity.getString(R.string.toggle_played)));
        assertNotNull(findText(sheet, activity.getString(R.string.toggle_star)));
        menu.dismiss();
        assertNotNull(findText(itemMenu(f, "Rss story").getWindow().getDecorView(), activity.getString(R.string.delete)));

        assertTrue(visibleMenuItem(R.id.menu_delete_all));
        // The metadata flags are checked again whenever the menus are prepared, so clearing them
        // hides delete all, the layout switch and the row's delete.
        app.metadata.MetadataSetting.IsAllowDelete = false;
        app.metadata.MetadataSetting.IsAllowSwitchLayout = false;
        assertFalse(visibleMenuItem(R.id.menu_delete_all));
        assertFalse(visibleMenuItem(R.id.menu_layout));
        assertNull(findText(itemMenu(f, "Rss story").getWindow().getDecorView(), activity.getString(R.string.delete)));
    }

    @Test
    public void optionsMarkAllReadHideReadAndSort() throws Exception {
        // Older is 5 minutes old and Newer 1; Unread, added later at 3 minutes, falls between them
        // in both sort orders.
        store(RSS, "Older", 5);
        store(RSS, "Newer", 1);
        ArticleListFragment f = start();
        assertTrue(visibleMenuItem(R.id.menu_hide_read));
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        Wait.idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle(800);
        for (FeedItem item : app.database.getFeedItemsByModule(1L, 10, 0)) {
            assertTrue(item.getIsRead());
        }
        // Stored after the bulk mark, so it is the only unread row left for hide read to keep.
        store(RSS, "Unread", 3);
        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        Wait.until(() -> titles(f).equals(Arrays.asList("Unread")));
        // With read rows hidden, a pause and resume shows the read_hidden_hint toast.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.read_hidden_hint), ShadowToast.getTextOfLatestToast());
        // Hide read swaps its menu item for show read, which brings back all three rows, newest
        // first.
        assertTrue(visibleMenuItem(R.id.menu_show_read));
        shadowOf(activity).clickMenuItem(R.id.menu_show_read);
        Wait.until(() -> titles(f).equals(Arrays.asList("Newer", "Unread", "Older")));

        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        Wait.idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ArticleListFragment sorted = loaded();
        assertEquals(Arrays.asList("Older", "Unread", "Newer"), titles(sorted));
    }

    @Test
    public void optionsSwitchLayoutAndUnsubscribe() throws Exception {
        store(RSS, "Story", 1);
        ArticleListFragment f = start();
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        Wait.idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Wait.idle(300);
        assertEquals("GRID", app.database.getModule(1L).getLayout());
        assertEquals(3, ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());

        // Unsubscribe is sent straight to the fragment. Its SweetAlert confirm deactivates module
        // 1 and drops its feeds, so after the navigation is rebuilt, module 2 comes first.
        f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_unsubscribe));
        Wait.idle(300);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Wait.idle(800);
        assertFalse(app.database.getModule(1L).getIsActive());
        assertTrue(app.database.getFeedsByModule(1L).isEmpty());
        activity.refreshNavigation();
        assertEquals("Science & Tech", activity.navigationEntries.get(0).title);
    }

    @Test
    public void deleteAllAndDeleteAllReadKeepStarredAndAreUndone() throws Exception {
        FeedItem starred = store(RSS, "Starred", 1);
        app.database.setStar(starred.getFeedItemId(), true);
        FeedItem read = store(RSS, "Read", 2);
        app.database.setRead(read, true);
        store(RSS, "Unread", 3);
        ArticleListFragment f = start();
        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        Wait.idle(300);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Wait.until(() -> titles(f).equals(Arrays.asList("Starred", "Unread")));
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        Wait.idle(300);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Wait.until(() -> titles(f).equals(Arrays.asList("Starred")));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Wait.until(() -> titles(f).equals(Arrays.asList("Starred", "Unread")));
    }

    @Test
    public void resumingPatchesRowsWhoseStoredStateChanged() throws Exception {
        FeedItem item = store(RSS, "Patched", 1);
        ArticleListFragment f = start();
        FeedItem shown = f.adapter.getItem(position(f, "Patched"));
        app.database.setStar(item.getFeedItemId(), true);
        controller.pause().resume();
        Wait.until(shown::getIsStar);
        assertTrue(f.adapter.getItems().contains(shown));
    }

    @Test
    public void scrollingUpHidesTheBarsAndDownShowsThem() throws Exception {
        // 30 rows give the list room to scroll 800 pixels each way.
        storeMany(RSS, 30);
        ArticleListFragment f = start();
        View bottomBar = activity.findViewById(R.id.bottom_bar);
        // A positive dy moves the content up, which hides the toolbar and the bottom bar; the
        // opposite drag shows both again.
        drag(f, 800);
        assertFalse(activity.isToolbarShown());
        assertEquals(View.GONE, bottomBar.getVisibility());
        drag(f, -800);
        assertTrue(activity.isToolbarShown());
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
    }

    /**
     * Wraps a scrollBy between a down and an up touch event at the same point, so the fragment
     * sees a finished gesture whose distance comes from the scroll alone.
     */
    private void drag(ArticleListFragment f, int dy) throws Exception {
        long now = SystemClock.uptimeMillis();
        f.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        f.recyclerView.scrollBy(0, dy);
        f.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        Wait.idle(200);
    }
}
