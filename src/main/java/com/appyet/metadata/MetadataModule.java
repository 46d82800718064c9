/*
 * One module entry of the metadata; Gson fills the public fields by name, and only some of them
 * apply to each module Type.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    /** Feed, FeedGroup, FeedQuery, Media or Forum. */
    public String Type;
    public String Layout;
    /** For a FeedGroup, the Gson form of FeedGroupData. */
    public String JsonData;
    /** For a Forum: the address of its XML-RPC endpoint and of its icons. */
    public String SourceUrl;
    public String IconUrl;
}
