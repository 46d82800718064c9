/*
 * Holds one field, a list of feed Guids, with no logic.
 */
package app.feed.model;

import java.util.List;

/** The JsonData of a FeedGroup module: the Guids of the feeds it groups. */
public class FeedGroupData {
    public List<String> feeds;
}
