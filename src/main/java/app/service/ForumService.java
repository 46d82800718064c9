/*
 * Every public call runs use() first, which switches the single client to the module's endpoint,
 * reads the forum settings when they are unknown and signs in once with the kept credentials;
 * call() then runs the remote method and the private helpers turn the returned structs into
 * ForumEntry, ForumTopic and Conversation objects. Shared state is one client with its current
 * endpoint and icon base, a cookie map keyed by endpoint, and a per-module cache; synchronized
 * methods keep a switch and the call that follows it together. downloadForums writes the forum
 * tree to ForumEntry and ForumSync, and loadForums reads it back into the module.
 */
package app.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.data.forum.ForumEntry;
import app.data.forum.ForumInfo;
import app.data.forum.ForumModule;
import app.data.forum.ForumTopic;
import app.data.forum.UserInfo;
import app.model.forum.Conversation;
import app.model.forum.ConversationList;

/**
 * Client of a forum's XML-RPC endpoint: one remote method per call. Texts travel as UTF-8 base64
 * (byte[]); lists page by start and last index; login keeps the session cookie for later calls to
 * that endpoint. The forum tree is kept in the app's database (ForumEntry, ForumSync).
 */
public class ForumService {

    /**
     * Used where the server reports a failure in its answer instead of by an exception: success
     * false carries the server's message and null data.
     */
    public static class PagedResult<T> {
        public boolean success;
        public String message;
        public T data;

        public PagedResult(boolean success, String message, T data) {
            this.success = success;
            this.message = message;
            this.data = data;
        }
    }

    public static class ActionResult {
        public boolean success;
        public String message;

        public ActionResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Used both ways: bytes() encodes outgoing text and text() decodes incoming byte arrays.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final ApplicationContext appContext;
    /**
     * Filled by getModule and kept while this service lives; its entries are changed in place
     * (forumInfo, userInfo, forums, lastSync), so every caller sees the same object.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /** Session cookie by endpoint. */
    private final Map<String, String> cookies = new HashMap<>();
    /** Endpoints where the kept credentials were tried. */
    private final Set<String> keptLogin = new HashSet<>();
    /**
     * client, sourceUrl and iconUrl are replaced together by configure, so only one endpoint is
     * current at a time.
     */
    private XmlRpcClient client;
    private String sourceUrl;
    private String iconUrl;

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    // ENDPOINT AND SESSION

    public synchronized void configure(String sourceUrl, String iconUrl) {
        try {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(sourceUrl));
            // Timeouts are in milliseconds: 15 s to connect and 30 s for the reply.
            config.setConnectionTimeout(15000);
            config.setReplyTimeout(30000);
            final XmlRpcClient c = new XmlRpcClient();
            c.setConfig(config);
            c.setTransportFactory(new XmlRpcTransportFactory() {
                @Override
                public XmlRpcTransport getTransport() {
                    // The factory makes a new transport for each request, and that transport reads
                    // sourceUrl when it is built, so the cookie used is the one for the endpoint
                    // current at call time.
                    return new CookieTransport(c);
                }
            });
            client = c;
            this.sourceUrl = sourceUrl;
            this.iconUrl = iconUrl;
        } catch (Exception ex) {
            // The fields are assigned only after every step has succeeded, so a bad URL leaves the
            // previous client and endpoint in place.
            throw new IllegalArgumentException(sourceUrl, ex);
        }
    }

    public synchronized boolean isConfigured() {
        return client != null;
    }

    /** A session of the current endpoint exists. */
    public synchronized boolean isLoggedIn() {
        return sourceUrl != null && cookies.containsKey(sourceUrl);
    }

    /** Signs in at the current endpoint; without a user name or password nothing is sent. */
    public synchronized ActionResult login(String userName, String password) throws XmlRpcException {
        // Nothing is sent and the result has success false and a null message.
        if (client == null || userName == null || password == null) {
            return new ActionResult(false, null);
        }
        // The old cookie is removed first, so the login request goes out without a session;
        // whether isLoggedIn holds afterwards depends on the answer setting a cookie, not on its
        // result flag.
        cookies.remove(sourceUrl);
        Map r = (Map) call("login", bytes(userName), bytes(password));
        return new ActionResult(bool(r.get("result")), text(r.get("result_text")));
    }

