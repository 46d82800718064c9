/*
 * Holds one feed's stored columns plus, during a fetch, the parsed items, and has no logic of its
 * own, so every rule about these values lives with the code that sets them. ModuleId ties the feed
 * to a Module row, FeedType records which of three syndication formats was read, and IsActive
 * starts true, so a newly built feed counts as active until it is set otherwise.
 */
package com.appyet.data;

import java.util.List;

/**
 * A subscribed feed of a module; during a fetch it also carries the items read from its link.
 */
public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long FeedId;
    private Long ModuleId;
    private String Guid;
    private String Title;
    private String Link;
    private String ImageLink;
    private FeedTypeEnum FeedType;
    /**
     * LastModified and ETag are kept exactly as the strings given, with no parsing here, so any
     * check on their format belongs to whoever writes or reads them.
     */
    private String LastModified;
    private String ETag;
    private boolean IsActive = true;
    /**
     * Null until setFeedItems is called, so callers must check it before iterating.
     */
    private List<FeedItem> FeedItems;

    public Long getFeedId() { return FeedId; }
    public void setFeedId(Long feedId) { FeedId = feedId; }
    public Long getModuleId() { return ModuleId; }
    public void setModuleId(Long moduleId) { ModuleId = moduleId; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public String getImageLink() { return ImageLink; }
    public void setImageLink(String imageLink) { ImageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return FeedType; }
    public void setFeedType(FeedTypeEnum feedType) { FeedType = feedType; }
    public String getLastModified() { return LastModified; }
    public void setLastModified(String lastModified) { LastModified = lastModified; }
    public String getETag() { return ETag; }
    public void setETag(String eTag) { ETag = eTag; }
    public boolean getIsActive() { return IsActive; }
    public void setIsActive(boolean isActive) { IsActive = isActive; }
    public List<FeedItem> getFeedItems() { return FeedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { FeedItems = feedItems; }
}
