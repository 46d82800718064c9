/*
 * A row of an article list: the stored article with its enclosure (media link, type, length,
 * duration, played position) and flags, plus public fields that are updated in place. compare and
 * applyChange work as a pair: compare finds a stored item that differs from the one on screen, and
 * applyChange brings the shown copy up to date without replacing it. Only displayed fields take
 * part, so a change to the description, author or enclosure link never counts as a difference.
 */
package com.appyet.data;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

import java.util.Date;

/**
 * An article of a feed. The public fields are the row's transient state: the download's state and
 * percentage from the download tracker (-1 when none), and whether it is the item playing.
 */
public class FeedItem {
    public enum FlagEnum { None }

    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    private Long FeedItemId;
    private Feed Feed;
    private String Guid;
    private String Title;
    private String Link;
    private String Description;
    private Date PubDate;
    private String Author;
    private String ThumbnailLink;
    private String EnclosureLink;
    private String EnclosureType;
    private Long EnclosureLength;
    /**
     * Duration and current position are boxed, so null means unknown and differs from zero;
     * compare keeps that difference.
     */
    private Integer EnclosureDuration;
    private Integer EnclosureCurrentPosition;
    private String MediaUrl;
    private boolean IsRead;
    private boolean IsStar;
    private boolean IsDeleted;
    /**
     * Flag starts at None, the enum's only value.
     */
    private FlagEnum Flag = FlagEnum.None;

    /**
     * True when every field a row shows is equal: title, date, thumbnail, read, star, played
     * position, and whether the row shows the item now playing.
     */
    public boolean compare(FeedItem shown, ApplicationContext appContext) {
        // Each term is null-safe on this item's side: TextUtils.equals and the ternaries treat two
        // nulls as equal, so a title, date or position missing on both sides still matches. The
        // last term checks the shown row's isPlaying against whether this item's id equals the
        // context's playingItemId, and a null id counts as not playing. Example: with
        // playingItemId 7, item 7 and shown.isPlaying false gives false, so the row counts as
        // changed. shown itself must not be null.
        return TextUtils.equals(Title, shown.Title)
                && (PubDate == null ? shown.PubDate == null : PubDate.equals(shown.PubDate))
                && TextUtils.equals(ThumbnailLink, shown.ThumbnailLink)
                && IsRead == shown.IsRead && IsStar == shown.IsStar
                && (EnclosureCurrentPosition == null ? shown.EnclosureCurrentPosition == null : EnclosureCurrentPosition.equals(shown.EnclosureCurrentPosition))
                && shown.isPlaying == (FeedItemId != null && FeedItemId.equals(appContext.playingItemId));
    }

    /**
     * Copies the fields compare looks at from the stored item onto this shown one.
     */
    public void applyChange(FeedItem stored) {
        // isPlaying is not copied, so compare still returns false until the shown item's isPlaying
        // is set to match the playing id. The fields are copied as references, so both items share
        // the same mutable Date.
        Title = stored.Title;
        PubDate = stored.PubDate;
        ThumbnailLink = stored.ThumbnailLink;
        IsRead = stored.IsRead;
        IsStar = stored.IsStar;
        EnclosureCurrentPosition = stored.EnclosureCurrentPosition;
    }

    public Long getFeedItemId() { return FeedItemId; }
    public void setFeedItemId(Long feedItemId) { FeedItemId = feedItemId; }
    public Feed getFeed() { return Feed; }
    public void setFeed(Feed feed) { Feed = feed; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public String getDescription() { return Description; }
    public void setDescription(String description) { Description = description; }
    public Date getPubDate() { return PubDate; }
    public void setPubDate(Date pubDate) { PubDate = pubDate; }
    public String getAuthor() { return Author; }
    public void setAuthor(String author) { Author = author; }
    public String getThumbnailLink() { return ThumbnailLink; }
    public void setThumbnailLink(String thumbnailLink) { ThumbnailLink = thumbnailLink; }
    public String getEnclosureLink() { return EnclosureLink; }
    public void setEnclosureLink(String enclosureLink) { EnclosureLink = enclosureLink; }
    public String getEnclosureType() { return EnclosureType; }
    public void setEnclosureType(String enclosureType) { EnclosureType = enclosureType; }
    public Long getEnclosureLength() { return EnclosureLength; }
    public void setEnclosureLength(Long enclosureLength) { EnclosureLength = enclosureLength; }
    public Integer getEnclosureDuration() { return EnclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { EnclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return EnclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { EnclosureCurrentPosition = position; }
    public String getMediaUrl() { return MediaUrl; }
    public void setMediaUrl(String mediaUrl) { MediaUrl = mediaUrl; }
    public boolean getIsRead() { return IsRead; }
    public void setIsRead(boolean isRead) { IsRead = isRead; }
    public boolean getIsStar() { return IsStar; }
    public void setIsStar(boolean isStar) { IsStar = isStar; }
    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean isDeleted) { IsDeleted = isDeleted; }
    public FlagEnum getFlag() { return Flag; }
    public void setFlag(FlagEnum flag) { Flag = flag; }
}
