/*
 * Runs each sync request on a cached thread pool. syncModule and syncAll differ only in the
 * FeedSource that lists the feeds, and that source is read on the worker thread. syncingCount
 * rises before the task is queued and falls in finally, so getSyncingCount includes queued syncs
 * and drops back even after an error. For each feed, syncFeed tries fetchers until one succeeds or
 * reports no change; prepareItem then fills derived fields, and saveItems inserts the items, with
 * duplicates skipped by Database.insertFeedItem.
 */
package com.appyet.context;

import android.content.Intent;
import android.text.TextUtils;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.feed.fetcher.AtomFetcher;
import app.feed.fetcher.FeedFetcher;
import app.feed.fetcher.FetchResult;
import app.feed.fetcher.RdfFetcher;
import app.feed.fetcher.RssFetcher;
import app.util.ErrorLogger;

/**
 * Syncs feeds in the background: each feed is fetched (by its stored type, or trying RSS, Atom,
 * then RDF), its new state stored and its new items added. A sync that was asked to notify ends
 * with the sync broadcast (appContext.syncAction).
 */
public class SyncManager {
    /**
     * Captures the src value of the first img tag, quoted with either quote character; group 1 is
     * the URL. Example: <img class="a" src='x.jpg'> yields x.jpg.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext appContext;
    /**
     * Each concurrent sync gets its own thread, so several syncs, even of the same module, can run
     * at once.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger syncingCount = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Syncs now running. */
    public int getSyncingCount() {
        return syncingCount.get();
    }

    /** Syncs the active feeds of one module. */
    public void syncModule(final Long moduleId, boolean notify) {
        start(new FeedSource() {
            @Override
            public List<Feed> getFeeds() {
                return appContext.database.getFeedsByModule(moduleId);
            }
        }, notify);
    }

    /** Syncs the active feeds of every active module. */
    public void syncAll(boolean notify) {
        start(new FeedSource() {
            @Override
            public List<Feed> getFeeds() {
                List<Feed> feeds = new ArrayList<>();
                for (Module module : appContext.database.getModules()) {
                    feeds.addAll(appContext.database.getFeedsByModule(module.getModuleId()));
                }
                return feeds;
            }
        }, notify);
    }

    private interface FeedSource {
        List<Feed> getFeeds();
    }

    private void start(final FeedSource source, final boolean notify) {
        // Incremented on the caller's thread before queuing, so a count read right after the call
        // already includes this sync.
        syncingCount.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Feed feed : source.getFeeds()) {
                        syncFeed(feed);
                    }
                } catch (Exception ex) {
                    // An exception from listing or syncing any feed is logged and ends this pass;
                    // the feeds after it wait for the next sync.
                    ErrorLogger.log(ex);
                } finally {
                    syncingCount.decrementAndGet();
                    // The broadcast is sent even after an error, so listeners always learn that
                    // the sync ended; setPackage keeps it inside this app.
                    if (notify) {
                        appContext.sendBroadcast(new Intent(appContext.syncAction).setPackage(appContext.getPackageName()));
                    }
                }
            }
        });
    }

    /** On Success stores the feed's new state and its new items; otherwise leaves both alone. */
    private void syncFeed(Feed feed) {
        // A feed with a stored type is fetched only with that type; an untyped feed tries every
        // enum value in declaration order.
        Feed.FeedTypeEnum[] types = feed.getFeedType() != null ? new Feed.FeedTypeEnum[]{feed.getFeedType()} : Feed.FeedTypeEnum.values();
        for (Feed.FeedTypeEnum type : types) {
            FetchResult result = fetcher(type).fetch(feed);
            if (result.getStatus() == FetchResult.Status.Success) {
                Feed fetched = result.getFeed();
                // The type that worked is stored with the feed, so later syncs skip the other
                // fetchers.
                fetched.setFeedType(type);
                appContext.database.updateFeed(fetched);
                for (FeedItem item : fetched.getFeedItems()) {
                    prepareItem(fetched, item);
                }
                saveItems(fetched.getFeedItems(), true);
                return;
            }
            // NoChange stops trying other types. Any other status falls through to the next type,
            // and after the last type the feed is left as stored.
            if (result.getStatus() == FetchResult.Status.NoChange) {
                return;
            }
        }
    }

    private FeedFetcher fetcher(Feed.FeedTypeEnum type) {
        switch (type) {
            case ATOM:
                return new AtomFetcher(appContext);
            case RDF:
                return new RdfFetcher(appContext);
            // Any type other than ATOM and RDF uses the RSS fetcher.
            default:
                return new RssFetcher(appContext);
        }
    }

    /**
     * Fills an item's derived fields: its feed, the media URL from the enclosure, and when none
     * was given the thumbnail from an image enclosure or the description's first image.
     */
    public void prepareItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        // A media URL already set by the fetcher is kept; otherwise the enclosure link, which may
        // be null, is used.
        if (item.getMediaUrl() == null) {
            item.setMediaUrl(item.getEnclosureLink());
        }
        if (TextUtils.isEmpty(item.getThumbnailLink())) {
            // An image enclosure takes priority over scanning the description. Example: an
            // enclosure a.mp3 of type audio/mpeg is skipped, and the first img src in the
            // description is used instead.
            if (item.getEnclosureLink() != null && item.getEnclosureType() != null && item.getEnclosureType().startsWith("image/")) {
                item.setThumbnailLink(item.getEnclosureLink());
            } else if (item.getDescription() != null) {
                Matcher m = IMG_SRC.matcher(item.getDescription());
                if (m.find()) {
                    item.setThumbnailLink(m.group(1));
                }
            }
        }
    }

    /**
     * With store set, adds each item unless its feed already holds it (by guid or link); without,
     * writes nothing, so preview items stay out of the stored articles.
     */
    public synchronized void saveItems(List<FeedItem> items, boolean store) {
        if (!store || items == null) {
            return;
        }
        for (FeedItem item : items) {
            if (item != null) {
                // insertFeedItem returns -1 for an item already stored; that result is not used
                // here.
                appContext.database.insertFeedItem(item);
            }
        }
    }
}
