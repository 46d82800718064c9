/*
 * Keeps a map from media address to ExoPlayer Download that mirrors the manager's download index.
 * The constructor loads the stored downloads, then a listener keeps the map current as downloads
 * change or are removed and fires onChange each time. Pause, resume and remove all find the
 * download through getDownload and then act on it by its request id, so an address with no
 * download makes them do nothing.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util.ErrorLogger;

/** The downloads ExoPlayer's DownloadManager holds, by media address. */
public class DownloadTracker {
    private final DownloadManager manager;
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();
    /** Run on the main thread whenever a download changes or is removed. */
    public Runnable onChange;

    public DownloadTracker(DownloadManager manager) {
        this.manager = manager;
        // try-with-resources closes the cursor even when reading fails. On IOException the error
        // is logged and the map keeps the rows read before the failure, so the tracker still
        // starts.
        try (DownloadCursor cursor = manager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
        // The listener is registered before resumeDownloads, so the changes that resuming causes
        // reach the map and onChange.
        manager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
                // put replaces any earlier entry for the same address, so two requests for one
                // address leave only the latest in the map.
                downloads.put(download.request.uri, download);
                changed();
            }

            @Override
            public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
                downloads.remove(download.request.uri);
                changed();
            }
        });
        manager.resumeDownloads();
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }

    /**
     * Queues a download of the media with the given request id and the title as its data. The
     * fragment manager, extension and renderers would choose tracks of an adaptive stream; an
     * enclosure is a single progressive file, so they are not needed.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String ext, RenderersFactory renderersFactory) {
        manager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).setData(Util.getUtf8Bytes(title)).build());
    }

    /** The download of a media address, with its progress while it runs; null when none. */
    public Download getDownload(String url) {
        Uri uri = Uri.parse(url);
        // Current downloads are searched first because they carry live progress; the map's entry
        // is only the state from the last change event.
        for (Download download : manager.getCurrentDownloads()) {
            if (download.request.uri.equals(uri)) {
                return download;
            }
        }
        return downloads.get(uri);
    }

    /**
     * Returns the live concurrent map itself, so readers see later updates and can iterate it
     * while the listener writes.
     */
    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    public void pauseDownload(String url) {
        Download download = getDownload(url);
        if (download != null) {
            // A stop reason other than STOP_REASON_NONE keeps the manager from running this
            // download; resumeDownload clears it.
            manager.setStopReason(download.request.id, 1);
        }
    }

    public void resumeDownload(String url) {
        Download download = getDownload(url);
        if (download != null) {
            manager.setStopReason(download.request.id, Download.STOP_REASON_NONE);
        }
    }

    public void removeDownload(String url) {
        Download download = getDownload(url);
        if (download != null) {
            manager.removeDownload(download.request.id);
        }
    }
}
