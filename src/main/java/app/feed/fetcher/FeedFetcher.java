/*
 * Fetches and parses one feed. fetch makes a conditional HTTP request with the feed's stored
 * validators and checks the root element through isRoot. parse then walks the document with a
 * namespace-aware pull parser. Elements outside items go to readFeedElement. Elements inside an
 * item go first to readMedia and then to readItemElement, and each item is collected when its own
 * end tag closes. A subclass supplies the root check, the item depth and name, and the two
 * readers, which use readText, is and the date parsers here.
 */
package app.feed.fetcher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.util.ErrorLogger;

/**
 * Downloads a feed's link (a conditional request with the feed's stored Last-Modified and ETag)
 * and hands the document to the format's parser. The subclasses read one format each.
 */
public abstract class FeedFetcher {
    /**
     * The Media RSS namespace; readMedia checks every element inside an item against it.
     */
    static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    static final String DC_NS = "http://purl.org/dc/elements/1.1/";

    protected final Context context;

    public FeedFetcher(Context context) {
        this.context = context;
    }

    /**
     * Fills the feed (title, image, the response's Last-Modified and ETag) and its items from the
     * feed's link. Failed when the download fails or the document is not this fetcher's format;
     * NoChange when the server answers 304.
     */
    public FetchResult fetch(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // 15 s to connect and 30 s to read; a timeout throws and ends as Failed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Sent only when an earlier successful fetch stored a value, so a first fetch is
            // unconditional.
            if (!TextUtils.isEmpty(feed.getLastModified())) {
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            if (!TextUtils.isEmpty(feed.getETag())) {
                connection.setRequestProperty("If-None-Match", feed.getETag());
            }
            int code = connection.getResponseCode();
            // A 304 leaves the feed untouched, its items included.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new FetchResult(FetchResult.Status.NoChange, feed);
            }
            if (code < 200 || code >= 300) {
                return new FetchResult(FetchResult.Status.Failed, feed);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                // Moves to the root start tag past any prolog; content that is not a tag throws
                // and ends as Failed.
                parser.nextTag();
                if (!isRoot(parser)) {
                    return new FetchResult(FetchResult.Status.Failed, feed);
                }
                List<FeedItem> items = parse(parser, feed);
                // The new validators are stored only after a full parse, so a failed parse keeps
                // the old values. A missing header stores null, and the next request then goes out
                // unconditional.
                feed.setLastModified(connection.getHeaderField("Last-Modified"));
                feed.setETag(connection.getHeaderField("ETag"));
                feed.setFeedItems(items);
                return new FetchResult(FetchResult.Status.Success, feed);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new FetchResult(FetchResult.Status.Failed, feed);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Whether the parser, on the document's root element, is on this format's root. */
    protected abstract boolean isRoot(XmlPullParser parser);

    /** The depth (root = 1) and the name of the item elements. */
    protected abstract int itemDepth();

    protected abstract String itemName();

    /** An element outside the items: the feed's title, image and so on. */
    protected abstract void readFeedElement(XmlPullParser parser, Feed feed) throws Exception;

    /** An element inside an item, at the given depth below the item (1 for its children). */
    protected abstract void readItemElement(XmlPullParser parser, FeedItem item, int depth) throws Exception;

    /** The item's start tag, before its children. */
    protected void startItem(XmlPullParser parser, FeedItem item) {
    }

    private List<FeedItem> parse(XmlPullParser parser, Feed feed) throws Exception {
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            // At END_TAG the depth is still the closing element's, so this fires only when the
            // item element itself closes; nested end tags are deeper.
            if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == itemDepth()) {
                items.add(item);
                item = null;
            } else if (event == XmlPullParser.START_TAG) {
                // An item element cannot open inside another item, and a same-named element at
                // another depth is not an item.
                if (item == null && parser.getDepth() == itemDepth() && itemName().equals(parser.getName())) {
                    item = new FeedItem();
                    startItem(parser, item);
                } else if (item != null) {
                    if (!readMedia(parser, item)) {
                        // With Atom's items at depth 2, a child of an entry at depth 3 arrives as
                        // depth 1.
                        readItemElement(parser, item, parser.getDepth() - itemDepth());
                    }
                } else {
                    // This also gets every element outside items at any depth, so readFeedElement
                    // has to filter by depth itself.
                    readFeedElement(parser, feed);
                }
            }
        }
        return items;
    }

    /** media:thumbnail and media:content images, wherever they sit in an item. */
    private boolean readMedia(XmlPullParser parser, FeedItem item) {
        // Any element of the media namespace, at any depth inside the item, is handled here before
        // the format's reader.
        if (!MEDIA_NS.equals(parser.getNamespace())) {
            return false;
        }
        String url = parser.getAttributeValue(null, "url");
        if ("thumbnail".equals(parser.getName())) {
            if (item.getThumbnailLink() == null) {
                item.setThumbnailLink(url);
            }
            // Returns true even when a thumbnail is already set, so the format's reader never sees
            // media:thumbnail and the first one wins.
            return true;
        }
        if ("content".equals(parser.getName())) {
            String type = parser.getAttributeValue(null, "type");
            // An image has medium "image" or a MIME type starting with "image/"; other content is
            // still consumed but sets nothing.
            boolean image = "image".equals(parser.getAttributeValue(null, "medium")) || (type != null && type.startsWith("image/"));
            if (image && item.getThumbnailLink() == null) {
                item.setThumbnailLink(url);
            }
            return true;
        }
        return false;
    }

    /**
     * The text of the current element, tags inside it left out; the parser ends on its end tag.
     */
    protected static String readText(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        int event;
        // At END_TAG the depth equals the start tag's, so the loop stops at this element's own end
        // tag, not at a nested one.
        while (!((event = parser.next()) == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // Only text events count, so "<title> A <b>B</b> </title>" reads " A B " and is
            // trimmed to "A B".
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }

    protected static boolean is(XmlPullParser parser, String namespace, String name) {
        // With namespaces processed, getName gives the local name, so both the name and the
        // namespace must match.
        return name.equals(parser.getName()) && namespace.equals(parser.getNamespace());
    }

    protected static Long parseLong(String value) {
        try {
            // " 1024 " gives 1024; null or "abc" gives null.
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** An RFC 822 date as RSS 2.0 gives it ("Tue, 04 Jun 2024 08:30:00 GMT"), or null. */
    protected static Date parseRfc822(String value) {
        // value must not be null. The weekday and its comma are dropped first, as the patterns
        // start with the day of the month; a value without seconds falls to the second pattern.
        String s = value.trim();
        if (s.indexOf(',') >= 0) {
            s = s.substring(s.indexOf(',') + 1).trim();
        }
        return parse(s, "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z");
    }

    /** An ISO 8601 date as Atom and dc:date give it ("2024-06-04T08:30:00+02:00"), or null. */
    protected static Date parseIso8601(String value) {
        // Fractional seconds are removed, a trailing Z becomes +0000 and an offset such as +02:00
        // becomes +0200, the forms that the Z pattern letter parses.
        String s = value.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // Longer patterns come first because parse need not use the whole text, so "yyyy-MM-dd"
        // tried first would drop the time.
        return parse(s, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd");
    }

    private static Date parse(String value, String... patterns) {
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // UTC applies only where the text has no offset; a bare date becomes midnight UTC.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(value);
            } catch (ParseException ignored) {
                // the next pattern
            }
        }
        return null;
    }
}
