/*
 * Runs the RSS, Atom and RDF fetchers against documents served by a local FeedServer and checks
 * what they parse, how they answer conditional requests and which inputs make them fail. Each
 * fetch goes through a fresh Feed that carries only a link. The result's feed then holds the
 * parsed fields and items, or null items after a format mismatch. The last test drives the sync
 * manager's prepareItem, which derives thumbnail, media URL and feed on an item.
 */
package app.feed.fetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedFetcherTest {
    /**
     * A new server for every test, closed again in tearDown.
     */
    private FeedServer server;
    private ApplicationContext app;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private FetchResult fetch(FeedFetcher fetcher, String link) {
        Feed feed = new Feed();
        feed.setLink(link);
        return fetcher.fetch(feed);
    }

    /**
     * Parses an ISO-8601 UTC instant into the Date type that item pubDates use, so dates are
     * compared as instants.
     */
    private static Date date(String iso) {
        return Date.from(Instant.parse(iso));
    }

    @Test
    public void readsEachFormatsFeedAndItemFields() {
        // The RSS feed yields its title, its image link, the server's Last-Modified value and the
        // ETag, which keeps its surrounding quotes.
        Feed rss = fetch(new RssFetcher(app), server.url("rss.xml")).getFeed();
        assertEquals(Arrays.asList("World Wire", "http://127.0.0.1:8089/world-wire.png", FeedServer.LAST_MODIFIED, "\"rss.xml\""),
                Arrays.asList(rss.getTitle(), rss.getImageLink(), rss.getLastModified(), rss.getETag()));
        FeedItem bridge = rss.getFeedItems().get(0);
        assertEquals(Arrays.asList("world-harbour-bridge", "http://127.0.0.1:8089/world/harbour-bridge", "Mira Olsen", "http://127.0.0.1:8089/img/bridge.jpg"),
                Arrays.asList(bridge.getGuid(), bridge.getLink(), bridge.getAuthor(), bridge.getThumbnailLink()));
        assertEquals(date("2024-06-04T08:30:00Z"), bridge.getPubDate());
        assertEquals(date("2024-06-03T15:05:00Z"), rss.getFeedItems().get(1).getPubDate());
        assertEquals(3, rss.getFeedItems().size());

        // The second podcast episode carries an enclosure link, MIME type and byte length.
        FeedItem episode = fetch(new RssFetcher(app), server.url("podcast.xml")).getFeed().getFeedItems().get(1);
        assertEquals(Arrays.asList("http://127.0.0.1:8089/episode2.mp3", "audio/mpeg", 45036L),
                Arrays.asList(episode.getEnclosureLink(), episode.getEnclosureType(), episode.getEnclosureLength()));

        Feed atom = fetch(new AtomFetcher(app), server.url("atom.xml")).getFeed();
        assertEquals(Arrays.asList("City Desk", "http://127.0.0.1:8089/city-desk.png"), Arrays.asList(atom.getTitle(), atom.getImageLink()));
        FeedItem library = atom.getFeedItems().get(0);
        assertEquals(Arrays.asList("urn:sample:city:library", "http://127.0.0.1:8089/city/library", "Lena Park", "http://127.0.0.1:8089/img/library.jpg"),
                Arrays.asList(library.getGuid(), library.getLink(), library.getAuthor(), library.getThumbnailLink()));
        assertEquals(date("2024-06-04T05:15:00Z"), library.getPubDate());
        FeedItem lanes = atom.getFeedItems().get(1);
        assertEquals(date("2024-06-03T16:20:00Z"), lanes.getPubDate());
        // Atom content keeps its HTML markup as the description.
        assertEquals("<p>The council approved a separated lane on both sides of the ring road.</p>", lanes.getDescription());

        Feed rdf = fetch(new RdfFetcher(app), server.url("rdf.xml")).getFeed();
        assertEquals(Arrays.asList("Lab Notes", "http://127.0.0.1:8089/lab-notes.png"), Arrays.asList(rdf.getTitle(), rdf.getImageLink()));
        FeedItem comet = rdf.getFeedItems().get(1);
        // The RDF item's guid is its link.
        assertEquals(Arrays.asList("http://127.0.0.1:8089/lab/comet", "Comet visible before dawn this week"), Arrays.asList(comet.getGuid(), comet.getTitle()));
        assertEquals(date("2024-06-02T20:30:00Z"), comet.getPubDate());
    }

    @Test
    public void answers304WithTheStoredValidatorsAsNoChange() {
        // In conditional mode, a single matching validator is enough for NoChange. With the ETag
        // cleared but Last-Modified kept, the result is NoChange; with the ETag kept but
        // Last-Modified cleared, also NoChange; with both cleared, Success.
        server.conditional = true;
        Feed feed = fetch(new RssFetcher(app), server.url("rss.xml")).getFeed();
        List<FeedItem> items = feed.getFeedItems();
        String etag = feed.getETag();
        feed.setETag(null);
        assertEquals(FetchResult.Status.NoChange, new RssFetcher(app).fetch(feed).getStatus());
        feed.setETag(etag);
        feed.setLastModified(null);
        assertEquals(FetchResult.Status.NoChange, new RssFetcher(app).fetch(feed).getStatus());
        // After NoChange, the feed's items are still the list the first fetch filled in.
        assertEquals(items, feed.getFeedItems());
        feed.setETag(null);
        assertEquals(FetchResult.Status.Success, new RssFetcher(app).fetch(feed).getStatus());
    }

    @Test
    public void failsOnHttpErrorsUnreachableHostsAndOtherFormats() throws Exception {
        // Binding to port 0 takes a free port, and the try block closes it again, leaving a local
        // address where nothing listens.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] docs = {"rss.xml", "atom.xml", "rdf.xml"};
        FeedFetcher[] fetchers = {new RssFetcher(app), new AtomFetcher(app), new RdfFetcher(app)};
        // Each fetcher succeeds only on its own format (f == d). A document of another format
        // fails and leaves the items null.
        for (int f = 0; f < fetchers.length; f++) {
            for (int d = 0; d < docs.length; d++) {
                FetchResult result = fetch(fetchers[f], server.url(docs[d]));
                assertEquals(docs[d], f == d ? FetchResult.Status.Success : FetchResult.Status.Failed, result.getStatus());
                if (f != d) {
                    assertNull(result.getFeed().getFeedItems());
                }
            }
            // A missing document, a non-feed file and an unreachable host all come back as Failed.
            assertEquals(FetchResult.Status.Failed, fetch(fetchers[f], server.url("missing.xml")).getStatus());
            assertEquals(FetchResult.Status.Failed, fetch(fetchers[f], server.url("episode1.mp3")).getStatus());
            assertEquals(FetchResult.Status.Failed, fetch(fetchers[f], "http://127.0.0.1:" + closedPort + "/rss.xml").getStatus());
        }
    }

    private static FeedItem item(String enclosure, String type, String description) {
        FeedItem item = new FeedItem();
        item.setEnclosureLink(enclosure);
        item.setEnclosureType(type);
        item.setDescription(description);
        return item;
    }

    @Test
    public void prepareItemDerivesFeedMediaUrlAndThumbnail() {
        Feed feed = new Feed();
        FeedItem image = item("http://h/a.jpg", "image/jpeg", "<img src=\"http://h/b.jpg\">");
        FeedItem audio = item("http://h/a.mp3", "audio/mpeg", "<p>Text <IMG alt='' src='http://h/c.png'/></p>");
        FeedItem given = item(null, null, "<img src=\"http://h/d.jpg\">");
        given.setThumbnailLink("http://h/e.jpg");
        for (FeedItem i : Arrays.asList(image, audio, given)) {
            app.syncManager.prepareItem(feed, i);
        }
        assertEquals(Arrays.asList("http://h/a.jpg", "http://h/c.png", "http://h/e.jpg"),
                Arrays.asList(image.getThumbnailLink(), audio.getThumbnailLink(), given.getThumbnailLink()));
        assertEquals(Arrays.asList("http://h/a.mp3", null), Arrays.asList(audio.getMediaUrl(), given.getMediaUrl()));
        assertEquals(feed, audio.getFeed());
    }
}
