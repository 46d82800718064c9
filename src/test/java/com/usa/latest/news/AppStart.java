/*
 * Runs as one Robolectric test: network setup, activity start, an optional module switch and
 * refresh, then a text dump and a drawn screenshot. The dump covers the toolbar, navigation,
 * content and bottom bar. Fixed idles between the steps let background loading finish, since the
 * run waits on time rather than on any condition.
 */
package com.usa.latest.news;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;

import testsupport.Wait;

/**
 * The start command's host (README): starts MainActivity as the launcher does, on the real
 * classes, opens the module named by -Dmodule (default: the first in the navigation), pulls the
 * list once as a user's first gesture (-Dpull=false skips it), prints the texts the screen shows
 * and saves target/start.png. Not one of the tests: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The host's network counts as validated, as a device's does.
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of looper and real time lets the first module load before any switch.
        Wait.idle(1000);
        String module = System.getProperty("module");
        ListView navigation = activity.findViewById(R.id.navigation_list);
        // With no module property the loop never runs and the first module stays. Otherwise the
        // first entry whose title starts with the value is clicked, and an unmatched value leaves
        // the screen as it was.
        for (int i = 0; module != null && i < activity.navigationEntries.size(); i++) {
            if (activity.navigationEntries.get(i).title.startsWith(module)) {
                navigation.performItemClick(null, i, i);
                break;
            }
        }
        Wait.idle(1500);
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // Any pull value other than the exact string false refreshes, but only if the shown
        // fragment implements OnRefreshListener. Calling onRefresh directly runs the same callback
        // a swipe triggers.
        if (!"false".equals(System.getProperty("pull")) && content instanceof SwipeRefreshLayout.OnRefreshListener) {
            ((SwipeRefreshLayout.OnRefreshListener) content).onRefresh();
            // The wait property, in milliseconds, defaults to 4000.
            Wait.idle(Long.getLong("wait", 4000));
        }
        System.out.println("toolbar: " + activity.getSupportActionBar().getTitle());
        for (MainActivity.NavigationEntry entry : activity.navigationEntries) {
            System.out.println("navigation: " + entry.title);
        }
        printTexts(activity.findViewById(R.id.main_content_frame));
        System.out.println("bottom bar: " + ((TextView) activity.findViewById(R.id.bottom_bar)).getText());

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode makes
        // draw render real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // The path is relative to the working directory, and its target folder is created if
        // missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value does not change the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, printing non-empty texts in layout order; a view that is not
     * VISIBLE is skipped together with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
