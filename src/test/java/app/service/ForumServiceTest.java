/*
 * Exercises ForumService directly, with no screens, against a forum server started on loopback for
 * each test and seeded from the same JSON file. setUp points every Forum-type metadata module at
 * it and uses the application's shared service. A sign-in made through that service therefore
 * carries into its later calls. The tests cover refused and accepted sign-in, paging, topic modes,
 * subscriptions and the stored forum tree.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.data.forum.ForumEntry;
import app.data.forum.ForumModule;
import app.data.forum.ForumTopic;
import forumstub.ForumStandIn;

/** ForumService against the forum stand-in on loopback, as the metadata's forum module. */
@RunWith(RobolectricTestRunner.class)
public class ForumServiceTest {
    private static final long FORUM = 6;
    private ForumStandIn standIn;
    private ApplicationContext app;
    private ForumService service;

    @Before
    public void setUp() throws Exception {
        standIn = new ForumStandIn(0, "stubs/forum/seed.json");
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        for (MetadataModule m : app.metadata.MetadataModules) {
            if ("Forum".equals(m.Type)) {
                m.SourceUrl = "http://127.0.0.1:" + standIn.getPort() + "/xmlrpc";
            }
        }
        service = app.forumService;
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Topic ids in list order, compared as a string.
     */
    private static List<String> ids(List<ForumTopic> topics) {
        List<String> ids = new ArrayList<>();
        for (ForumTopic t : topics) {
            ids.add(t.topicId);
        }
        return ids;
    }

    @Test
    public void wrongPasswordFailsWithTheServersMessageAndTheRightOneKeepsTheSession() throws Exception {
        ForumService.ActionResult wrong = service.signIn(FORUM, "alice", "nope");
        assertFalse(wrong.success);
        assertEquals("The password for 'alice' is not correct.", wrong.message);
        assertFalse(service.isLoggedIn());
        assertFalse(service.getModule(FORUM).isSignedIn());
        // A guest call must throw with the server's fault text; reaching the inner throw means it
        // did not.
        try {
            service.getUnreadTopics(FORUM, 0, 20);
            throw new AssertionError("a guest got the unread list");
        } catch (org.apache.xmlrpc.XmlRpcException ex) {
            assertEquals("Please sign in first.", ex.getMessage());
        }

        assertTrue(service.signIn(FORUM, "alice", "alice-pass").success);
        assertEquals("alice", service.getModule(FORUM).userInfo.userName);
        // The session cookie makes the next calls alice's: her unread topics.
        assertEquals("[401, 107, 105, 104, 301, 201]", ids(service.getUnreadTopics(FORUM, 0, 20)).toString());
    }

    @Test
    public void pagesByStartAndLastIndex() throws Exception {
        // Help Desk's normal topics, latest activity first: 108, 107, 106, 105, 104.
        assertEquals("[108, 107, 106]", ids(service.getTopics(FORUM, "6", 0, 3, "")).toString());
        // Page 1 with three per page starts at the fourth topic; page 2 would start at the
        // seventh, past the five, so it comes back empty.
        assertEquals("[105, 104]", ids(service.getTopics(FORUM, "6", 1, 3, "")).toString());
        assertTrue(service.getTopics(FORUM, "6", 2, 3, "").isEmpty());
    }

    @Test
    public void pinnedAndAnnouncementModesListOnlyTheirTopics() throws Exception {
        // Mode "TOP" lists only pinned topics and "ANN" only announcements; the first pinned topic
        // is flagged closed.
        assertEquals("[102, 101]", ids(service.getTopics(FORUM, "6", 0, 20, "TOP")).toString());
        List<ForumTopic> announcements = service.getTopics(FORUM, "6", 0, 20, "ANN");
        assertEquals("[103]", ids(announcements).toString());
        assertEquals("Forum upgrade this weekend", announcements.get(0).title);
        assertTrue(service.getTopics(FORUM, "6", 0, 20, "TOP").get(0).closed);
    }

    @Test
    public void subscribingPutsTheTopicOnTheSubscribedList() throws Exception {
        assertTrue(service.signIn(FORUM, "bob", "bob-pass").success);
        assertEquals("[101, 201]", ids(service.getSubscribedTopics(FORUM, 0, 20)).toString());

        assertTrue(service.subscribeTopic(FORUM, "105").success);
        assertEquals("[105, 101, 201]", ids(service.getSubscribedTopics(FORUM, 0, 20)).toString());
        // A second subscribe fails with the server's message, and the list stays as it was.
        ForumService.ActionResult again = service.subscribeTopic(FORUM, "105");
        assertFalse(again.success);
        assertEquals("You are already subscribed to this topic.", again.message);

        assertTrue(service.unsubscribeTopic(FORUM, "201").success);
        assertEquals("[105, 101]", ids(service.getSubscribedTopics(FORUM, 0, 20)).toString());
    }

    @Test
    public void theForumTreeIsStoredAndReloadedWithoutADownload() throws Exception {
        // Before any download nothing is stored, so prepareForums leaves lastSync null.
        service.prepareForums(FORUM);
        assertNull(service.getModule(FORUM).lastSync);
        service.downloadForums(FORUM);
        service.loadForums(FORUM);
        assertEquals(8, service.getModule(FORUM).forums.size());

        // A second start: a new service, and the server is gone.
        standIn.stop();
        // A new service over the same database finds the stored tree: lastSync is set, and
        // loadForums fills all 8 entries with their parent, category, access and address fields
        // without the server.
        ForumService second = new ForumService(app);
        second.prepareForums(FORUM);
        ForumModule module = second.getModule(FORUM);
        assertNotNull(module.lastSync);
        second.loadForums(FORUM);
        assertEquals(8, module.forums.size());
        ForumEntry offTopic = second.getForum(FORUM, "4");
        assertEquals("Off Topic", offTopic.name);
        assertEquals("3", offTopic.parentId);
        assertTrue(second.getForum(FORUM, "5").isCategory);
        assertFalse(second.getForum(FORUM, "7").isAccessible);
        assertEquals("http://127.0.0.1:8090/wiki", second.getForum(FORUM, "8").url);

        // Refresh clears it: the next load downloads again.
        second.clearForums(FORUM);
        // After clearForums, prepareForums sets lastSync back to null, and loadForums with the
        // server stopped leaves the list empty.
        second.prepareForums(FORUM);
        assertNull(module.lastSync);
        second.loadForums(FORUM);
        assertTrue(module.forums.isEmpty());
    }
}
