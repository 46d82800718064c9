package app.feed.core.types;

/** Where an article list takes its rows from. */
public enum ListSource { Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All }
