/*
 * Creates the schema in onCreate and seeds Module and Feed rows from the metadata there, so
 * seeding happens only when the database file is first created. Every article list goes through
 * queryItems, which adds IsDeleted = 0, the hide-read filter and the preferred sort, then binds
 * limit and offset after the caller's arguments. Callers pass a WHERE fragment with ? placeholders
 * and the matching arguments. Feeds are read once per query into a map, so each FeedItem gets its
 * Feed object. Lists, unread counts and marking read share the module, group and stored-query
 * conditions.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.model.FeedGroupData;

/**
 * The app's SQLite database: modules, feeds and their articles, and the forum tree. It is seeded
 * from the metadata on first start. Article lists leave out deleted items, leave out read ones
 * while hide-read is on, and follow the sort order chosen in the preferences.
 */
public class Database extends SQLiteOpenHelper {
    /** ORDER BY of each entry of R.array.sortarticleby_entries. */
    private static final String[] SORT_ORDERS = {"PubDate DESC", "PubDate ASC", "Title COLLATE NOCASE ASC"};
    /** Articles of the module given as parameter. */
    private static final String MODULE_ITEMS = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";

    private final ApplicationContext appContext;

    public Database(ApplicationContext appContext) {
        // onCreate runs only when no app.db file exists; at version 1 with an empty onUpgrade, an
        // existing file is used as it is.
        super(appContext, "app.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId has no AUTOINCREMENT, so rows keep the metadata's ids, which feeds and stored
        // queries refer to.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, LastModified TEXT, ETag TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, Author TEXT, ThumbnailLink TEXT, EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, MediaUrl TEXT, IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX FeedItemFeed ON FeedItem (FeedId)");
        db.execSQL("CREATE TABLE ForumEntry (ModuleId INTEGER, Id TEXT, ParentId TEXT, Name TEXT, Description TEXT, Url TEXT, IsCategory INTEGER, IsAccessible INTEGER, Unread INTEGER, Subscribed INTEGER, SortOrder INTEGER)");
        // ForumEntry has no key or index, while ForumSync allows one row per module.
        db.execSQL("CREATE TABLE ForumSync (ModuleId INTEGER PRIMARY KEY, LastSync INTEGER, GuestSearch INTEGER, ReadStatus INTEGER, AccessRestricted INTEGER)");
        // SEED FROM THE METADATA
        for (MetadataModule m : appContext.metadata.MetadataModules) {
            ContentValues v = new ContentValues();
            // An explicit id keeps the metadata module id, which MetadataModuleFeed.ModuleId
            // refers to below.
            v.put("ModuleId", m.Id);
            v.put("Guid", m.Guid);
            v.put("Name", m.Name);
            v.put("Type", m.Type);
            v.put("Layout", m.Layout);
            v.put("JsonData", m.JsonData);
            db.insert("Module", null, v);
        }
        for (MetadataModuleFeed f : appContext.metadata.MetadataModuleFeeds) {
            ContentValues v = new ContentValues();
            // FeedId is assigned by SQLite, IsActive defaults to 1, and FeedType stays null, so
            // the first sync tries every fetcher.
            v.put("ModuleId", f.ModuleId);
            v.put("Guid", f.Guid);
            v.put("Title", f.Title);
            v.put("Link", f.Link);
            db.insert("Feed", null, v);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // MODULES

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        // Only active modules are returned, in id order; getModule below ignores IsActive.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE IsActive = 1 ORDER BY ModuleId", null)) {
            while (c.moveToNext()) {
                modules.add(readModule(c));
            }
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            // Returns null when no row has the id; an inactive module is still returned.
            return c.moveToFirst() ? readModule(c) : null;
        }
    }

    public void setModuleActive(Long moduleId, boolean active) {
        ContentValues v = new ContentValues();
        // The boolean is stored as 1 or 0, which readModule and the IsActive = 1 queries test.
        v.put("IsActive", active);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues v = new ContentValues();
        v.put("Layout", layout);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Removes the feeds, articles and forum tree of modules that are no longer active.
     */
    public void cleanUp() {
        SQLiteDatabase db = getWritableDatabase();
        // The order matters. Articles are deleted while their feeds still exist, because this
        // delete finds them through Feed. Deleting Feed first would leave the articles behind.
        // ForumSync rows are kept.
        db.execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 0))");
        db.execSQL("DELETE FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 0)");
        db.execSQL("DELETE FROM ForumEntry WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 0)");
    }

    // FEEDS

    public List<Feed> getFeeds() {
        // Returns all feeds, active or not, so feedsById can attach the feed of any article.
        return queryFeeds("SELECT * FROM Feed", null);
    }

