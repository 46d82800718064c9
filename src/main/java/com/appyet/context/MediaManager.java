/*
 * Keeps a reference to the bottom control bar and toggles its visibility. It forwards download
 * delete, pause and resume to ExoDownLoadManger's tracker, using the article's media URL as the
 * download key. The application context passed to the constructor is not kept.
 */
package com.appyet.context;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;

/**
 * Media controls: MainActivity's bottom bar, hidden and shown with the toolbar, and the download
 * actions of an article's enclosure.
 */
public class MediaManager {
    /** MainActivity's bottom bar, set when its layout is made. */
    public View controls;

    public MediaManager(ApplicationContext appContext) {
    }

    public void hideControls() {
        // The null check lets callers hide or show the bar before MainActivity has set controls,
        // in which case nothing happens.
        if (controls != null) {
            controls.setVisibility(View.GONE);
        }
    }

    public void showControls() {
        if (controls != null) {
            controls.setVisibility(View.VISIBLE);
        }
    }

    public void deleteDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().removeDownload(item.getMediaUrl());
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().pauseDownload(item.getMediaUrl());
    }

    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().resumeDownload(item.getMediaUrl());
    }
}
