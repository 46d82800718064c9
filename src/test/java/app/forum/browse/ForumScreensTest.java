/*
 * Drives the forum screens reached from MainActivity under Robolectric, against a forum server
 * started on loopback for each test. setUp points the metadata's forum module at that server. Each
 * test then calls start to build the activity, optionally with stored credentials, open to pick a
 * navigation entry, and shown to wait until the pushed level has finished loading. Helpers read
 * adapter rows, click rows or menu items, fill forms and wait for toasts. The module's SourceUrl
 * is shared state: failAPage points it elsewhere for a moment and then restores it.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.usa.latest.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.common.BaseAsyncTask;
import app.core.enums.BrowseMode;
import app.data.forum.ForumItem;
import app.data.forum.ForumModule;
import app.data.forum.ForumTopic;
import app.service.ForumService;
import forumstub.ForumStandIn;
import testsupport.Wait;

/** The forum screens from MainActivity, against the forum stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
    /**
     * Module id passed to ForumService and the account manager.
     */
    private static final long FORUM = 6;
    private ForumStandIn standIn;
    private ApplicationContext app;
    private MainActivity activity;
    /**
     * Base address with a trailing slash; expected web addresses in the tests are built from it.
     */
    private String site;
    /**
     * The metadata module whose SourceUrl failAPage rewrites and restores.
     */
    private MetadataModule forum;

    @Before
    public void setUp() throws Exception {
        // Built anew for every test from the same seed file and stopped in tearDown, so posts and
        // subscriptions made in one test do not reach the next.
        standIn = new ForumStandIn(0, "stubs/forum/seed.json");
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        site = "http://127.0.0.1:" + standIn.getPort() + "/";
        // Every module of type Forum is pointed at this server's xmlrpc path, and the last one
        // found is kept in forum; this must run before start builds the activity.
        for (MetadataModule m : app.metadata.MetadataModules) {
            if ("Forum".equals(m.Type)) {
                m.SourceUrl = site + "xmlrpc";
                forum = m;
            }
        }
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Starts the app, signed in as user (null: a guest) with the credentials a sign-in kept. */
    private void start(String user) {
        // With null nothing is stored, so the app starts as a guest; the stored password is always
        // the user name plus "-pass", the form the sign-in test shows the server accepting.
        if (user != null) {
            app.accountManager.setCredentials(module(), user, user + "-pass");
        }
        // setup drives the activity through its lifecycle up to resumed and visible, so its
        // navigation list exists when open runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ForumModule module() {
        return app.forumService.getModule(FORUM);
    }

    /** Picks the navigation entry and returns the fragment it shows. */
    private Fragment open(String title) throws Exception {
        // Clicks every entry whose title matches, then waits through Wait.idle before reading what
        // the main content frame holds.
        ListView navigation = activity.findViewById(R.id.navigation_list);
        for (int i = 0; i < activity.navigationEntries.size(); i++) {
            if (activity.navigationEntries.get(i).title.equals(title)) {
                shadowOf(navigation).performItemClick(i);
            }
        }
        Wait.idle(100);
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** The level a root fragment shows, once it is not previous and its load has finished. */
    private Fragment shown(final Fragment root, final Fragment previous) throws Exception {
        // A one-element array lets the lambda hand back the fragment it found.
        final Fragment[] level = new Fragment[1];
        // The wait ends only on a fragment other than previous whose load task has finished and
        // whose view exists; passing the level just left skips it while the pushed level replaces
        // it, and null accepts the first level.
        Wait.until(() -> {
            level[0] = root.getChildFragmentManager().findFragmentById(
                    root instanceof ForumBrowseRootFragment ? R.id.forum_browse_root_frame : R.id.forum_topic_root_frame);
            return level[0] != previous && loaded(level[0]) && level[0].getView() != null;
        });
        return level[0];
    }

    private static boolean loaded(Fragment f) {
        // Picks loadTask by the fragment's class, treating any fragment that is neither a browse
        // nor a topic fragment as a ConversationBoxFragment; a task not yet created counts as not
        // loaded.
        BaseAsyncTask task = f instanceof ForumBrowseFragment ? ((ForumBrowseFragment) f).loadTask
                : f instanceof ForumTopicFragment ? ((ForumTopicFragment) f).loadTask : ((ConversationBoxFragment) f).loadTask;
        return task != null && task.getStatus() == BaseAsyncTask.TaskStatus.FINISHED;
    }

    private static String names(ForumBrowseFragment f) {
        List<String> names = new ArrayList<>();
        // Adapter names in row order, for example "[General, Support]" for the top level.
        for (int i = 0; i < f.adapter.getCount(); i++) {
            names.add(f.adapter.getItem(i).name);
        }
        return names.toString();
    }

    /** Topic rows by id, forum rows by name. */
    private static String ids(ForumTopicFragment f) {
        List<String> ids = new ArrayList<>();
        // A null adapter yields "[]" rather than failing, because the loop condition checks it
        // first.
        for (int i = 0; f.adapter != null && i < f.adapter.getCount(); i++) {
            ForumItem item = f.adapter.getItem(i);
            // Forum rows give their forumName and all other rows their topicId, so the subscribed
            // list reads as "[Lounge, Off Topic, 101, 201]".
            ids.add(item.type == ForumItem.ItemType.Forum ? item.forumName : item.topicId);
        }
        return ids.toString();
    }

    private static void click(ForumBrowseFragment f, String name) {
        // Every row with a matching name is clicked; the list position is the adapter index plus
        // one, so one header row is taken to sit before adapter row 0.
        for (int i = 0; i < f.adapter.getCount(); i++) {
            if (f.adapter.getItem(i).name.equals(name)) {
                f.listView.performItemClick(null, i + 1, 0);
            }
        }
    }

    private static void click(ForumTopicFragment f, int index) {
        // Topic lists offset by headerCount instead of a fixed one, so index 0 is always the first
        // adapter row whatever headers are shown.
        f.listView.performItemClick(null, index + f.headerCount, 0);
    }

    /** A context menu item picked on a row, with the menu info its list view gives. */
    private static void context(ForumTopicFragment f, int itemId, int index) {
        // The fragment reads the row from getMenuInfo, so this info carries the list position
        // index plus headerCount, as a long press on that row would.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, index + f.headerCount, 0);
        f.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Browses to Support, then opens Help Desk's topic list. */
    private ForumTopicFragment helpDesk(Fragment root) throws Exception {
        // Each shown call passes the level just left, so it waits for the newly pushed level
        // instead of returning the old one.
        ForumBrowseFragment top = (ForumBrowseFragment) shown(root, null);
        click(top, "Support");
        ForumBrowseFragment support = (ForumBrowseFragment) shown(root, top);
        click(support, "Help Desk");
        return (ForumTopicFragment) shown(root, support);
    }

    private static <T extends AppCompatActivity> T form(Class<T> type, Intent intent, int[] fields, String... values) {
        // The EditText with id fields[i] gets values[i]; values needs at least as many entries as
        // fields.
        T form = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        return form;
    }

    private static void send(final AppCompatActivity form, int button, final String toast) throws Exception {
        // Old toasts are cleared so they cannot satisfy the wait. With toast null the wait ends
        // when the form finishes itself; otherwise it ends when the latest toast's text equals
        // toast.
        ShadowToast.reset();
        form.findViewById(button).performClick();
        Wait.until(() -> toast == null ? form.isFinishing() : toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private int color(int res) {
        // Resolves a colour resource to the ARGB int that getCurrentTextColor is compared with.
        return app.getResources().getColor(res);
    }

    /** A finger's tap on the row, as the list view gets it. */
    private static void tap(ListView list, View row) throws Exception {
        // Sends a down and an up 50 ms apart at x 10 and the row's vertical middle in list
        // coordinates; for example, a row with top 200 and height 80 is tapped at y 240.
        long now = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        Wait.idle(300);
    }

    /**
     * Scrolls to the loading footer while the endpoint is down: the failed page leaves the rows
     * shown, and a tap on the footer opens nothing. The endpoint is back afterwards.
     */
    private void failAPage(final ListView list, View footer) throws Exception {
        // With the module pointed at this port, the page load started by the scroll below fails,
        // and the wait looks for the toast it raises.
        forum.SourceUrl = "http://127.0.0.1:1/xmlrpc";
        ShadowToast.reset();
        // Selecting the last position, the loading footer, is what starts the next page load.
        list.setSelection(list.getCount() - 1);
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        tap(list, footer);
        // A tap on the footer of a failed page must start no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Restored before the caller scrolls again, so the retry reaches the server.
        forum.SourceUrl = site + "xmlrpc";
    }

    /** The colour in the middle of a toolbar item's icon. */
    private int iconColor(int id) throws Exception {
        // Rebuilds the menu so the icon follows the current bar colour, draws it into a bitmap of
        // its intrinsic size, and samples the centre pixel, which is taken to carry the icon's
        // tint.
        activity.invalidateOptionsMenu();
        Wait.idle(100);
        Drawable icon = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).getIcon();
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void browsePushesLevelsDimsClosedForumsAndBackWalksUp() throws Exception {
        start("bob");
        Fragment root = open("Community Forum");
        final ForumBrowseFragment top = (ForumBrowseFragment) shown(root, null);
        // The top level lists only the two root forums; their children appear after a click.
        assertEquals("[General, Support]", names(top));
        click(top, "Support");
        ForumBrowseFragment support = (ForumBrowseFragment) shown(root, top);
        assertEquals("[Help Desk, Staff Room, Project Wiki]", names(support));
        assertEquals("Support", activity.getSupportActionBar().getTitle().toString());
        TextView staffRoom = support.adapter.getView(1, null, support.listView).findViewById(R.id.title);
        // Row 1 is drawn in the footer colour, dimmed, while the open Help Desk at row 0 keeps the
        // title colour.
        assertEquals(color(R.color.theme_light_footer), staffRoom.getCurrentTextColor());
        TextView open = support.adapter.getView(0, null, support.listView).findViewById(R.id.title);
        assertEquals(color(R.color.theme_light_title), open.getCurrentTextColor());

        click(support, "Project Wiki");
        // A forum with a web address opens it in a new activity instead of pushing a level.
        assertEquals("http://127.0.0.1:8090/wiki", shadowOf(app).getNextStartedActivity().getDataString());

        click(support, "Help Desk");
        ForumTopicFragment helpDesk = (ForumTopicFragment) shown(root, support);
        assertEquals(BrowseMode.Browse, helpDesk.displayMode);
        // Announcements, then pinned topics, then the page.
        assertEquals("[103, 101, 102, 108, 107, 106, 105, 104]", ids(helpDesk));

        // Back pops one level at a time, and assertSame proves the earlier level instance comes
        // back rather than a rebuilt one.
        activity.onBackPressed();
        assertSame(support, shown(root, helpDesk));
        activity.onBackPressed();
        assertSame(top, shown(root, support));
        assertEquals("Community Forum", activity.getSupportActionBar().getTitle().toString());

        // Refresh downloads the tree again.
        final Date synced = module().lastSync;
        // lastSync is compared by reference, so the wait ends only once the refresh has stored a
        // new Date and the top level has loaded again.
        top.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        Wait.until(() -> loaded(top) && module().lastSync != null && module().lastSync != synced);
        assertEquals("[General, Support]", names(top));
    }

    @Test
    public void entriesWithoutATitleOfTheirOwnShowTheirName() throws Exception {
        start(null);
        // Waiting for the forum root first means the other entries are picked after the forum has
        // loaded.
        shown(open("Community Forum"), null);
        for (String title : new String[] { "All articles", "Community Forum: Subscribed", "Community Forum: Inbox" }) {
            open(title);
            assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void afterARestartTheRootOffersSearchWithTheStoredSettings() throws Exception {
        start(null);
        shown(open("Community Forum"), null);
        // A new service drops the in-memory module state, so the second start must rely on what
        // the first one stored for search to be offered.
        app.forumService = new ForumService(app);
        start(null);
        shown(open("Community Forum"), null);
        activity.invalidateOptionsMenu();
        Wait.idle(100);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void openingATopicOpensItsWebAddress() throws Exception {
        start(null);
        ForumTopicFragment helpDesk = helpDesk(open("Community Forum"));
        // Adapter row 6 in the Help Desk order [103, 101, 102, 108, 107, 106, 105, 104] is topic
        // 105; its address joins the forum id, the topic id and a slug of the title.
        click(helpDesk, 6);
        assertEquals(site + "forum/6/topic/105-how-do-i-change-my-avatar", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void subscribedListsForumsFirstAndOpensThemWithOrWithoutSubForums() throws Exception {
        start("bob");
        Fragment root = open("Community Forum: Subscribed");
        ForumTopicFragment list = (ForumTopicFragment) shown(root, null);
        assertEquals("[Lounge, Off Topic, 101, 201]", ids(list));

        // Row 1 (Off Topic) opens a topic list directly, while row 0 (Lounge) opens a browse level
        // because it has sub-forums.
        click(list, 1);
        ForumTopicFragment offTopic = (ForumTopicFragment) shown(root, list);
        assertEquals("[301]", ids(offTopic));
        activity.onBackPressed();
        assertSame(list, shown(root, offTopic));

        click(list, 0);
        ForumBrowseFragment lounge = (ForumBrowseFragment) shown(root, list);
        assertEquals("[Lounge, Off Topic]", names(lounge));
        click(lounge, "Off Topic");
        assertEquals("[301]", ids((ForumTopicFragment) shown(root, lounge)));
    }

    @Test
    public void theUsersListsFollowTheSignedInUser() throws Exception {
        start("bob");
        // Each pair holds the entry's name suffix and its expected ids; the name doubles as the
        // assertion message.
        String[][] lists = {
                { "Unread", "[103, 401, 202, 108, 106, 102, 101]" },
                { "Timeline", "[103, 401, 202, 108, 107, 106, 105, 104, 301, 102, 101, 201]" },
                { "Participated", "[107, 106, 105, 104, 301, 201]" },
                { "Started by me", "[107, 105, 104, 301, 201]" },
                { "Replied by me", "[106, 105]" } };
        for (String[] list : lists) {
            ForumTopicFragment f = (ForumTopicFragment) shown(open("Community Forum: " + list[0]), null);
            assertEquals(list[0], list[1], ids(f));
        }
    }

    @Test
    public void submittingASearchListsTheMatchesInTheSearchScreen() throws Exception {
        start(null);
        ForumTopicFragment timeline = (ForumTopicFragment) shown(open("Community Forum: Timeline"), null);
        activity.invalidateOptionsMenu();
        Wait.idle(100);
        // Submitting the query starts the search activity; the test builds ForumSearchActivity
        // itself from the recorded intent.
        timeline.searchView.setQuery("avatar", true);

        Intent intent = shadowOf(app).getNextStartedActivity();
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        final ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
        Wait.until(() -> loaded(results));
        assertEquals(BrowseMode.Search, results.displayMode);
        assertEquals("[105]", ids(results));
        click(results, 0);
        assertEquals(site + "forum/6/topic/105-how-do-i-change-my-avatar", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void signInShowsTheServersMessageAndKeepsTheCredentials() throws Exception {
        start(null);
        ForumTopicFragment helpDesk = helpDesk(open("Community Forum"));
        // For a guest the button starts the sign-in screen as a plain activity, unlike the
        // signed-in case below, which waits for a result.
        helpDesk.fab.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());

        int[] fields = { R.id.user_name, R.id.password };
        // The server's refusal text reaches the user as a toast and the module stays signed out;
        // the right password finishes the form and stores the password.
        send(form(ForumSignInActivity.class, intent, fields, "alice", "wrong"), R.id.sign_in,
                "The password for 'alice' is not correct.");
        assertFalse(module().isSignedIn());
        send(form(ForumSignInActivity.class, intent, fields, "alice", "alice-pass"), R.id.sign_in, null);
        assertTrue(module().isSignedIn());
        assertEquals("alice-pass", app.accountManager.getPassword(module()));
    }

    @Test
    public void aNewTopicIsRefusedWithoutSubjectThenPostedAndListed() throws Exception {
        start("alice");
        final ForumTopicFragment helpDesk = helpDesk(open("Community Forum"));
        helpDesk.fab.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        int[] fields = { R.id.subject, R.id.text };
        // A blank subject is refused by the form itself with a toast, before anything is sent.
        send(form(ForumNewTopicActivity.class, request.intent, fields, " ", "text"), R.id.send, "Enter a subject");
        ForumNewTopicActivity post = form(ForumNewTopicActivity.class, request.intent, fields, "Printer offline", "Since Monday.");
        send(post, R.id.send, null);
        assertEquals(1, shadowOf(post).getResultCode());

        // Feeding result code 1 back to the activity makes the list reload; the new topic 1000
        // lands after the announcement and pinned rows.
        shadowOf(activity).receiveResult(request.intent, 1, null);
        Wait.until(() -> loaded(helpDesk) && helpDesk.adapter.getCount() == 9);
        assertEquals("[103, 101, 102, 1000, 108, 107, 106, 105, 104]", ids(helpDesk));
    }

    @Test
    public void topicsAreSubscribedFromTheContextMenuAndShared() throws Exception {
        start("bob");
        final ForumTopicFragment helpDesk = helpDesk(open("Community Forum"));
        // Gives the list time to lay out its rows, since getChildViewAt below reads a laid-out
        // child.
        Wait.idle(200);
        context(helpDesk, R.id.menu_toggle_subscribe, 0);
        // The row's icon shows at once, and the wait then confirms the server's own subscribed
        // list.
        assertEquals(View.VISIBLE, helpDesk.getChildViewAt(helpDesk.headerCount).findViewById(R.id.subscribe_icon).getVisibility());
        Wait.until(() -> "[103, 101, 201]".equals(ids(app.forumService.getSubscribedTopics(FORUM, 0, 20))));

        // The list still shows 101 subscribed: the server refuses and says why.
        app.forumService.unsubscribeTopic(FORUM, "101");
        ShadowToast.reset();
        // Toggling row 1 therefore asks to unsubscribe again, and the server's refusal comes back
        // as a toast.
        context(helpDesk, R.id.menu_toggle_subscribe, 1);
        Wait.until(() -> "You are not subscribed to this topic.".equals(ShadowToast.getTextOfLatestToast()));

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The context menu's header is the title of the row at the first adapter position.
        helpDesk.onCreateContextMenu(menu, helpDesk.listView, new AdapterView.AdapterContextMenuInfo(null, helpDesk.headerCount, 0));
        assertEquals("Forum upgrade this weekend", menu.getHeaderTitle().toString());
        context(helpDesk, R.id.menu_share, 0);
        // Sharing starts a chooser, and the wrapped intent in EXTRA_INTENT carries the title, a
        // blank line and the topic's address.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Forum upgrade this weekend\n\n" + site + "forum/6/announcement/103-forum-upgrade-this-weekend",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Overload for topic lists returned by ForumService rather than read from an adapter.
     */
    private static String ids(List<ForumTopic> topics) {
        List<String> ids = new ArrayList<>();
        for (ForumTopic t : topics) {
            ids.add(t.topicId);
        }
        return ids.toString();
    }

    @Test
    public void theInboxListsConversationsOpensThemAndReloadsWithANewOne() throws Exception {
        start("alice");
        // The inbox entry shows a ConversationBoxFragment directly, not a root with levels, so it
        // is waited on by itself.
        final ConversationBoxFragment inbox = (ConversationBoxFragment) open("Community Forum: Inbox");
        Wait.until(() -> loaded(inbox));
        assertEquals(2, inbox.adapter.getCount());
        View row = inbox.adapter.getView(1, null, inbox.listView);
        assertEquals("Meetup next month", ((TextView) row.findViewById(R.id.conversationtitle)).getText().toString());
        assertEquals("bob", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
        // List position 2 is adapter row 1, behind one header row.
        inbox.listView.performItemClick(null, 2, 0);
        assertEquals(site + "conversation/c1", shadowOf(app).getNextStartedActivity().getDataString());

        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ForumNewConversationActivity form = form(ForumNewConversationActivity.class, request.intent,
                new int[] { R.id.recipient, R.id.subject, R.id.text }, "bob", "Cake on Friday", "Bring forks.");
        send(form, R.id.send, null);
        assertEquals(1, shadowOf(form).getResultCode());
        // Result code 1 fed back reloads the inbox, with the newest conversation first.
        shadowOf(activity).receiveResult(request.intent, 1, null);
        Wait.until(() -> loaded(inbox) && inbox.adapter.getCount() == 3);
        assertEquals("Cake on Friday", inbox.adapter.getItem(0).title);
    }

    @Test
    public void theRootLevelIsTheFirstParentThatIsNoEntry() throws Exception {
        // A stored tree whose top level is not "-1": entries 20 and 22 hang under ids that are no entry.
        SQLiteDatabase db = app.database.getWritableDatabase();
        // Columns are Id, ParentId and Name. The parents 7 and 5 are no entry's id, and 20 sorts
        // first, so 7 becomes the root and only Top hangs directly under it.
        String[][] rows = { { "20", "7", "Top" }, { "21", "20", "Child" }, { "22", "5", "Other top" } };
        for (int i = 0; i < rows.length; i++) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", FORUM);
            v.put("Id", rows[i][0]);
            v.put("ParentId", rows[i][1]);
            v.put("Name", rows[i][2]);
            v.put("SortOrder", i);
            db.insert("ForumEntry", null, v);
        }
        // A ForumSync row with a LastSync time marks the tree as stored, so the app takes these
        // rows instead of downloading.
        ContentValues sync = new ContentValues();
        sync.put("ModuleId", FORUM);
        sync.put("LastSync", System.currentTimeMillis());
        db.insert("ForumSync", null, sync);

        start(null);
        ForumBrowseFragment top = (ForumBrowseFragment) shown(open("Community Forum"), null);
        assertEquals("7", top.forumId);
        assertEquals("[Top]", names(top));
    }

    @Test
    public void separatorsShowByHowManyOfRepliesViewsAndTimeShow() throws Exception {
        start("alice");
        ForumTopicFragment f = (ForumTopicFragment) shown(open("Community Forum: Started by me"), null);
        assertEquals("[103, 501, 401, 202, 108, 106, 102, 101]", ids(f));
        // 106: replies, views and time; 202: views and time; 108: time alone.
        int[][] expected = { { 5, View.VISIBLE, View.VISIBLE }, { 3, View.GONE, View.VISIBLE }, { 4, View.GONE, View.GONE } };
        for (int[] e : expected) {
            View row = f.adapter.getView(e[0], null, f.listView);
            assertEquals(e[1], row.findViewById(R.id.breaker).getVisibility());
            assertEquals(e[2], row.findViewById(R.id.breaker2).getVisibility());
        }
    }

    @Test
    public void pagingEndsWithTheFirstShortPage() throws Exception {
        start("alice");
        // This brings the user's timeline to 34 rows: a full first page of 20, then 14 on the
        // second page, fewer than 20, which ends paging and removes the footer.
        for (int i = 0; i < 21; i++) {
            assertTrue(app.forumService.newTopic(FORUM, "4", "Topic " + i, "text").success);
        }
        final ForumTopicFragment timeline = (ForumTopicFragment) shown(open("Community Forum: Timeline"), null);
        assertEquals(20, timeline.adapter.getCount());
        assertTrue(timeline.canLoadMore);
        assertEquals(1, timeline.listView.getFooterViewsCount());

        // The failed attempt leaves pageIndex at 0, so the next scroll loads page 1.
        failAPage(timeline.listView, timeline.footerView);
        timeline.listView.setSelection(timeline.listView.getCount() - 1);
        Wait.until(() -> timeline.pageIndex == 1 && loaded(timeline));
        assertEquals(34, timeline.adapter.getCount());
        assertFalse(timeline.canLoadMore);
        assertEquals(0, timeline.listView.getFooterViewsCount());

        // A refresh pages again from the first page.
        timeline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        Wait.until(() -> timeline.pageIndex == 0 && loaded(timeline));
        assertEquals(20, timeline.adapter.getCount());
        timeline.listView.setSelection(timeline.listView.getCount() - 1);
        Wait.until(() -> timeline.adapter.getCount() == 34);
    }

    @Test
    public void theInboxPagesToItsEndAgainAfterARefresh() throws Exception {
        start("alice");
        // Together with the seed's two conversations this makes 23: one page of 20, then a short
        // page of 3.
        for (int i = 0; i < 21; i++) {
            assertTrue(app.forumService.newConversation(FORUM, "bob", "Note " + i, "text").success);
        }
        final ConversationBoxFragment inbox = (ConversationBoxFragment) open("Community Forum: Inbox");
        Wait.until(() -> loaded(inbox) && inbox.adapter.getCount() == 20);
        failAPage(inbox.listView, inbox.footerView);
        pageToTheEnd(inbox);
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        pageToTheEnd(inbox);
    }

    /**
     * Waits for the first page, scrolls to the footer and waits for the last 3; run after a
     * refresh, it shows paging starts over.
     */
    private static void pageToTheEnd(final ConversationBoxFragment inbox) throws Exception {
        Wait.until(() -> loaded(inbox) && inbox.adapter.getCount() == 20);
        inbox.listView.setSelection(inbox.listView.getCount() - 1);
        Wait.until(() -> inbox.adapter.getCount() == 23);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuIconsOnAWhiteBarAreGrey() throws Exception {
        // Set before start, so the activity reads the white bar colour when it builds the toolbar.
        app.metadata.MetadataTheme.ActionBarBgColor = "#FFFFFF";
        start("alice");
        shown(open("Community Forum: Timeline"), null);
        // On a white bar, toolbar icons are tinted grey600.
        assertEquals(color(R.color.grey600), iconColor(R.id.menu_refresh));
        open("Community Forum: Inbox");
        assertEquals(color(R.color.grey600), iconColor(R.id.menu_new_conversation));
    }
}
