/*
 * Pairs a fetch outcome with the Feed it concerns; both fields are final and set once by the
 * constructor, so a result never changes after it is built.
 */
package app.feed.fetcher;

import com.appyet.data.Feed;

/**
 * What a fetch of a feed gave: Success with the feed and its items, NoChange when the server
 * answered 304 to the stored validators, or Failed.
 */
public class FetchResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public FetchResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
