package app.core.enums;

/** Which topic list a ForumTopicFragment shows. */
public enum BrowseMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }
