/*
 * Remembers the offset at touch down and whether a move has been seen; one instance per view
 * tracks one gesture at a time.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Follows one touch gesture of an observable list and reports it to the callbacks. */
final class ScrollGestures {
    private int downScrollY;
    private boolean dragging;

    void onTouch(MotionEvent ev, int scrollY, ObservableScrollViewCallbacks callbacks) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downScrollY = scrollY;
                dragging = false;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                // firstScroll is true only for the first move after a down.
                callbacks.onScrollChanged(scrollY, !dragging, true);
                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A positive result means the offset grew since the down and is reported as UP:
                // down at 100 and up at 250 gives 150, so UP; equal offsets give STOP.
                int moved = scrollY - downScrollY;
                callbacks.onUpOrCancelMotionEvent(moved > 0 ? ScrollState.UP : moved < 0 ? ScrollState.DOWN : ScrollState.STOP);
                break;
            default:
                break;
        }
    }
}
