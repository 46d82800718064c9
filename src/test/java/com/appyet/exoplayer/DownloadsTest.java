/*
 * Drives enclosure downloads through MainActivity's item menu against a local HTTP server that
 * sends a 400,000-byte body slowly. Setup marks the network as validated internet, stores one
 * audio item in the first feed of module 3 and opens that module. Each test then long-presses the
 * item's row and picks menu entries by their shown text. It then polls the download tracker, keyed
 * by the enclosure URL, until the download reaches the state it waits for.
 */
package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Views.findText;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.sun.net.httpserver.HttpServer;
import com.usa.latest.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import testsupport.Wait;

/** Enclosure downloads from the item menu, the media served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final int SIZE = 400_000;
    private HttpServer server;
    private ApplicationContext app;
    private MainActivity activity;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads the real one back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Sent slowly, in chunks, so a download can be paused while it runs.
        server.createContext("/episode.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // Twenty chunks of 20,000 zero bytes with 60 ms between them take over a second,
                // long enough for a test to pause mid-transfer.
                for (int sent = 0; sent < SIZE; sent += 20_000) {
                    out.write(new byte[20_000]);
                    out.flush();
                    Thread.sleep(60);
                }
            } catch (Exception ignored) {
                // the client stopped reading: a pause or a removal
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network gets the internet and validated capabilities, the same setup AppStart
        // uses.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        FeedItem item = new FeedItem();
        item.setFeed(app.database.getFeedsByModule(3L).get(0));
        item.setGuid("ep");
        item.setTitle("Episode");
        item.setEnclosureLink(url);
        item.setEnclosureType("audio/mpeg");
        app.syncManager.prepareItem(item.getFeed(), item);
        app.database.insertFeedItem(item);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The item's feed belongs to module 3, so opening that module lists it; the wait returns
        // once the row at position 1 is bound.
        activity.openModule("Media", 3L, null, false, true);
        Wait.until(() -> row() != null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private View row() {
        RecyclerView list = activity.findViewById(R.id.feeditem_recycler);
        // The tests take adapter position 1 as the episode's row. Null comes back until both the
        // list and that holder exist, which is what the waits poll for.
        RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(1);
        return holder == null ? null : holder.itemView;
    }

    private Download download() {
        // The tracker gives null when no download exists for the URL, so the waits check for null
        // before reading the state.
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(url);
    }

    private Dialog menu() throws Exception {
        row().performLongClick();
        Wait.idle(200);
        // The fixed idle gives the long press time to show its menu; the returned dialog is
        // whichever one was shown last.
        return ShadowDialog.getLatestDialog();
    }

    private void pick(int title) throws Exception {
        Dialog menu = menu();
        // The option is matched by the exact localized string. If it is not on the menu, findText
        // returns null and the click throws a NullPointerException.
        findText(menu.getWindow().getDecorView(), activity.getString(title)).performClick();
        Wait.idle(300);
    }

    private void assertMenu(boolean download, boolean pause, boolean resume, boolean delete) throws Exception {
        View sheet = menu().getWindow().getDecorView();
        assertEquals(download, findText(sheet, activity.getString(R.string.download)) != null);
        assertEquals(pause, findText(sheet, activity.getString(R.string.pause)) != null);
        assertEquals(resume, findText(sheet, activity.getString(R.string.resume)) != null);
        assertEquals(delete, findText(sheet, activity.getString(R.string.delete_download)) != null);
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void downloadFromTheItemMenuCompletesAndTheRowShowsIt() throws Exception {
        assertMenu(true, false, false, false);
        pick(R.string.download);
        Wait.until(() -> download() != null && download().state == Download.STATE_DOWNLOADING);
        // The bottom bar counts running downloads: one while this transfer runs, zero after it
        // completes.
        assertEquals("1 download in progress", ((TextView) activity.findViewById(R.id.bottom_bar)).getText().toString());
        Wait.until(() -> download().state == Download.STATE_COMPLETED);
        // All SIZE bytes arrived, so the whole slow response was read.
        assertEquals(SIZE, download().getBytesDownloaded());
        Wait.until(() -> "Downloaded".contentEquals(((TextView) row().findViewById(R.id.feeditem_download)).getText()));
        assertEquals("0 downloads in progress", ((TextView) activity.findViewById(R.id.bottom_bar)).getText().toString());
        assertMenu(false, false, false, true);
    }

    @Test
    public void aRunningDownloadPausesAndResumes() throws Exception {
        pick(R.string.download);
        Wait.until(() -> download() != null && download().state == Download.STATE_DOWNLOADING);
        assertMenu(false, true, false, true);
        pick(R.string.pause);
        Wait.until(() -> download().state == Download.STATE_STOPPED);
        // Fewer than SIZE bytes shows the pause stopped the transfer before the server finished
        // sending.
        assertTrue(download().getBytesDownloaded() < SIZE);
        assertMenu(false, false, true, true);
        pick(R.string.resume);
        Wait.until(() -> download().state == Download.STATE_COMPLETED);
    }

    @Test
    public void theDownloadsListSwitchesLayoutPausesAndDeletes() throws Exception {
        pick(R.string.download);
        Wait.until(() -> download() != null && download().state == Download.STATE_DOWNLOADING);
        ListView navigation = activity.findViewById(R.id.navigation_list);
        int downloads = 0;
        // The navigation index of the downloads entry is found by its title; with no such entry,
        // get throws IndexOutOfBoundsException.
        while (!activity.navigationEntries.get(downloads).title.equals("Podcasts: Downloads")) {
            downloads++;
        }
        navigation.performItemClick(null, downloads, 0);
        Wait.until(() -> row() != null);
        assertEquals("Episode", ((TextView) row().findViewById(R.id.feeditem_title)).getText().toString());
        pick(R.string.pause);
        Wait.until(() -> download().state == Download.STATE_STOPPED);
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        Wait.idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Wait.idle(300);
        assertEquals("GRID", app.database.getModule(3L).getLayout());
        pick(R.string.delete_download);
        // Deleting removes the download from the tracker, so the lookup turns null.
        Wait.until(() -> download() == null);
        navigation.performItemClick(null, downloads, 0);
        // The fixed wait lets the reopened downloads list reload. With its only download gone,
        // there is no row at position 1 and the empty view shows.
        Wait.idle(1500);
        assertNull(row());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }
}
