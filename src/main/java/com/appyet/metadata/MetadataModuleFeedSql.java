/*
 * A stored query of a FeedQuery module, linked to it by ModuleId.
 */
package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long Id;
    public long ModuleId;
    /** A WHERE condition over the FeedItem table, run as given. */
    public String Query;
}
