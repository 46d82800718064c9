/*
 * Builds the app-wide services once in onCreate and exposes them as public fields, so screens
 * reach the database, preferences, sync, media and forum services through the application object.
 * Metadata is loaded first because placeholdersDisabled reads it at once, and Database.onCreate
 * later seeds its tables from it. Besides the services, the class holds shared playback state and
 * a sync broadcast action. Activity starts and URL opening are routed through the application
 * context.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import android.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Database;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.usa.latest.news.R;

import java.io.InputStream;
import java.util.Scanner;

import app.service.ForumService;
import app.util.ErrorLogger;

/**
 * The application: holds the app-wide services the screens reach through it. onCreate initialises
 * Fresco, loads the metadata, opens the database (seeded from the metadata on first start) and
 * sets up the download manager.
 */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public Preferences preferences;
    public Database database;
    public ThemeManager themeManager;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public SearchSettings searchSettings;
    public Analytics analytics;
    public MediaManager mediaManager;
    public ForumService forumService;
    public ModuleSettings moduleSettings;
    public AccountManager accountManager;
    public ForumSession forumSession;
    /**
     * A single pool held by the application, so any lists that are given it can reuse item views
     * across screens.
     */
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    public boolean placeholdersDisabled;
    /** The article whose media is playing, or null. */
    public Long playingItemId;
    public int playState;
    /** Action of the broadcast a sync sends when it ends. */
    public String syncAction;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        // The action is built from the package name so it is unique to this app; SyncManager also
        // limits the broadcast to this package.
        syncAction = getPackageName() + ".SYNC";
        // This must come before anything that reads metadata: the next line reads it directly, and
        // the services built below read it later.
        metadata = loadMetadata();
        placeholdersDisabled = metadata.MetadataSetting.IsPlaceholdersDisabled;
        preferences = new Preferences(this);
        themeManager = new ThemeManager(this);
        searchSettings = new SearchSettings(this);
        analytics = new Analytics();
        database = new Database(this);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        moduleSettings = new ModuleSettings(this);
        accountManager = new AccountManager(this);
        forumSession = new ForumSession();
        forumService = new ForumService(this);
        ExoDownLoadManger.setUp(this);
    }

    /**
     * Reads assets/metadata.json. Its addresses name the host as {sample_host}, which the
     * "sample_host" preference (default R.string.sample_host) replaces.
     */
    private Metadata loadMetadata() {
        // With the \A delimiter, the Scanner's next() returns the whole stream as one token.
        // Try-with-resources closes both the Scanner and the asset stream.
        try (InputStream in = getAssets().open("metadata.json"); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String host = PreferenceManager.getDefaultSharedPreferences(this).getString("sample_host", getString(R.string.sample_host));
            return new Gson().fromJson(s.next().replace("{sample_host}", host), Metadata.class);
        } catch (Exception ex) {
            // Any failure stops startup, because every service depends on metadata. Such failures
            // include a missing asset, invalid JSON, or an empty file, which makes next() throw.
            throw new IllegalStateException("metadata.json", ex);
        }
    }

    /** Syncs now running. */
    public int getSyncingCount() {
        return syncManager.getSyncingCount();
    }

    /** Clears Fresco's memory caches. */
    public void releaseMemory() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /**
     * The screens start activities through the application context, where an activity needs a
     * task to go in.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void openUrl(String url) {
        // Any failure, such as no installed app handling the URL, is logged rather than crashing
        // the caller.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
