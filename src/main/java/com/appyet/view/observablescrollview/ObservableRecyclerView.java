/*
 * Passes every touch event, with the scroll offset read before RecyclerView handles it, to its
 * ScrollGestures, so the reported offset trails that event's own scrolling. Without callbacks,
 * touches go straight to RecyclerView.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that tells its callbacks how each touch gesture scrolled it. */
public class ObservableRecyclerView extends RecyclerView {
    private final ScrollGestures gestures = new ScrollGestures();
    private ObservableScrollViewCallbacks callbacks;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            gestures.onTouch(ev, computeVerticalScrollOffset(), callbacks);
        }
        return super.dispatchTouchEvent(ev);
    }
}
