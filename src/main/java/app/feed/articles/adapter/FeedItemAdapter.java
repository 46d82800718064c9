/*
 * Binds a list of FeedItem rows to article views. Each bind reads the item's title, read and star
 * state, its feed (resolved through feedsById), date, thumbnail and download state, and the play
 * state from ApplicationContext, and it hides the views a row has nothing for. Display toggles
 * come from ListOptions, and setActive lets a paused list stop image requests. The adapter holds
 * the caller's list itself, so addItems and removeItem change that list in place.
 */
package app.feed.articles.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.usa.latest.news.R;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import app.util.DateUtils;
import app.util.DimenUtils;

/**
 * The rows of an article list. Index 0 holds a null header (view type -1) and further nulls are
 * blank placeholder rows (-2), the slots an ad service would fill; no ad service is rebuilt. In a
 * layout with a second item layout the first article is its lead row (0); other articles are 1.
 * Types -2, -1 and 0 span the whole row.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    private final ApplicationContext appContext;
    /**
     * May be null; the list then has no rows.
     */
    private List<FeedItem> items;
    /**
     * Feeds by id, used to swap an article's feed for the entry held here; may be null.
     */
    private final Hashtable<Long, Feed> feedsById;
    private final int itemLayout;
    /**
     * -1 means there is no lead layout, and every article then uses itemLayout.
     */
    private final int secondLayout;
    private final int paddingPx;
    private final ListOptions options;
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayout, int secondLayout, int paddingPx, boolean grid,
                           boolean list, String layoutName, ListOptions options, int spanCount) {
        this.appContext = appContext;
        this.items = items;
        this.feedsById = feedsById;
        this.itemLayout = itemLayout;
        this.secondLayout = secondLayout;
        this.paddingPx = paddingPx;
        this.options = options;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView thumbnail;
        TextView title;
        TextView feed;
        TextView date;
        TextView star;
        TextView download;
        TextView playing;

        ViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.feeditem_thumbnail);
            title = v.findViewById(R.id.feeditem_title);
            feed = v.findViewById(R.id.feeditem_feed);
            date = v.findViewById(R.id.feeditem_date);
            star = v.findViewById(R.id.feeditem_star);
            download = v.findViewById(R.id.feeditem_download);
            playing = v.findViewById(R.id.feeditem_playing);
        }
    }

    /** The article at a position; null for the header, a placeholder or a position out of range. */
    public FeedItem getItem(int position) {
        // Bounds are checked here, so getItemViewType and onBindViewHolder may pass any position.
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // items must not be null here; with 20 rows and 10 more, rows 20 to 29 are announced as
        // inserted.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void updateItem(FeedItem item) {
        // Finds the first row equal to item by FeedItem.equals; an item that is not in the list
        // changes nothing.
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            // remove(int) works by index, so the row removed and the position announced are the
            // same.
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** While inactive (the list is paused) rows request no thumbnails. */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) == null) {
            // An empty position 0 gives -1 (header); any other empty position gives -2
            // (placeholder).
            return position == 0 ? -1 : -2;
        }
        // The first article sits at position 1, after the header; when secondLayout is set, it
        // alone gets type 0.
        return position == 1 && secondLayout != -1 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and placeholder are bare views 56 dp and 8 dp high. Their holder finds no child
        // views, so binding them has to stop early.
        if (viewType < 0) {
            View blank = new View(parent.getContext());
            int height = DimenUtils.dpToPx(parent.getContext(), viewType == -1 ? 56 : 8);
            blank.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return new ViewHolder(blank);
        }
        // Inflated against parent for its layout params but not attached; RecyclerView adds it
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? secondLayout : itemLayout, parent, false);
        v.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean dark = appContext.themeManager.isDarkTheme();
        holder.title.setText(item.getTitle());
        // READ ARTICLES ARE DIMMED
        int titleColor = item.getIsRead() ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                : (dark ? R.color.theme_dark_title : R.color.theme_light_title);
        holder.title.setTextColor(ContextCompat.getColor(appContext, titleColor));

        Feed feed = item.getFeed();
        // The article's feed is replaced by the one in feedsById with the same id, when there is
        // one.
        if (feed != null && feedsById != null && feedsById.containsKey(feed.getFeedId())) {
            feed = feedsById.get(feed.getFeedId());
        }
        show(holder.feed, options.showFeedTitle && feed != null ? feed.getTitle() : null);

        Date date = item.getPubDate();
        // An article from today shows its time and an older one its date, both in the device's
        // time zone.
        show(holder.date, date == null ? null : DateUtils.isSameDay(date, new Date())
                ? DateUtils.formatTime(appContext, date, TimeZone.getDefault()) : DateUtils.formatDate(appContext, date, TimeZone.getDefault()));

        if (options.showThumbnails && item.getThumbnailLink() != null) {
            holder.thumbnail.setVisibility(View.VISIBLE);
            // While inactive the thumbnail keeps its place, but no image is requested.
            if (active) {
                holder.thumbnail.setImageURI(Uri.parse(item.getThumbnailLink()));
            }
        } else {
            holder.thumbnail.setVisibility(View.GONE);
        }

        holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        String download = null;
        // DownloadState indexes the download_states strings; a negative value means no state is
        // shown.
        if (item.getEnclosureLink() != null && item.DownloadState >= 0) {
            download = appContext.getResources().getStringArray(R.array.download_states)[item.DownloadState];
            if (item.DownloadState == Download.STATE_DOWNLOADING) {
                // The percent is appended only while downloading, rounded and never below 0: 42.6
                // shows as 43%.
                download += " " + Math.round(Math.max(0, item.PercentDownloaded)) + "%";
            }
        }
        show(holder.download, download);

        // Play state is worked out here and written onto the item by comparing its id with the id
        // ApplicationContext marks as playing.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingItemId);
        item.playState = appContext.playState;
        holder.playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * A null text hides the view; any other text, even an empty one, shows it.
     */
    private static void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
