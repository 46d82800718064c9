/*
 * Watches a grid's scrolling and asks for page 1, 2, 3 and so on as the end nears. A page counts
 * as arrived once the item count grows, and no further page is asked for until then.
 */
package app.feed.articles;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Calls onLoadMore when the last rows of the list come into view. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /** Rows left below the last visible one when the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int page = 0;
    private int previousTotal = 0;
    private boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // The count grew since the last scroll, so the asked-for page has come and another may be
        // asked for.
        if (loading && total > previousTotal) {
            loading = false;
        }
        previousTotal = total;
        // With 30 rows and row 25 last in view, 25 + 5 >= 30 asks for the next page.
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            loading = true;
            page++;
            onLoadMore(page);
        }
    }

    public abstract void onLoadMore(int page);
}
