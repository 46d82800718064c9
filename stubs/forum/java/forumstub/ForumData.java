// Stand-in for the forum's server: the forum data (read from the seed file) and the work of each
// XML-RPC method on it. Texts travel as UTF-8 base64 (byte[]), lists page by start and last index.
package forumstub;

import com.google.gson.GsonBuilder;

import org.apache.xmlrpc.XmlRpcException;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ForumData {
    /** One request: the session id its cookie named, and the one a login sets. */
    public static class Call {
        final String sessionId;
        String setCookie;

        Call(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    static class Config {
        boolean guest_search;
        boolean can_unread;
        boolean is_restricted;
    }

    static class User {
        String id;
        String name;
        String password;
        String avatar = "";
        List<String> subscribedTopics = new ArrayList<>();
        List<String> subscribedForums = new ArrayList<>();
        List<String> readTopics = new ArrayList<>();
    }

    static class Forum {
        String id;
        String parent;
        String name;
        String description = "";
        String url = "";
        boolean category;
        /** User names that may open it; empty: everyone. */
        List<String> members = new ArrayList<>();
    }

    static class Topic {
        String id;
        String forum;
        String title;
        String text;
        String author;
        /** "" normal, "TOP" pinned, "ANN" announcement. */
        String mode = "";
        boolean closed;
        int views;
        int likes;
        Date time;
    }

    static class Post {
        String topic;
        String author;
        String text;
        Date time;
    }

    static class Message {
        String author;
        String text;
        Date time;
    }

    static class Conversation {
        String id;
        String title;
        List<String> participants = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    Config config = new Config();
    List<User> users = new ArrayList<>();
    List<Forum> forums = new ArrayList<>();
    List<Topic> topics = new ArrayList<>();
    List<Post> posts = new ArrayList<>();
    List<Conversation> conversations = new ArrayList<>();
    private final transient Map<String, String> sessions = new HashMap<>();
    /**
     * New topics and conversations get ids counting up from 1000 and stay only in memory. Nothing
     * is written back to the seed file, so a restart returns to the seeded forum, unlike a real
     * forum server, which keeps new posts.
     */
    private transient int nextId = 1000;

    public static ForumData load(String seedFile) throws Exception {
        try (Reader r = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(r, ForumData.class);
        }
    }

    public synchronized Object execute(String method, Object[] p, Call call) throws XmlRpcException {
        User me = call.sessionId == null ? null : user(sessions.get(call.sessionId), null);
        switch (method) {
            case "login": {
                User u = user(null, str(p[0]));
                if (u == null) {
                    return fail("There is no member named '" + str(p[0]) + "'.");
                }
                if (!u.password.equals(str(p[1]))) {
                    return fail("The password for '" + u.name + "' is not correct.");
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, u.id);
                call.setCookie = "fsid=" + session;
                return map("result", true, "user_id", u.id, "username", b(u.name), "icon_url", u.avatar);
            }
            case "get_config":
                return map("guest_search", config.guest_search, "can_unread", config.can_unread, "is_restricted", config.is_restricted);
            case "get_forum":
                return forumTree("0", me);
            case "get_user_info": {
                User u = p.length >= 2 ? user(str(p[1]), str(p[0])) : me;
                if (u == null) {
                    return fail("No such member.");
                }
                return map("result", true, "user_id", u.id, "username", b(u.name), "icon_url", u.avatar);
            }
            case "get_topic": {
                Forum f = forum(str(p[0]));
                if (f == null || f.category || !canOpen(f, me)) {
                    return fail("You may not open this forum.");
                }
                List<Topic> list = new ArrayList<>();
                for (Topic t : topics) {
                    if (t.forum.equals(f.id) && t.mode.equals(str(p[3]))) {
                        list.add(t);
                    }
                }
                return page(list, num(p[1]), num(p[2]), me);
            }
            case "get_latest_topic":
                return page(visible(me), num(p[0]), num(p[1]), me);
            case "search_topic": {
                String q = str(p[0]).trim().toLowerCase();
                if (q.isEmpty()) {
                    return fail("Enter a word to search for.");
                }
                List<Topic> list = new ArrayList<>();
                for (Topic t : visible(me)) {
                    boolean hit = t.title.toLowerCase().contains(q) || t.text.toLowerCase().contains(q);
                    for (Post post : posts) {
                        hit |= post.topic.equals(t.id) && post.text.toLowerCase().contains(q);
                    }
                    if (hit) {
                        list.add(t);
                    }
                }
                return page(list, num(p[1]), num(p[2]), me);
            }
            case "get_participated_topic":
            case "get_user_topic":
            case "get_user_reply_post": {
                boolean participated = method.equals("get_participated_topic");
                User u = participated ? user(str(p[4]), str(p[0])) : user(str(p[1]), str(p[0]));
                if (u == null) {
                    return fail("No such member.");
                }
                List<Topic> list = new ArrayList<>();
                for (Topic t : visible(me)) {
                    boolean started = t.author.equals(u.id);
                    boolean replied = false;
                    for (Post post : posts) {
                        replied |= post.topic.equals(t.id) && post.author.equals(u.id);
                    }
                    if (method.equals("get_user_topic") ? started : method.equals("get_user_reply_post") ? replied : started || replied) {
                        list.add(t);
                    }
                }
                return participated ? page(list, num(p[1]), num(p[2]), me) : page(list, 0, 49, me);
            }
            default:
                break;
        }
        // Everything below needs a signed-in member.
        if (me == null) {
            if (!method.matches("get_subscribed_topic|get_subscribed_forum|get_unread_topic|subscribe_topic|unsubscribe_topic"
                    + "|new_topic|get_conversations|new_conversation|logout_user")) {
                throw new XmlRpcException("No such method: " + method);
            }
            return fail("Please sign in first.");
        }
        switch (method) {
            case "logout_user":
                sessions.remove(call.sessionId);
                return map("result", true);
            case "get_subscribed_topic": {
                List<Topic> list = new ArrayList<>();
                for (Topic t : visible(me)) {
                    if (me.subscribedTopics.contains(t.id)) {
                        list.add(t);
                    }
                }
                return page(list, num(p[0]), num(p[1]), me);
            }
            case "get_unread_topic": {
                List<Topic> list = new ArrayList<>();
                for (Topic t : visible(me)) {
                    if (!me.readTopics.contains(t.id)) {
                        list.add(t);
                    }
                }
                return page(list, num(p[0]), num(p[1]), me);
            }
            case "get_subscribed_forum": {
                List<Object> list = new ArrayList<>();
                for (Forum f : forums) {
                    if (me.subscribedForums.contains(f.id) && canOpen(f, me)) {
                        list.add(forumStruct(f, me));
                    }
                }
                return map("total_forums_num", list.size(), "forums", list.toArray());
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                Topic t = topic(str(p[0]));
                if (t == null || !canOpen(forum(t.forum), me)) {
                    return fail("No such topic.");
                }
                boolean subscribed = me.subscribedTopics.contains(t.id);
                if (method.equals("subscribe_topic") == subscribed) {
                    return fail(subscribed ? "You are already subscribed to this topic." : "You are not subscribed to this topic.");
                }
                if (subscribed) {
                    me.subscribedTopics.remove(t.id);
                } else {
                    me.subscribedTopics.add(t.id);
                }
                return map("result", true);
            }
            case "new_topic": {
                Forum f = forum(str(p[0]));
                if (f == null || f.category || !canOpen(f, me)) {
                    return fail("You may not post in this forum.");
                }
                if (str(p[1]).trim().isEmpty()) {
                    return fail("The subject is empty.");
                }
                Topic t = new Topic();
                t.id = String.valueOf(nextId++);
                t.forum = f.id;
                t.title = str(p[1]).trim();
                t.text = str(p[2]);
                t.author = me.id;
                t.time = new Date();
                topics.add(t);
                me.readTopics.add(t.id);
                return map("result", true, "topic_id", t.id);
            }
            case "get_conversations": {
                List<Conversation> mine = new ArrayList<>();
                for (Conversation c : conversations) {
                    if (c.participants.contains(me.id)) {
                        mine.add(c);
                    }
                }
                Collections.sort(mine, new Comparator<Conversation>() {
                    @Override
                    public int compare(Conversation a, Conversation b) {
                        return last(b).time.compareTo(last(a).time);
                    }
                });
                List<Object> list = new ArrayList<>();
                for (int i = Math.max(0, num(p[0])); i <= num(p[1]) && i < mine.size(); i++) {
                    Conversation c = mine.get(i);
                    Map<String, Object> people = new HashMap<>();
                    for (String id : c.participants) {
                        User u = user(id, null);
                        people.put(id, map("username", b(u.name), "icon_url", u.avatar));
                    }
                    list.add(map("conv_id", c.id, "conv_subject", b(c.title), "msg_author_id", c.messages.get(0).author,
                            "last_conv_time", last(c).time, "participants", people, "short_content", b(shorten(last(c).text))));
                }
                return map("result", true, "conversation_count", mine.size(), "list", list.toArray());
            }
            case "new_conversation": {
                Conversation c = new Conversation();
                c.participants.add(me.id);
                for (Object name : (Object[]) p[0]) {
                    User u = user(null, str(name));
                    if (u == null) {
                        return fail("There is no member named '" + str(name) + "'.");
                    }
                    if (!c.participants.contains(u.id)) {
                        c.participants.add(u.id);
                    }
                }
                if (c.participants.size() < 2) {
                    return fail("Name a member to write to.");
                }
                if (str(p[1]).trim().isEmpty()) {
                    return fail("The subject is empty.");
                }
                c.id = String.valueOf(nextId++);
                c.title = str(p[1]).trim();
                Message m = new Message();
                m.author = me.id;
                m.text = str(p[2]);
                m.time = new Date();
                c.messages.add(m);
                conversations.add(c);
                return map("result", true, "conv_id", c.id);
            }
            default:
                // Any method not handled above, such as reading a topic's posts or replying, ends
                // in an XML-RPC fault here, whereas a real forum server answers them.
                throw new XmlRpcException("No such method: " + method);
        }
    }

    private Object[] forumTree(String parentId, User me) {
        List<Object> list = new ArrayList<>();
        for (Forum f : forums) {
            if (f.parent.equals(parentId)) {
                Map<String, Object> s = forumStruct(f, me);
                Object[] children = forumTree(f.id, me);
                if (children.length > 0) {
                    s.put("child", children);
                }
                list.add(s);
            }
        }
        return list.toArray();
    }

    private Map<String, Object> forumStruct(Forum f, User me) {
        boolean unread = false;
        for (Topic t : topics) {
            unread |= me != null && t.forum.equals(f.id) && !me.readTopics.contains(t.id);
        }
        return map("forum_id", f.id, "parent_id", f.parent, "forum_name", b(f.name), "description", b(f.description),
                "url", f.url, "sub_only", f.category, "can_open", canOpen(f, me), "new_post", unread,
                "is_subscribed", me != null && me.subscribedForums.contains(f.id));
    }

    /** The topics from start to last (indexes, inclusive), latest activity first. */
    private Map<String, Object> page(List<Topic> list, int start, int last, User me) {
        List<Topic> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new Comparator<Topic>() {
            @Override
            public int compare(Topic a, Topic b) {
                return activity(b).compareTo(activity(a));
            }
        });
        List<Object> structs = new ArrayList<>();
        for (int i = Math.max(0, start); i <= last && i < sorted.size(); i++) {
            structs.add(topicStruct(sorted.get(i), me));
        }
        return map("result", true, "total_topic_num", sorted.size(), "topics", structs.toArray());
    }

    private Map<String, Object> topicStruct(Topic t, User me) {
        User author = user(t.author, null);
        int replies = 0;
        for (Post post : posts) {
            replies += post.topic.equals(t.id) ? 1 : 0;
        }
        boolean mine = me != null && me.id.equals(t.author);
        return map("forum_id", t.forum, "forum_name", b(forum(t.forum).name), "topic_id", t.id, "topic_title", b(t.title),
                "topic_author_id", t.author, "topic_author_name", b(author.name), "icon_url", author.avatar,
                "reply_number", replies, "view_number", t.views, "like_count", t.likes,
                "new_post", me != null && !me.readTopics.contains(t.id),
                "is_subscribed", me != null && me.subscribedTopics.contains(t.id), "is_closed", t.closed,
                "post_time", t.time, "last_reply_time", activity(t), "short_content", b(shorten(t.text)),
                "can_delete", mine, "can_close", mine, "can_rename", mine, "is_approved", true);
    }

    private List<Topic> visible(User me) {
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics) {
            if (canOpen(forum(t.forum), me)) {
                list.add(t);
            }
        }
        return list;
    }

    private Date activity(Topic t) {
        Date latest = t.time;
        for (Post post : posts) {
            if (post.topic.equals(t.id) && post.time.after(latest)) {
                latest = post.time;
            }
        }
        return latest;
    }

    private static Message last(Conversation c) {
        return c.messages.get(c.messages.size() - 1);
    }

    private static boolean canOpen(Forum f, User me) {
        return f.members.isEmpty() || me != null && f.members.contains(me.name);
    }

    private User user(String id, String name) {
        for (User u : users) {
            if (id != null && !id.isEmpty() && u.id.equals(id) || name != null && u.name.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    private Forum forum(String id) {
        for (Forum f : forums) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }

    private Topic topic(String id) {
        for (Topic t : topics) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private static String shorten(String text) {
        return text.length() > 100 ? text.substring(0, 100) : text;
    }

    private static Map<String, Object> fail(String message) {
        return map("result", false, "result_text", b(message));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String str(Object o) {
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : String.valueOf(o);
    }

    private static int num(Object o) {
        return ((Number) o).intValue();
    }
}
