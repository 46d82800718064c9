package app.feed.core.types;

/** Screens reported to analytics. */
public enum ScreenName { FeedArticleView }
