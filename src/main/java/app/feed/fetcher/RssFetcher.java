/*
 * Reads RSS 2.0 documents through FeedFetcher's hooks: rss is the root, the channel's direct title
 * and image url fill the Feed, and each item's unnamespaced children plus the Dublin Core creator
 * and date fill its FeedItem.
 */
package app.feed.fetcher;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * RSS 2.0: rss / channel (title, image/url) / item (title, link, description, pubDate, guid,
 * author or dc:creator, enclosure).
 */
public class RssFetcher extends FeedFetcher {

    public RssFetcher(Context context) {
        super(context);
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        // The root must have no namespace; the empty string stands for that.
        return is(parser, "", "rss");
    }

    @Override
    protected int itemDepth() {
        // rss is depth 1 and channel is depth 2, so item elements are at depth 3.
        return 3;
    }

    @Override
    protected String itemName() {
        return "item";
    }

    @Override
    protected void readFeedElement(XmlPullParser parser, Feed feed) throws Exception {
        // Depth 3 is a direct child of channel, so item titles, which sit at depth 4, never reach
        // this branch.
        if (parser.getDepth() == 3 && is(parser, "", "title")) {
            feed.setTitle(readText(parser));
        } else if (parser.getDepth() == 3 && is(parser, "", "image")) {
            // Reads the image's children until its end tag and keeps only url; names are compared
            // without their namespace.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String text = readText(parser);
                if ("url".equals(name)) {
                    feed.setImageLink(text);
                }
            }
        }
    }

    @Override
    protected void readItemElement(XmlPullParser parser, FeedItem item, int depth) throws Exception {
        if (depth != 1) {
            return;
        }
        String ns = parser.getNamespace();
        String name = parser.getName();
        // Dublin Core elements are checked first, because the next branch drops every other
        // namespaced element, so a namespaced title or link is never taken as the item's own.
        if (DC_NS.equals(ns) && "creator".equals(name)) {
            item.setAuthor(readText(parser));
        } else if (DC_NS.equals(ns) && "date".equals(name)) {
            item.setPubDate(parseIso8601(readText(parser)));
        } else if (!"".equals(ns)) {
            return;
        } else if ("enclosure".equals(name)) {
            // Enclosure data comes from attributes, not text; a missing url or type attribute
            // leaves that field null.
            item.setEnclosureLink(parser.getAttributeValue(null, "url"));
            item.setEnclosureType(parser.getAttributeValue(null, "type"));
            item.setEnclosureLength(parseLong(parser.getAttributeValue(null, "length")));
        } else if ("title".equals(name)) {
            item.setTitle(readText(parser));
        } else if ("link".equals(name)) {
            item.setLink(readText(parser));
        } else if ("description".equals(name)) {
            item.setDescription(readText(parser));
        } else if ("pubDate".equals(name)) {
            // pubDate and dc:date both set the same field, so whichever element comes later in the
            // item wins; author and dc:creator behave the same way.
            item.setPubDate(parseRfc822(readText(parser)));
        } else if ("guid".equals(name)) {
            item.setGuid(readText(parser));
        } else if ("author".equals(name)) {
            item.setAuthor(readText(parser));
        }
    }
}