    public List<Feed> getFeedsByModule(Long moduleId) {
        // Only the module's active feeds are returned; the module's own IsActive is not checked
        // here.
        return queryFeeds("SELECT * FROM Feed WHERE IsActive = 1 AND ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Stores what a fetch learned of the feed: its title, image, type and the validators of the
     * next conditional request.
     */
    public void updateFeed(Feed feed) {
        ContentValues v = new ContentValues();
        v.put("Title", feed.getTitle());
        v.put("ImageLink", feed.getImageLink());
        // The enum name is stored, which is the form queryFeeds reads back with valueOf.
        v.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        v.put("LastModified", feed.getLastModified());
        v.put("ETag", feed.getETag());
        // Rows are matched by FeedId, so a Feed whose id has no row changes nothing.
        getWritableDatabase().update("Feed", v, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    // ARTICLE LISTS

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        // Binds the module id into the single placeholder of MODULE_ITEMS.
        return queryItems(MODULE_ITEMS, Collections.singletonList(String.valueOf(moduleId)), limit, offset);
    }

    public List<FeedItem> getFeedItemsByGroup(FeedGroupData group, long limit, long offset) {
        List<String> args = new ArrayList<>(group.feeds);
        return queryItems(groupItems(args.size()), args, limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        return queryItems(null, Collections.<String>emptyList(), limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is bound rather than spliced into SQL, but % and _ inside it still act as LIKE
        // wildcards. Example: the term 50% matches any title containing 50.
        String like = "%" + term + "%";
        List<String> args = new ArrayList<>();
        args.add(like);
        args.add(like);
        return queryItems("(Title LIKE ? OR Description LIKE ?)", args, limit, offset);
    }

    /**
     * The items matching a WHERE condition over FeedItem (run as given), limited to the given ids
     * when ids is not null.
     */
    public List<FeedItem> getFeedItems(String where, List<Long> ids, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The parentheses stop an OR inside where from escaping the AND with the id filter. A null
        // where becomes the text (null), which matches no row.
        String condition = "(" + where + ")";
        if (ids != null) {
            for (Long id : ids) {
                args.add(String.valueOf(id));
            }
            // An empty ids list yields IN (), so no article matches; a null ids list means no id
            // filter at all.
            condition += " AND FeedItemId IN (" + placeholders(ids.size()) + ")";
        }
        return queryItems(condition, args, limit, offset);
    }

    /**
     * Reads the stored state of the given rows again. A row is matched by its id and its feed, so
     * rows of a preview (feed -1) never take a stored article's state.
     */
    public List<FeedItem> reloadItems(List<FeedItem> items) {
        List<FeedItem> result = new ArrayList<>();
        Map<Long, Feed> feeds = feedsById();
        for (FeedItem item : items) {
            // Null items, rows without an id, negative ids and items without a feed are skipped,
            // so the result can be shorter than the input; order otherwise follows the input.
            if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0 || item.getFeed() == null) {
                continue;
            }
            // Example: a preview item with id 5 and feed -1 does not pick up stored article 5 of
            // feed 12.
            try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM FeedItem WHERE FeedItemId = ? AND FeedId = ?",
                    new String[]{String.valueOf(item.getFeedItemId()), String.valueOf(item.getFeed().getFeedId())})) {
                if (c.moveToFirst()) {
                    result.add(readItem(c, feeds));
                }
            }
        }
        return result;
    }

    /** Unread articles of an article module, counted as its list counts them. */
    public int getUnreadCount(Module module) {
        List<String> args = new ArrayList<>();
        String condition;
        // These branches mirror how each module type lists its articles: a group by its feed
        // Guids, FeedQuery by its stored query, any other type by the module's feeds.
        if ("FeedGroup".equals(module.getType())) {
            args.addAll(groupFeeds(module));
            condition = groupItems(args.size());
        } else if ("FeedQuery".equals(module.getType())) {
            condition = "(" + getStoredQuery(module) + ")";
        } else {
            args.add(String.valueOf(module.getModuleId()));
            condition = MODULE_ITEMS;
        }
        // Counts ignore hide-read and sort order; the unread and not-deleted tests are added after
        // the module condition with AND.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE " + condition + " AND IsRead = 0 AND IsDeleted = 0", args.toArray(new String[0]))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * The metadata's stored query of a FeedQuery module: the first whose metadata module has the
     * module's Guid.
     */
    public String getStoredQuery(Module module) {
        // Pairs each query's ModuleId with a metadata module's Id, then compares that module's
        // Guid with the stored module's; returns null when no pair matches.
        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule m : appContext.metadata.MetadataModules) {
                if (m.Id == sql.ModuleId && m.Guid.equals(module.getGuid())) {
                    return sql.Query;
                }
            }
        }
        return null;
    }

    // ARTICLE CHANGES

    /**
     * Stores an article fetched for its feed, unless the feed already holds one with the same
     * guid or link. Returns the new id, or -1 when it was stored before.
     */
    public long insertFeedItem(FeedItem item) {
        String feedId = String.valueOf(item.getFeed().getFeedId());
        // A missing guid or link falls back to the other value, so a link-only item is compared on
        // both columns using its link. If both are null, String.valueOf gives the text null, which
        // matches only a stored value of that text.
        String guid = item.getGuid() != null ? item.getGuid() : item.getLink();
        String link = item.getLink() != null ? item.getLink() : item.getGuid();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT FeedItemId FROM FeedItem WHERE FeedId = ? AND (Guid = ? OR Link = ?)",
                new String[]{feedId, String.valueOf(guid), String.valueOf(link)})) {
            // -1 marks a duplicate, and the item's id is left unchanged in that case.
            if (c.moveToFirst()) {
                return -1;
            }
        }
        ContentValues v = new ContentValues();
        v.put("FeedId", item.getFeed().getFeedId());
        // The raw guid is stored, not the fallback, so a link-only item keeps a null Guid; the
        // duplicate check still finds it through Link.
        v.put("Guid", item.getGuid());
        v.put("Title", item.getTitle());
        v.put("Link", item.getLink());
        v.put("Description", item.getDescription());
        // Stored as epoch milliseconds, which readItem turns back into a Date.
        v.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        v.put("Author", item.getAuthor());
        v.put("ThumbnailLink", item.getThumbnailLink());
        v.put("EnclosureLink", item.getEnclosureLink());
        v.put("EnclosureType", item.getEnclosureType());
        v.put("EnclosureLength", item.getEnclosureLength());
        v.put("EnclosureDuration", item.getEnclosureDuration());
        v.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        v.put("MediaUrl", item.getMediaUrl());
        // insert returns -1 when it fails. That value is then set on the item and returned, the
        // same value a duplicate gives.
        long id = getWritableDatabase().insert("FeedItem", null, v);
        item.setFeedItemId(id);
        return id;
    }

    public void setStar(Long feedItemId, boolean star) {
        updateItem(feedItemId, "IsStar", star ? 1 : 0);
    }

    public void setRead(FeedItem item, boolean read) {
        updateItem(item.getFeedItemId(), "IsRead", read ? 1 : 0);
    }

    public void setEnclosurePosition(Long feedItemId, int position) {
        updateItem(feedItemId, "EnclosureCurrentPosition", position);
    }

    /** Marks read the articles the module lists: its feeds', or for a FeedGroup its group's. */
    public void markModuleRead(Long moduleId) {
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            List<String> feeds = groupFeeds(module);
            // execSQL binds the group's Guids. With no Guids, IN () matches nothing and no row
            // changes; deleted articles are marked too.
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + groupItems(feeds.size()), feeds.toArray());
        } else {
            // A FeedQuery module, or an id with no module, also takes this branch and matches the
            // feeds of that module id; stored queries are handled by markReadByQuery.
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + MODULE_ITEMS, new Object[]{moduleId});
        }
    }

    /** Marks read the articles matching a stored query, run as given. */
    public void markReadByQuery(String query) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + query);
    }

    public void markItemsRead(List<FeedItem> items) {
        // Issues one UPDATE per item outside any transaction, unlike deleteItems.
        for (FeedItem item : items) {
            if (item != null) {
                setRead(item, true);
            }
        }
    }

    /** Sets IsDeleted to flag: true deletes, false (the undo) restores. */
    public void deleteItem(FeedItem item, boolean flag) {
        updateItem(item.getFeedItemId(), "IsDeleted", flag ? 1 : 0);
    }

    public int deleteItems(List<FeedItem> items, boolean flag) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        // All updates run in one transaction, so either every flag is written or, if an exception
        // occurs, none is. count totals the rows changed, adding 0 for ids that no longer exist.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues v = new ContentValues();
                v.put("IsDeleted", flag ? 1 : 0);
                count += db.update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(item.getFeedItemId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    // HELPERS

    private void updateItem(Long feedItemId, String column, int value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private List<FeedItem> queryItems(String condition, List<String> args, long limit, long offset) {
        StringBuilder sql = new StringBuilder("SELECT * FROM FeedItem WHERE IsDeleted = 0");
        if (condition != null) {
            sql.append(" AND ").append(condition);
        }
        if (appContext.preferences.isHideRead()) {
            sql.append(" AND IsRead = 0");
        }
        int sort = appContext.preferences.getSortOrder();
        // An out-of-range sort index falls back to 0. Example: a stored value of 5 gives PubDate
        // DESC.
        sql.append(" ORDER BY ").append(SORT_ORDERS[sort >= 0 && sort < SORT_ORDERS.length ? sort : 0]);
        // FeedItemId DESC breaks ties, so paging by offset stays stable when sort keys are equal.
        // Limit and offset are bound last, after the condition's arguments, matching their
        // placeholder order.
        sql.append(", FeedItemId DESC LIMIT ? OFFSET ?");
        List<String> all = new ArrayList<>(args);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        // Feeds are loaded once per query, not once per row.
        Map<Long, Feed> feeds = feedsById();
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql.toString(), all.toArray(new String[0]))) {
            while (c.moveToNext()) {
                items.add(readItem(c, feeds));
            }
        }
        return items;
    }

    private Map<Long, Feed> feedsById() {
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        return feeds;
    }

    private List<Feed> queryFeeds(String sql, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(string(c, "Guid"));
                feed.setTitle(string(c, "Title"));
                feed.setLink(string(c, "Link"));
                feed.setImageLink(string(c, "ImageLink"));
                String type = string(c, "FeedType");
                // An empty or null type gives null, which makes syncFeed try every fetcher; an
                // unknown name makes valueOf throw.
                feed.setFeedType(TextUtils.isEmpty(type) ? null : Feed.FeedTypeEnum.valueOf(type));
                feed.setLastModified(string(c, "LastModified"));
                feed.setETag(string(c, "ETag"));
                feed.setIsActive(c.getInt(c.getColumnIndexOrThrow("IsActive")) != 0);
                feeds.add(feed);
            }
        }
        return feeds;
    }

    private static Module readModule(Cursor c) {
        Module m = new Module();
        m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        m.setGuid(string(c, "Guid"));
        m.setName(string(c, "Name"));
        m.setType(string(c, "Type"));
        m.setLayout(string(c, "Layout"));
        m.setJsonData(string(c, "JsonData"));
        m.setIsActive(c.getInt(c.getColumnIndexOrThrow("IsActive")) != 0);
        return m;
    }

    private static FeedItem readItem(Cursor c, Map<Long, Feed> feeds) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
        // The feed comes from the map rather than a join; it is null when the FeedId has no Feed
        // row.
        item.setFeed(feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
        item.setGuid(string(c, "Guid"));
        item.setTitle(string(c, "Title"));
        item.setLink(string(c, "Link"));
        item.setDescription(string(c, "Description"));
        Long pubDate = number(c, "PubDate");
        item.setPubDate(pubDate == null ? null : new Date(pubDate));
        item.setAuthor(string(c, "Author"));
        item.setThumbnailLink(string(c, "ThumbnailLink"));
        item.setEnclosureLink(string(c, "EnclosureLink"));
        item.setEnclosureType(string(c, "EnclosureType"));
        item.setEnclosureLength(number(c, "EnclosureLength"));
        Long duration = number(c, "EnclosureDuration");
        // Duration and position are INTEGER columns narrowed to int here.
        item.setEnclosureDuration(duration == null ? null : duration.intValue());
        Long position = number(c, "EnclosureCurrentPosition");
        item.setEnclosureCurrentPosition(position == null ? null : position.intValue());
        item.setMediaUrl(string(c, "MediaUrl"));
        item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) != 0);
        item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) != 0);
        item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0);
        return item;
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Long number(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // getLong on a NULL column returns 0, so the isNull test is what keeps missing values
        // null.
        return c.isNull(i) ? null : c.getLong(i);
    }

    /** The Guids of the feeds a FeedGroup module groups, from its JsonData. */
    private static List<String> groupFeeds(Module module) {
        FeedGroupData group = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
        // Null JsonData, or JSON without feeds, gives an empty list.
        return group == null || group.feeds == null ? Collections.<String>emptyList() : group.feeds;
    }

    /** Articles of the feeds whose Guids are given as that many parameters (none: no articles). */
    private static String groupItems(int count) {
        return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(count) + "))";
    }

    private static String placeholders(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Example: count 3 gives ?,?,? and count 0 gives an empty string.
            s.append(i == 0 ? "?" : ",?");
        }
        return s.toString();
    }
}
