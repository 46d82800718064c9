/*
 * Copies the Atom elements that FeedFetcher's loop hands over into the Feed and its FeedItems.
 * Only elements in the Atom namespace match, and where two elements could fill one field, the code
 * decides which one wins.
 */
package app.feed.fetcher;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Atom 1.0: feed (title, logo or icon) / entry (title, link rel alternate, link rel enclosure,
 * id, published or updated, summary or content, author/name).
 */
public class AtomFetcher extends FeedFetcher {
    static final String ATOM_NS = "http://www.w3.org/2005/Atom";

    public AtomFetcher(Context context) {
        super(context);
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        return is(parser, ATOM_NS, "feed");
    }

    @Override
    protected int itemDepth() {
        // feed is at depth 1, so each entry is at depth 2 and its children at depth 3, which the
        // loop passes on as depth 1.
        return 2;
    }

    @Override
    protected String itemName() {
        return "entry";
    }

    @Override
    protected void readFeedElement(XmlPullParser parser, Feed feed) throws Exception {
        // Only direct children of feed are read; deeper ones, such as an author's name, are
        // skipped.
        if (parser.getDepth() != 2) {
            return;
        }
        if (is(parser, ATOM_NS, "title")) {
            feed.setTitle(readText(parser));
        } else if (is(parser, ATOM_NS, "logo")) {
            feed.setImageLink(readText(parser));
        } else if (is(parser, ATOM_NS, "icon") && feed.getImageLink() == null) {
            feed.setImageLink(readText(parser));
        }
    }

    @Override
    protected void readItemElement(XmlPullParser parser, FeedItem item, int depth) throws Exception {
        // Any Atom name two levels below the entry, as inside author, is read; a later one
        // replaces an earlier one.
        if (depth == 2 && is(parser, ATOM_NS, "name")) {
            item.setAuthor(readText(parser));
        }
        if (depth != 1) {
            return;
        }
        if (is(parser, ATOM_NS, "link")) {
            String rel = parser.getAttributeValue(null, "rel");
            String href = parser.getAttributeValue(null, "href");
            // A link without rel is taken as alternate; a later alternate link replaces an earlier
            // one.
            if (rel == null || "alternate".equals(rel)) {
                item.setLink(href);
            } else if ("enclosure".equals(rel)) {
                item.setEnclosureLink(href);
                item.setEnclosureType(parser.getAttributeValue(null, "type"));
                item.setEnclosureLength(parseLong(parser.getAttributeValue(null, "length")));
            }
        } else if (is(parser, ATOM_NS, "title")) {
            item.setTitle(readText(parser));
        } else if (is(parser, ATOM_NS, "id")) {
            item.setGuid(readText(parser));
        } else if (is(parser, ATOM_NS, "published")) {
            item.setPubDate(parseIso8601(readText(parser)));
        } else if (is(parser, ATOM_NS, "updated")) {
            // updated is a fallback: it fills an empty date, and a published element found later
            // still overrides it.
            if (item.getPubDate() == null) {
                item.setPubDate(parseIso8601(readText(parser)));
            }
        } else if (is(parser, ATOM_NS, "summary")) {
            item.setDescription(readText(parser));
        } else if (is(parser, ATOM_NS, "content")) {
            // content stands in only when no summary came first; a summary found later replaces
            // it.
            if (item.getDescription() == null) {
                item.setDescription(readText(parser));
            }
        }
    }
}
