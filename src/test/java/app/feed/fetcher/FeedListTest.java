/*
 * Exercises preview and refresh end to end. A FeedServer serves fixture documents, pointFeed
 * redirects stored feeds to it, and the assertions read the text rendered in the fragment's view
 * tree and what the database holds afterwards. Preview fetches without writing anything, refresh
 * on a module's own list syncs its feeds, and refresh from a group list syncs everything with a
 * toast.
 */
package app.feed.fetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.usa.latest.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.feed.articles.ArticleListFragment;
import testsupport.Wait;

/** Preview and pull-to-refresh through MainActivity and ArticleListFragment, against feeds served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    private FeedServer server;
    private MainActivity activity;
    private ApplicationContext app;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        // One activity per test, already set up before any feed is redirected.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Joins the text of every TextView in depth-first order, one per line, so a test can search
     * the whole screen with contains.
     */
    private static String shown(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /**
     * Rewrites the stored link of the feed with this guid to a document on the test server.
     */
    private void pointFeed(String guid, String name) {
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? WHERE Guid = ?", new Object[]{server.url(name), guid});
    }

    private ArticleListFragment openTopNews() {
        activity.openModule("Feed", 1L, null, false, true);
        // Runs the replace transaction now, so the fragment is already in the frame when it is
        // looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (ArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    @Test
    public void previewListsEachFormatsItemsWithoutStoringThem() throws Exception {
        String[][] cases = {{"rss.xml", "Night trains return to the coast line"},
                {"atom.xml", "Cycle lanes planned for the ring road"}, {"rdf.xml", "Comet visible before dawn this week"}};
        // Each format is previewed in a new fragment with the Preview display type until one known
        // item title appears. Afterwards the database still has no items.
        for (String[] c : cases) {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Preview");
            args.putString("PreviewLink", server.url(c[0]));
            args.putString("PreviewTitle", "Preview");
            ArticleListFragment fragment = new ArticleListFragment();
            fragment.setArguments(args);
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment).commitNow();
            Wait.until(() -> shown(fragment.getView()).contains(c[1]));
        }
        assertEquals(0, app.database.getAllFeedItems(100, 0).size());
    }

    @Test
    public void pullStoresNewItemsOnceAndShowsThem() throws Exception {
        pointFeed("feed-rss", "rss.xml");
        pointFeed("feed-atom", "atom.xml");
        ArticleListFragment fragment = openTopNews();
        // Both module 1 feeds are fetched: the 3 RSS items plus the Atom ones make 5, and each
        // feed records the type of the format that parsed it.
        fragment.onRefresh();
        Wait.until(() -> shown(fragment.getView()).contains("Harbour bridge reopens after repairs")
                && shown(fragment.getView()).contains("New library opens in the old market hall"));
        List<FeedItem> stored = app.database.getFeedItemsByModule(1L, 100, 0);
        assertEquals(5, stored.size());
        List<Feed> feeds = app.database.getFeedsByModule(1L);
        assertEquals(Feed.FeedTypeEnum.RSS, feeds.get(0).getFeedType());
        assertEquals(Feed.FeedTypeEnum.ATOM, feeds.get(1).getFeedType());

        // A second refresh of the same documents adds nothing. No new row appears, so the test
        // waits on the syncing count instead.
        fragment.onRefresh();
        Wait.until(() -> app.getSyncingCount() == 0);
        assertEquals(5, app.database.getFeedItemsByModule(1L, 100, 0).size());
    }

    @Test
    public void failingFeedsLeaveTheListAsItWas() throws Exception {
        // Both feeds fail, one on a missing document and one on a non-feed file. The stored row
        // stays listed, nothing is added, and the feed type stays unset.
        pointFeed("feed-rss", "missing.xml");
        pointFeed("feed-atom", "episode1.mp3");
        FeedItem item = new FeedItem();
        item.setFeed(app.database.getFeedsByModule(1L).get(0));
        item.setGuid("kept");
        item.setTitle("Stored before the sync");
        app.database.insertFeedItem(item);
        ArticleListFragment fragment = openTopNews();
        Wait.until(() -> shown(fragment.getView()).contains("Stored before the sync"));

        fragment.onRefresh();
        Wait.until(() -> app.getSyncingCount() == 0);
        Wait.idle(300);
        assertTrue(shown(fragment.getView()).contains("Stored before the sync"));
        assertEquals(1, app.database.getFeedItemsByModule(1L, 100, 0).size());
        assertNull(app.database.getFeedsByModule(1L).get(0).getFeedType());
    }

    @Test
    public void pullOnAnotherListSyncsEveryModuleWithAToast() throws Exception {
        pointFeed("feed-rss", "rss.xml");
        pointFeed("feed-rdf", "rdf.xml");
        // The toast appears as soon as refresh is called. Then the RDF story shows in the group
        // list, and module 1, whose RSS feed was also pointed at the server, has items.
        activity.openModule("FeedGroup", 4L, null, false, true);
        activity.getSupportFragmentManager().executePendingTransactions();
        ArticleListFragment fragment = (ArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        fragment.onRefresh();
        assertEquals(activity.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        Wait.until(() -> shown(fragment.getView()).contains("Comet visible before dawn this week"));
        assertFalse(app.database.getFeedItemsByModule(1L, 100, 0).isEmpty());
    }
}
