/*
 * Holds one node of the forum tree as plain public fields; parentId points at the entry above it.
 */
package app.data.forum;

/** A category or forum of the forum tree. */
public class ForumEntry {
    public String id;
    public String parentId;
    public String name;
    public String description;
    /** A web address the entry opens instead of a forum, or null. */
    public String url;
    public boolean isCategory;
    public boolean isAccessible;
    public boolean unread;
    public boolean subscribed;
}
