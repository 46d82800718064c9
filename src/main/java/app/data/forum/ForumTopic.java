/*
 * Holds one topic as a topic list gives it, as plain public fields set by whoever builds it: ids,
 * title, state flags, counts, author, times, excerpt and action flags. ForumItem repeats these
 * fields for its Topic rows.
 */
package app.data.forum;

import java.util.Date;

/** A topic as a topic list gives it. */
public class ForumTopic {
    public String forumId;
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
