/*
 * Plain data for one conversation as getConversations fills it: the title is already decoded text,
 * while participant user names stay raw bytes.
 */
package app.model.forum;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** A private conversation of the signed-in user. */
public class Conversation {
    public String id;
    public String title;
    /** The user who started it. */
    public String authorId;
    /** Time of its last message. */
    public Date date;
    /** User id to a map with "username" (UTF-8 bytes) and "icon_url". */
    public Map<String, HashMap<String, Object>> participants;
}
