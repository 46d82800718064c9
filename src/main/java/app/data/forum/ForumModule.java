/*
 * Collects what one forum module needs: its id and name, the forum tree, the forum's settings and
 * the signed-in user. The query methods read those settings null-safely, so each gives false until
 * forumInfo is set.
 */
package app.data.forum;

import java.util.Date;
import java.util.List;

/** A forum module of the app: its forum tree, the forum's settings and the signed-in user. */
public class ForumModule {
    public long moduleId;
    public String guid;
    public String name;
    /** The forum's XML-RPC endpoint, from the module's metadata; web addresses derive from it. */
    public String sourceUrl;
    /** The forum tree as stored in the database; null until loaded. */
    public List<ForumEntry> forums;
    /** When the tree was downloaded; null until it was. */
    public Date lastSync;
    public ForumInfo forumInfo;
    public UserInfo userInfo;
    /** The signed-in user's subscribed forums; null until loaded. */
    public List<ForumEntry> subscribedForums;

    /**
     * A non-null userInfo is what counts as being signed in.
     */
    public boolean isSignedIn() {
        return userInfo != null;
    }

    public boolean canSearch() {
        return forumInfo != null && forumInfo.guestSearch;
    }

    public boolean hasReadStatus() {
        return forumInfo != null && forumInfo.readStatus;
    }

    public boolean isAccessRestricted() {
        return forumInfo != null && forumInfo.accessRestricted;
    }
}
