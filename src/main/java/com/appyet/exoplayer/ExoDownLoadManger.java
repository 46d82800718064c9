/*
 * Builds ExoPlayer's download stack: one database provider shared by the download index and the
 * cache, a cache in files/downloads, and a DownloadManager that fetches over HTTP using a
 * two-thread executor, all wrapped in a DownloadTracker. setUp must run before getSingle is used,
 * and each call builds a new stack that replaces the old one.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** Owns ExoPlayer's DownloadManager, with its database and a download cache in the app's files. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    private final DownloadTracker tracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // With NoOpCacheEvictor, downloaded files stay until their download is removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        DownloadManager manager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        tracker = new DownloadTracker(manager);
    }

    /** Null until the app has set it up. */
    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public static void setUp(Context context) {
        single = new ExoDownLoadManger(context);
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