    /** What the sign-in screen does: signs in at the module's endpoint and loads the user. */
    public synchronized ActionResult signIn(long moduleId, String userName, String password) throws XmlRpcException {
        // use() may already sign in with the kept credentials; login then drops that session and
        // signs in again with the names given here.
        ForumModule module = use(moduleId);
        ActionResult result = login(userName, password);
        // Cleared before the outcome is known, so a failed sign-in leaves no user from an earlier
        // session.
        module.userInfo = null;
        if (result.success) {
            loadUserInfo(moduleId);
        }
        return result;
    }

    public synchronized void loadUserInfo(long moduleId) throws XmlRpcException {
        ForumModule module = use(moduleId);
        // Without a session cookie for the current endpoint nothing is fetched and userInfo keeps
        // its old value.
        if (!isLoggedIn()) {
            return;
        }
        module.userInfo = userInfo((Map) call("get_user_info"));
    }

    /** Reads the forum's settings (get_config) again. */
    public synchronized void loadForumInfo(long moduleId) throws XmlRpcException {
        // Order matters: the settings are cleared first so that the use() that follows sees null
        // and calls get_config again.
        getModule(moduleId).forumInfo = null;
        use(moduleId);
    }

    // MODULES AND THE FORUM TREE

    /** The forum module of that app module (null when there is none), kept for the process. */
    public synchronized ForumModule getModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            Module m = appContext.database.getModule(moduleId);
            if (m == null) {
                return null;
            }
            module = new ForumModule();
            module.moduleId = moduleId;
            module.guid = m.getGuid();
            module.name = m.getName();
            // The forum's settings kept with the stored tree, known before any network call.
            try (Cursor c = db().rawQuery("SELECT GuestSearch, ReadStatus, AccessRestricted FROM ForumSync WHERE ModuleId = ?", new String[] { String.valueOf(moduleId) })) {
                // A NULL GuestSearch, or no row at all, means no settings are stored; forumInfo
                // then stays null and use() fetches it with get_config.
                if (c.moveToFirst() && !c.isNull(0)) {
                    module.forumInfo = new ForumInfo();
                    module.forumInfo.guestSearch = c.getInt(0) == 1;
                    module.forumInfo.readStatus = c.getInt(1) == 1;
                    module.forumInfo.accessRestricted = c.getInt(2) == 1;
                }
            }
            modules.put(moduleId, module);
        }
        // Read again on every lookup, cached modules included, so a changed source setting takes
        // effect on the next call.
        module.sourceUrl = appContext.moduleSettings.getSourceUrl(module);
        return module;
    }

    /** Reads when the module's tree was stored (null: never). */
    public void prepareForums(long moduleId) {
        ForumModule module = getModule(moduleId);
        Cursor c = db().rawQuery("SELECT LastSync FROM ForumSync WHERE ModuleId = ?", new String[] { String.valueOf(moduleId) });
        try {
            // LastSync holds epoch milliseconds; a missing row or a NULL value gives null, which
            // makes loadSubscribedForums download the tree.
            module.lastSync = c.moveToFirst() && !c.isNull(0) ? new Date(c.getLong(0)) : null;
        } finally {
            c.close();
        }
    }

    /** Fetches the forum tree and stores it in place of the module's stored one. */
    public void downloadForums(long moduleId) throws XmlRpcException {
        List<ForumEntry> entries = new ArrayList<>();
        ForumModule module;
        // Only the network part holds the lock; use() guarantees that forumInfo is set, and the
        // ForumSync row below reads it outside the lock.
        synchronized (this) {
            module = use(moduleId);
            flatten((Object[]) call("get_forum"), null, entries);
        }
        SQLiteDatabase db = db();
        Date now = new Date();
        // Deleting and inserting happen in one transaction: if any step throws, endTransaction
        // runs without setTransactionSuccessful, the work is rolled back and the old tree stays.
        db.beginTransaction();
        try {
            db.delete("ForumEntry", "ModuleId = ?", new String[] { String.valueOf(moduleId) });
            for (int i = 0; i < entries.size(); i++) {
                ForumEntry f = entries.get(i);
                ContentValues v = new ContentValues();
                v.put("ModuleId", moduleId);
                v.put("Id", f.id);
                v.put("ParentId", f.parentId);
                v.put("Name", f.name);
                v.put("Description", f.description);
                v.put("Url", f.url);
                v.put("IsCategory", f.isCategory ? 1 : 0);
                v.put("IsAccessible", f.isAccessible ? 1 : 0);
                v.put("Unread", f.unread ? 1 : 0);
                v.put("Subscribed", f.subscribed ? 1 : 0);
                // The position in the flattened list puts parents before their children; with
                // category A holding B, followed by C, the orders are 0, 1, 2, and loadForums
                // sorts by them.
                v.put("SortOrder", i);
                db.insert("ForumEntry", null, v);
            }
            ContentValues sync = new ContentValues();
            sync.put("ModuleId", moduleId);
            sync.put("LastSync", now.getTime());
            sync.put("GuestSearch", module.forumInfo.guestSearch ? 1 : 0);
            sync.put("ReadStatus", module.forumInfo.readStatus ? 1 : 0);
            sync.put("AccessRestricted", module.forumInfo.accessRestricted ? 1 : 0);
            // CONFLICT_REPLACE replaces a conflicting row, so downloading again updates the time
            // and settings instead of failing.
            db.insertWithOnConflict("ForumSync", null, sync, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Set only after the commit, so a failed write leaves the time of the previous download.
        module.lastSync = now;
    }

    /** Fills module.forums from the stored tree, in the forum's order. */
    public void loadForums(long moduleId) {
        ForumModule module = getModule(moduleId);
        List<ForumEntry> forums = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT Id, ParentId, Name, Description, Url, IsCategory, IsAccessible, Unread, Subscribed"
                + " FROM ForumEntry WHERE ModuleId = ? ORDER BY SortOrder", new String[] { String.valueOf(moduleId) });
        try {
            while (c.moveToNext()) {
                ForumEntry f = new ForumEntry();
                f.id = c.getString(0);
                f.parentId = c.getString(1);
                f.name = c.getString(2);
                f.description = c.getString(3);
                f.url = c.getString(4);
                f.isCategory = c.getInt(5) == 1;
                f.isAccessible = c.getInt(6) == 1;
                f.unread = c.getInt(7) == 1;
                f.subscribed = c.getInt(8) == 1;
                forums.add(f);
            }
        } finally {
            c.close();
        }
        // Replaced whole; it is an empty list when nothing is stored for the module.
        module.forums = forums;
    }

    /** Deletes the stored tree and the settings kept with it: the next load downloads them again. */
    public void clearForums(long moduleId) {
        String[] args = { String.valueOf(moduleId) };
        db().delete("ForumEntry", "ModuleId = ?", args);
        db().delete("ForumSync", "ModuleId = ?", args);
        // Only lastSync is reset in memory; module.forums and forumInfo keep their values until
        // they are reloaded or cleared elsewhere.
        getModule(moduleId).lastSync = null;
    }

    /** Topics are not cached: every list is asked of the server. */
    public void clearTopics(long moduleId) {
    }

    public ForumEntry getForum(long moduleId, String forumId) {
        ForumModule module = getModule(moduleId);
        // Loads the stored tree lazily but never downloads it; the scan compares ids as strings
        // and returns null when nothing matches.
        if (module.forums == null) {
            loadForums(moduleId);
        }
        for (ForumEntry f : module.forums) {
            if (f.id.equals(forumId)) {
                return f;
            }
        }
        return null;
    }

    // TOPIC LISTS

    /** One page of a forum's topics; mode "" (normal), "TOP" (pinned) or "ANN" (announcements). */
    public synchronized List<ForumTopic> getTopics(long moduleId, String forumId, int page, int limit, String mode) throws XmlRpcException {
        use(moduleId);
        // Start and last index are both inclusive: page 2 with limit 20 asks for topics 40 to 59.
        return topics(call("get_topic", forumId, page * limit, page * limit + limit - 1, mode));
    }

    public synchronized List<ForumTopic> getSubscribedTopics(long moduleId, int page, int limit) throws XmlRpcException {
        use(moduleId);
        return topics(call("get_subscribed_topic", page * limit, page * limit + limit - 1));
    }

    /** Loads the subscribed forums, the forum tree too when this process has not read it. */
    public void loadSubscribedForums(long moduleId) throws XmlRpcException {
        ForumModule module = getModule(moduleId);
        // The tree is filled first: read the time of the stored copy, download it when there is
        // none, then load it.
        if (module.forums == null || module.forums.isEmpty()) {
            prepareForums(moduleId);
            if (module.lastSync == null) {
                downloadForums(moduleId);
            }
            loadForums(moduleId);
        }
        Map r;
        synchronized (this) {
            use(moduleId);
            // result() turns an answer with result false into an XmlRpcException carrying the
            // server's text.
            r = result((Map) call("get_subscribed_forum"));
        }
        List<ForumEntry> forums = new ArrayList<>();
        // The subscribed list is built from this answer's own structs, not looked up in the stored
        // tree; top-level entries get a null parent unless they carry parent_id.
        flatten((Object[]) r.get("forums"), null, forums);
        module.subscribedForums = forums;
    }

    public List<ForumEntry> getSubscribedForums(long moduleId) {
        return getModule(moduleId).subscribedForums;
    }

    public void resetSubscribed(long moduleId) {
        getModule(moduleId).subscribedForums = null;
    }

    public synchronized List<ForumTopic> getParticipatedTopics(long moduleId, int page, int limit, String userName, String userId) throws XmlRpcException {
        use(moduleId);
        // The empty fourth parameter is always sent as is; a null userId is sent as an empty
        // string.
        return topics(call("get_participated_topic", bytes(userName), page * limit, page * limit + limit - 1, "", userId == null ? "" : userId));
    }

    public synchronized List<ForumTopic> getUnreadTopics(long moduleId, int page, int limit) throws XmlRpcException {
        use(moduleId);
        return topics(call("get_unread_topic", page * limit, page * limit + limit - 1));
    }

    public synchronized List<ForumTopic> getTimelineTopics(long moduleId, int page, int limit) throws XmlRpcException {
        use(moduleId);
        return topics(call("get_latest_topic", page * limit, page * limit + limit - 1));
    }

    public synchronized PagedResult<List<ForumTopic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws XmlRpcException {
        use(moduleId);
        // Unlike the paged lists, a failed answer comes back as a PagedResult with success false
        // instead of being thrown.
        return userTopics(call("get_user_topic", bytes(userName), userId == null ? "" : userId));
    }

    public synchronized PagedResult<List<ForumTopic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws XmlRpcException {
        use(moduleId);
        return userTopics(call("get_user_reply_post", bytes(userName), userId == null ? "" : userId));
    }

    public synchronized List<ForumTopic> searchTopics(long moduleId, int page, int limit, String query) throws XmlRpcException {
        use(moduleId);
        return topics(call("search_topic", bytes(query), page * limit, page * limit + limit - 1));
    }

    // ACTIONS

    public synchronized ActionResult subscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        use(moduleId);
        return action(call("subscribe_topic", topicId));
    }

    public synchronized ActionResult unsubscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        use(moduleId);
        return action(call("unsubscribe_topic", topicId));
    }

    public synchronized ActionResult newTopic(long moduleId, String forumId, String subject, String text) throws XmlRpcException {
        use(moduleId);
        return action(call("new_topic", forumId, bytes(subject), bytes(text)));
    }

    /** recipients: user names, separated by commas. */
    public synchronized ActionResult newConversation(long moduleId, String recipients, String subject, String text) throws XmlRpcException {
        use(moduleId);
        List<Object> names = new ArrayList<>();
        // Names are trimmed and blanks are skipped: "ann, bob,," gives two recipients, ann and
        // bob, each sent as UTF-8 bytes in one array.
        for (String name : recipients.split(",")) {
            if (name.trim().length() > 0) {
                names.add(bytes(name.trim()));
            }
        }
        return action(call("new_conversation", names.toArray(), bytes(subject), bytes(text)));
    }

    public synchronized PagedResult<ConversationList> getConversations(long moduleId, int page, int limit) throws XmlRpcException {
        use(moduleId);
        Map r = (Map) call("get_conversations", page * limit, page * limit + limit - 1);
        // A failure is returned, not thrown, with the server's decoded message.
        if (!bool(r.get("result"))) {
            return new PagedResult<>(false, text(r.get("result_text")), null);
        }
        ConversationList list = new ConversationList();
        list.conversations = new ArrayList<>();
        for (Object o : (Object[]) r.get("list")) {
            Map m = (Map) o;
            Conversation c = new Conversation();
            c.id = str(m.get("conv_id"));
            c.title = text(m.get("conv_subject"));
            c.authorId = str(m.get("msg_author_id"));
            // The XML-RPC library hands dateTime values over as java.util.Date, so the value is
            // cast directly.
            c.date = (Date) m.get("last_conv_time");
            c.participants = new HashMap<>();
            Map people = (Map) m.get("participants");
            // Keys are turned into strings with String.valueOf; user names are kept as the raw
            // values received, and relative icon names are resolved.
            for (Object id : people.keySet()) {
                Map p = (Map) people.get(id);
                HashMap<String, Object> participant = new HashMap<>();
                participant.put("username", p.get("username"));
                participant.put("icon_url", icon(str(p.get("icon_url"))));
                c.participants.put(String.valueOf(id), participant);
            }
            list.conversations.add(c);
        }
        return new PagedResult<>(true, null, list);
    }

    // WEB ADDRESSES

    /** The topic's page on the forum's site. */
    public static String getTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean announcement) {
        // "Hello, World!" gives the slug "hello-world", and the address ends in
        // "forum/5/topic/12-hello-world"; a null title, or one with no letters or digits, adds no
        // suffix.
        String slug = title == null ? "" : title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return siteUrl(module) + "forum/" + forumId + (announcement ? "/announcement/" : "/topic/") + topicId
                + (slug.length() > 0 ? "-" + slug : "");
    }

    public static String getConversationUrl(ForumModule module, String conversationId) {
        return siteUrl(module) + "conversation/" + conversationId;
    }

    /** The endpoint's folder: http://host/forum/xmlrpc gives http://host/forum/. */
    private static String siteUrl(ForumModule module) {
        // Cut after the last '/'; a source URL with no '/' gives an empty string.
        return module.sourceUrl.substring(0, module.sourceUrl.lastIndexOf('/') + 1);
    }

    // HELPERS

    /**
     * Makes the module's endpoint the current one. The first call for a module also reads the
     * forum's settings and, once per endpoint, signs in with the kept credentials.
     */
    private synchronized ForumModule use(long moduleId) throws XmlRpcException {
        ForumModule module = getModule(moduleId);
        if (module.sourceUrl == null) {
            // Unchecked, so it passes through callers that declare only XmlRpcException.
            throw new IllegalStateException("no forum endpoint for module " + moduleId);
        }
        // Switching builds a new client, but cookies are kept per endpoint, so coming back to an
        // endpoint finds its session again.
        if (!module.sourceUrl.equals(sourceUrl)) {
            configure(module.sourceUrl, appContext.moduleSettings.getIconUrl(module));
        }
        if (module.forumInfo == null) {
            // get_config is asked for only when the settings were neither stored in ForumSync nor
            // read before in this process.
            module.forumInfo = forumInfo((Map) call("get_config"));
        }
        String userName = appContext.accountManager.getUserName(module);
        String password = appContext.accountManager.getPassword(module);
        // keptLogin.add is reached only when there is no session and both credentials exist, and
        // it marks the endpoint before the attempt, so a failing sign-in is not retried;
        // exceptions from login propagate out of use().
        if (!isLoggedIn() && userName != null && password != null && keptLogin.add(sourceUrl)
                && login(userName, password).success) {
            module.userInfo = userInfo((Map) call("get_user_info"));
        }
        return module;
    }

    private synchronized Object call(String method, Object... params) throws XmlRpcException {
        // Reached only after use() or login's null check has made sure a client exists.
        return client.execute(method, params);
    }

    private SQLiteDatabase db() {
        return appContext.database.getWritableDatabase();
    }

    /** Entries of a get_forum or get_subscribed_forum answer, children after their parent. */
    private void flatten(Object[] structs, String parentId, List<ForumEntry> out) {
        // A node with no child key yields null here, which ends the recursion.
        if (structs == null) {
            return;
        }
        for (Object o : structs) {
            Map m = (Map) o;
            ForumEntry f = new ForumEntry();
            f.id = str(m.get("forum_id"));
            // An explicit parent_id takes precedence over the nesting the entry was found in.
            f.parentId = m.containsKey("parent_id") ? str(m.get("parent_id")) : parentId;
            f.name = text(m.get("forum_name"));
            f.description = text(m.get("description"));
            f.url = str(m.get("url"));
            f.isCategory = bool(m.get("sub_only"));
            // A missing can_open counts as accessible; only an explicit false closes the forum.
            f.isAccessible = !m.containsKey("can_open") || bool(m.get("can_open"));
            f.unread = bool(m.get("new_post"));
            f.subscribed = bool(m.get("is_subscribed"));
            out.add(f);
            flatten((Object[]) m.get("child"), f.id, out);
        }
    }

    private static ForumInfo forumInfo(Map r) {
        ForumInfo info = new ForumInfo();
        info.guestSearch = bool(r.get("guest_search"));
        info.readStatus = bool(r.get("can_unread"));
        info.accessRestricted = bool(r.get("is_restricted"));
        return info;
    }

    private static UserInfo userInfo(Map r) {
        UserInfo user = new UserInfo();
        user.userId = str(r.get("user_id"));
        user.userName = text(r.get("username"));
        return user;
    }

    /** The answer's topics; an answer with result false throws its message. */
    private List<ForumTopic> topics(Object answer) throws XmlRpcException {
        List<ForumTopic> topics = new ArrayList<>();
        // Throws through result() when the answer's result is false; an answer without that key is
        // read as topics.
        Object[] structs = (Object[]) result((Map) answer).get("topics");
        for (Object o : structs) {
            Map m = (Map) o;
            ForumTopic t = new ForumTopic();
            t.forumId = str(m.get("forum_id"));
            t.topicId = str(m.get("topic_id"));
            t.title = text(m.get("topic_title"));
            t.authorId = str(m.get("topic_author_id"));
            t.authorName = text(m.get("topic_author_name"));
            t.avatarUrl = icon(str(m.get("icon_url")));
            // Missing or non-numeric counts become 0.
            t.replyCount = num(m.get("reply_number"));
            t.viewCount = num(m.get("view_number"));
            t.likeCount = num(m.get("like_count"));
            t.unread = bool(m.get("new_post"));
            t.subscribed = bool(m.get("is_subscribed"));
            t.closed = bool(m.get("is_closed"));
            t.deleted = bool(m.get("is_deleted"));
            t.postTime = (Date) m.get("post_time");
            t.updateTime = (Date) m.get("last_reply_time");
            t.shortContent = text(m.get("short_content"));
            t.canDelete = bool(m.get("can_delete"));
            t.canClose = bool(m.get("can_close"));
            t.canStick = bool(m.get("can_stick"));
            t.canMove = bool(m.get("can_move"));
            t.canApprove = bool(m.get("can_approve"));
            t.canRename = bool(m.get("can_rename"));
            t.approved = bool(m.get("is_approved"));
            topics.add(t);
        }
        return topics;
    }

    private PagedResult<List<ForumTopic>> userTopics(Object answer) throws XmlRpcException {
        Map r = (Map) answer;
        if (!bool(r.get("result"))) {
            return new PagedResult<>(false, text(r.get("result_text")), null);
        }
        // topics() checks the same answer again, which passes here because its result is known to
        // be true.
        return new PagedResult<>(true, null, topics(r));
    }

    private static Map result(Map r) throws XmlRpcException {
        // Only an answer that has a result key whose value is not true fails; answers without the
        // key pass.
        if (r.containsKey("result") && !bool(r.get("result"))) {
            throw new XmlRpcException(text(r.get("result_text")));
        }
        return r;
    }

    private static ActionResult action(Object answer) {
        Map r = (Map) answer;
        return new ActionResult(bool(r.get("result")), text(r.get("result_text")));
    }

    /** A relative icon name is resolved against the module's icon address. */
    private String icon(String url) {
        // Null, empty and absolute values, or having no icon base, leave the value unchanged;
        // otherwise the base and the name are joined as is, with no separator added.
        if (url == null || url.length() == 0 || url.contains("://") || iconUrl == null) {
            return url;
        }
        return iconUrl + url;
    }

    private static byte[] bytes(String s) {
        // A null string is sent as an empty byte array.
        return (s == null ? "" : s).getBytes(UTF8);
    }

    private static String text(Object o) {
        // Byte arrays are decoded as UTF-8, null stays null, and anything else is cast, so a
        // number here would throw ClassCastException.
        return o instanceof byte[] ? new String((byte[]) o, UTF8) : (String) o;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static boolean bool(Object o) {
        // Only Boolean.TRUE counts: null, false and values of other types all give false.
        return Boolean.TRUE.equals(o);
    }

    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    /** HTTP transport that sends the endpoint's session cookie and keeps the one a login sets. */
    private class CookieTransport extends XmlRpcSunHttpTransport {
        /**
         * Captured when the transport is built, which the factory does for each request.
         */
        private final String endpoint = sourceUrl;

        CookieTransport(XmlRpcClient client) {
            super(client);
        }

        @Override
        protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
            super.initHttpHeaders(request);
            String cookie = cookies.get(endpoint);
            if (cookie != null) {
                setRequestHeader("Cookie", cookie);
            }
        }

        @Override
        protected InputStream getInputStream() throws XmlRpcException {
            InputStream in = super.getInputStream();
            String cookie = getURLConnection().getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Keeps only the text before the first ';' (the name=value pair), overwriting any
                // earlier cookie for this endpoint; attributes such as the path or expiry are
                // dropped.
                cookies.put(endpoint, cookie.split(";", 2)[0]);
            }
            return in;
        }
    }
}
