/*
 * Holds feed lookups that the article screens share in memory: the feed list, a map of feeds by
 * id, and the metadata feed of each stored feed. Callers fill these; this class only creates the
 * empty maps. queryFeedItems runs a FeedQuery module's stored query through Database with no id
 * filter.
 */
package com.appyet.context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.Hashtable;
import java.util.List;

/** Feeds the article lists share, and the metadata entry of each stored feed. */
public class FeedCache {
    private final ApplicationContext appContext;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds = new Hashtable<>();

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The articles of a FeedQuery module: its stored query, run as given. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        return appContext.database.getFeedItems(appContext.database.getStoredQuery(module), null, limit, offset);
    }
}
