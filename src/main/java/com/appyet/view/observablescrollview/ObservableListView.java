/*
 * Hands each touch event and the current scroll offset to a ScrollGestures before the list handles
 * the event, so the callbacks see the offset from before that event's scrolling is applied. With
 * no callbacks set, events pass straight through.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/** A ListView that tells its callbacks how each touch gesture scrolled it. */
public class ObservableListView extends ListView {
    private final ScrollGestures gestures = new ScrollGestures();
    private ObservableScrollViewCallbacks callbacks;

    public ObservableListView(Context context, AttributeSet attrs) {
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
