/*
 * Reads RSS 1.0 documents by filling in FeedFetcher's hooks: rdf:RDF is the root, items are its
 * direct children, an item's guid comes from its rdf:about attribute, and only the direct children
 * of each item, channel and image element are copied into the FeedItem or Feed.
 */
package app.feed.fetcher;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * RSS 1.0: rdf:RDF / channel (title), image (url), item (rdf:about as the guid, title, link,
 * description, dc:date, dc:creator).
 */
public class RdfFetcher extends FeedFetcher {
    static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String RSS1_NS = "http://purl.org/rss/1.0/";

    public RdfFetcher(Context context) {
        super(context);
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        return is(parser, RDF_NS, "RDF");
    }

    @Override
    protected int itemDepth() {
        // rdf:RDF sits at depth 1, so item elements directly inside it are at depth 2.
        return 2;
    }

    @Override
    protected String itemName() {
        return "item";
    }

    @Override
    protected void startItem(XmlPullParser parser, FeedItem item) {
        item.setGuid(parser.getAttributeValue(RDF_NS, "about"));
    }

    @Override
    protected void readFeedElement(XmlPullParser parser, Feed feed) throws Exception {
        // Depth 2 means a direct child of rdf:RDF, and only channel and image are read there;
        // every other element is left alone.
        if (parser.getDepth() != 2 || !(is(parser, RSS1_NS, "channel") || is(parser, RSS1_NS, "image"))) {
            return;
        }
        // Decided once per element, so a title inside image or a url inside channel is read and
        // then dropped.
        boolean channel = "channel".equals(parser.getName());
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            boolean title = is(parser, RSS1_NS, "title");
            boolean url = is(parser, RSS1_NS, "url");
            // Each child's text is read even when it is not kept, so the loop moves past that
            // child before it asks for the next tag.
            String text = readText(parser);
            if (channel && title) {
                feed.setTitle(text);
            } else if (!channel && url) {
                feed.setImageLink(text);
            }
        }
    }

    @Override
    protected void readItemElement(XmlPullParser parser, FeedItem item, int depth) throws Exception {
        // Depth 1 is a direct child of the item; elements nested deeper are ignored.
        if (depth != 1) {
            return;
        }
        if (is(parser, RSS1_NS, "title")) {
            item.setTitle(readText(parser));
        } else if (is(parser, RSS1_NS, "link")) {
            item.setLink(readText(parser));
        } else if (is(parser, RSS1_NS, "description")) {
            item.setDescription(readText(parser));
        } else if (is(parser, DC_NS, "date")) {
            // RSS 1.0 dates come as ISO 8601 in dc:date, unlike the RFC 822 pubDate of RSS 2.0.
            item.setPubDate(parseIso8601(readText(parser)));
        } else if (is(parser, DC_NS, "creator")) {
            item.setAuthor(readText(parser));
        }
    }
}
