/*
 * Holds one row of a topic list as plain public fields, with type telling which kind of row it is.
 * The topic fields match those of ForumTopic one for one, so a topic can be copied field by field
 * into a row.
 */
package app.data.forum;

import java.util.Date;

/** A row of a topic list: a forum (subscribed forums) or a topic. */
public class ForumItem {
    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumId;
    public String forumName;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public int replyCount;
    public boolean unread;
    public int viewCount;
    public String authorDisplayName;
    public String authorName;
    public String authorId;
    public int likeCount;
    public Date updateTime;
    public Date postTime;
    public String shortContent;
    public String avatarUrl;
    public boolean subscribed;
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean approved;
}
