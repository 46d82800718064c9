/*
 * Adds per-row click and long-click callbacks to a RecyclerView, which has none of its own. One
 * support object is kept in the view's tag. It hooks every row as the row attaches, and it turns a
 * tapped view into its adapter position before calling the listener.
 */
package app.feed.articles;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.usa.latest.news.R;

/** Click and long-click listeners for the rows of a RecyclerView, one support per view. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets addTo find this support again instead of hooking the rows a second time.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Set on every attach, so rows recycled from other positions are hooked too; the
                // listener field is read at click time, so a later setter still applies.
                view.setOnClickListener(v -> {
                    int position = ItemClickSupport.this.recyclerView.getChildAdapterPosition(v);
                    // NO_POSITION comes up for a row that is being removed or is not yet laid out;
                    // such clicks are dropped.
                    if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClicked(ItemClickSupport.this.recyclerView, position, v);
                    }
                });
                view.setOnLongClickListener(v -> {
                    int position = ItemClickSupport.this.recyclerView.getChildAdapterPosition(v);
                    // Without a listener the long click returns false, so it is not consumed and
                    // the view's default handling goes on.
                    return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                            && onItemLongClickListener.onItemLongClicked(ItemClickSupport.this.recyclerView, position, v);
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** The support of the view, made on first use and kept as its tag. */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
